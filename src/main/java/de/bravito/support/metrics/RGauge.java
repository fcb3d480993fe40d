package de.bravito.support.metrics;

import java.time.Instant;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Shared interface definition for all read-gauge-implementations.
 */
public interface RGauge {
    /**
     * Write timestamped current value into influxDb sample
     */
    void report();

    /**
     * @param timestamp specific
     * @see #report()
     */
    void report(@Nullable final Instant timestamp);

    /**
     * @param eventAttributes Additional event attributes to add
     * @see #report()
     */
    void report(@Nullable final Map<String, String> eventAttributes);

    /**
     * @param eventAttributes Additional event attributes to add
     * @param timestamp       specific
     * @see #report()
     */
    void report(@Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp);

    /**
     * @param logInfo         Custom message for log entry
     * @param eventAttributes Additional event attributes to add
     * @param timestamp       specific
     * @see #report()
     */
    void report(@Nullable final String logInfo, @Nullable final Map<String, String> eventAttributes,
                @Nullable final Instant timestamp);
}
