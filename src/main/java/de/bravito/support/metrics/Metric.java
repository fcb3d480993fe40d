/*
 * Lets registry code ask any metric which MetricType it reports.
 */
package de.bravito.support.metrics;

import javax.annotation.Nonnull;

public interface Metric {

    @Nonnull
    MetricType getType();
}
