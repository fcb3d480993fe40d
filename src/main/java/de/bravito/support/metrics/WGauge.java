package de.bravito.support.metrics;

import java.time.Instant;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports single values under one gauge. All overloads differ only in which optional parts they
 * supply; null timestamp means a local timestamp is used.
 */
public interface WGauge {

    /**
     *
     * @param value The value obtained by the gauge.
     */
    void report(@Nonnull Object value);

    /**
     *
     * @param value The value obtained by the gauge.
     * @param timestamp the timestamp for the measurement. If this parameter is set to null,
     *                  then the measurement will be assigned a local timestamp.
     */
    void report(@Nonnull Object value, @Nullable Instant timestamp);

    /**
     *
     * @param value The value obtained by the gauge.
     * @param eventAttributes a map with additional attributes which will be assigned to the measurement
     */
    void report(@Nonnull Object value, @Nullable Map<String, String> eventAttributes);

    /**
     *
     * @param value The value obtained by the gauge.
     * @param eventAttributes a map with additional attributes which will be assigned to the measurement
     * @param timestamp the timestamp for the measurement. If this parameter is set to null,
     *                  then the measurement will be assigned a local timestamp.
     */
    void report(@Nonnull Object value, @Nullable Map<String, String> eventAttributes, @Nullable Instant timestamp);

    /**
     *
     * @param logInfo an additional info which will be used in any logging done
     * @param value The value obtained by the gauge.
     * @param eventAttributes a map with additional attributes which will be assigned to the measurement
     * @param timestamp the timestamp for the measurement. If this parameter is set to null,
     *                  then the measurement will be assigned a local timestamp.
     */
    void report(@Nullable String logInfo, @Nonnull Object value, @Nullable Map<String, String> eventAttributes, @Nullable Instant timestamp);

}
