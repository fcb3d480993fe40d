/*
 * A gauge that publishes an arbitrary value through the owning MetricRegistry, either one passed
 * in or one taken from its supplier, and optionally logs each report. Every report overload
 * funnels into the four-argument report with a value. Overloads without a value call the supplier
 * synchronously on the caller's thread each time. Exceptions from the log consumer are printed to
 * standard error and never reach the caller.
 */
package de.bravito.support.metrics;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class Gauge implements RWGauge, Metric {

    @Nonnull
    private final MetricRegistry registry;

    @Nonnull
    private final String path;

    /**
     * Queried only by the report overloads that take no value. Its result is passed on as-is.
     */
    @Nonnull
    private final Supplier<?> supplier;

    @Nullable
    private final Map<String, String> staticAttributes;

    @Nullable
    private final Consumer<String> logConsumer;

    /**
     * Only the creation message is logged. Nothing is published until a report method is called.
     */
    Gauge(@Nonnull final MetricRegistry registry, @Nonnull final String path, @Nonnull final Supplier<?> supplier, @Nullable final Map<String, String> staticAttributes, @Nullable final Consumer<String> logConsumer) {
        this.registry = registry;
        this.path = path;
        this.supplier = supplier;
        this.staticAttributes = staticAttributes;
        this.logConsumer = logConsumer;
        if(this.logConsumer != null) {
            try {
                this.logConsumer.accept(String.format("Stats created gauge: %s", path));
            } catch (Exception ex) {
                System.err.println("Error while writing log-message for " + path + ": " + ex);
            }
        }
    }

    /**
     * Each call queries the supplier afresh, so two reports in a row can publish different values.
     */
    @Override
    public void report() {
        report(null, supplier.get(), null, null);
    }

    @Override
    public void report(@Nullable final Instant timestamp) {
        report(null, supplier.get(), null, timestamp);
    }

    @Override
    public void report(@Nullable final Map<String, String> eventAttributes) {
        report(null, supplier.get(), eventAttributes, null);
    }

    @Override
    public void report(@Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        report(null, supplier.get(), eventAttributes, timestamp);
    }

    @Override
    public void report(@Nullable final String logInfo, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        report(logInfo, supplier.get(), eventAttributes, timestamp);
    }

    /**
     * The given value replaces the supplier for this one report only.
     */
    @Override
    public void report(@Nonnull final Object value) {
        report(null, value, null, null);
    }

    @Override
    public void report(@Nonnull final Object value, @Nullable final Instant timestamp) {
        report(null, value, null, timestamp);
    }

    @Override
    public void report(@Nonnull final Object value, @Nullable final Map<String, String> eventAttributes) {
        report(null, value, eventAttributes, null);
    }

    @Override
    public void report(@Nonnull final Object value, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        report(null, value, eventAttributes, timestamp);
    }

    @Override
    public void report(@Nullable final String logInfo, @Nonnull final Object value, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        // Both static and event attribute maps go to the registry unmerged. Exceptions from
        // publishing are not caught and skip the log line.
        registry.publishSingle(path, value, staticAttributes, eventAttributes, timestamp, getType());
        if(logConsumer != null) {
            try {
                // The value is printed with toString. A null logInfo becomes an empty prefix, so
                // path "q/len" with value 7 logs "q/len 7".
                logConsumer.accept(String.format("%s%s %s", Optional.ofNullable(logInfo).orElse(""), path, value.toString()));
            } catch (Exception ex) {
                System.err.println("Error while writing log-message for " + path + ": " + ex);
            }
        }
    }

    @Nonnull
    @Override
    public MetricType getType() {
        return MetricType.GAUGE;
    }
}
