package de.bravito.support.metrics;

import java.time.Instant;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports several named values at once. Each map entry becomes its own measurement keyed by its
 * name. An empty map reports nothing only if the implementation iterates the entries. A null
 * timestamp lets the implementation assign a local one.
 */
public interface WMultiGauge {

    /**
     * Adds an entry for each value in the specified map.
     *
     * @param values the values to report, keyed by name
     */
    void reportValues(@Nonnull Map<String, ?> values);

    /**
     * Adds an entry for each value in the specified map.
     *
     * @param values the values to report, keyed by name
     * @param timestamp the timestamp for the measurement. If this parameter is set to null,
     *                  then the measurement will be assigned a local timestamp.
     */
    void reportValues(@Nonnull final Map<String, ?> values, @Nullable final Instant timestamp);

    /**
     * Adds an entry for each value in the specified map.
     *
     * @param values the values to report, keyed by name
     * @param eventAttributes a map with additional attributes which will be assigned to the measurement
     */
    void reportValues(@Nonnull final Map<String, ?> values, @Nullable final Map<String, String> eventAttributes);

    /**
     * Adds an entry for each value in the specified map.
     *
     * @param values the values to report, keyed by name
     * @param eventAttributes a map with additional attributes which will be assigned to the measurement
     * @param timestamp the timestamp for the measurement. If this parameter is set to null,
     *                  then the measurement will be assigned a local timestamp.
     */
    void reportValues(@Nonnull final Map<String, ?> values, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp);

    /**
     * Adds an entry for each value in the specified map.
     *
     * @param logInfo The info which will be used in the log message
     * @param values the values to report, keyed by name
     * @param eventAttributes a map with additional attributes which will be assigned to the measurement
     * @param timestamp the timestamp for the measurement. If this parameter is set to null,
     *                  then the measurement will be assigned a local timestamp.
     */
    void reportValues(@Nullable final String logInfo, @Nonnull final Map<String, ?> values, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp);
}
