/*
 * Factory and publishing contract used by Counter, Gauge and MetricPath. Each factory takes a
 * metric name, optional tags and an optional log consumer. The supplier-based kinds also take a
 * value supplier, and the scheduled variants add an interval and an executor. Counter and Gauge
 * call publishSingle on every change or report, passing their static attributes and the per-event
 * attributes separately, together with their MetricType.
 */
package de.bravito.support.metrics;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface MetricRegistry {

    /**
     * The overloads without initialValue or logConsumer leave those out. Counter offers a
     * zero-start constructor and one taking a value, while MetricPath always passes an explicit
     * initial value.
     */
    @Nonnull
    public Counter counter(@Nonnull final String name, @Nullable final Map<String, String> tags);

    @Nonnull
    public Counter counter(@Nonnull final String name, @Nullable final Map<String, String> tags, final long initialValue);

    @Nonnull
    public Counter counter(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nullable final Consumer<String> logConsumer);

    @Nonnull
    public Counter counter(@Nonnull final String name, @Nullable final Map<String, String> tags, final long initialValue, @Nullable final Consumer<String> logConsumer);

    /**
     * Takes a supplier, unlike wGauge, which takes none and so must be given values when
     * reporting.
     */
    @Nonnull
    public RGauge rGauge(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nonnull final Supplier<?> supplier, @Nullable final Consumer<String> logConsumer);

    /**
     * The caller supplies and owns the executor, and the returned ScheduledMetric wraps the gauge
     * on the given interval.
     */
    @Nonnull
    public ScheduledMetric<? extends RGauge> scheduledRGauge(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nonnull final Supplier<?> supplier, @Nullable final Consumer<String> logConsumer, @Nonnull final Duration interval, @Nonnull final ScheduledExecutorService executorService);

    /**
     * MetricPath passes its full joined path as the name and its tags plus NAME as the tags.
     */
    @Nonnull
    public WGauge wGauge(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nullable final Consumer<String> logConsumer);

    @Nonnull
    public RWGauge rwGauge(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nonnull final Supplier<?> supplier, @Nullable final Consumer<String> logConsumer);

    @Nonnull
    public ScheduledMetric<RWGauge> scheduledRWGauge(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nonnull final Supplier<?> supplier, @Nullable final Consumer<String> logConsumer, @Nonnull final Duration interval, @Nonnull final ScheduledExecutorService executorService);

    /**
     * The multi variants take a supplier of a map from keys to values, which pairs with
     * publishMulti below.
     */
    @Nonnull
    public RGauge rMultiGauge(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nonnull final Supplier<? extends Map<String, ?>> supplier, @Nullable final Consumer<String> logConsumer);

    @Nonnull
    public ScheduledMetric<? extends RGauge> scheduledRMultiGauge(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nonnull final Supplier<? extends Map<String, ?>> supplier, @Nullable final Consumer<String> logConsumer, @Nonnull final Duration interval, @Nonnull final ScheduledExecutorService executorService);

    /**
     * Takes no supplier, so values must come from the caller.
     */
    @Nonnull
    public WMultiGauge wMultiGauge(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nullable final Consumer<String> logConsumer);

    @Nonnull
    public RWMultiGauge rwMultiGauge(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nonnull final Supplier<? extends Map<String, ?>> supplier, @Nullable final Consumer<String> logConsumer);

    @Nonnull
    public ScheduledMetric<RWMultiGauge> scheduledRWMultiGauge(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nonnull final Supplier<? extends Map<String, ?>> supplier, @Nullable final Consumer<String> logConsumer, @Nonnull final Duration interval, @Nonnull final ScheduledExecutorService executorService);

    /**
     * MetricPath uses the overload with the log consumer and may pass null for it.
     */
    @Nonnull
    public Timer timer(@Nonnull final String name, @Nullable final Map<String, String> tags);

    @Nonnull
    public Timer timer(@Nonnull final String name, @Nullable final Map<String, String> tags, @Nullable final Consumer<String> logConsumer);

    /**
     * Called by Counter and Gauge with the static attributes of the metric and the per-call event
     * attributes kept apart. Either map and the timestamp may be null. AttributesMerger combines
     * two such maps with the event entries winning.
     */
    public void publishSingle(@Nonnull final String path, @Nonnull final Object value, @Nullable final Map<String, String> staticAttributes, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp, @Nonnull final MetricType type);

    /**
     * Like publishSingle, but carries several named values in one call instead of a single value.
     */
    public void publishMulti(@Nonnull final String path, @Nonnull final Map<String, ?> values, @Nullable final Map<String, String> staticAttributes, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp, @Nonnull final MetricType type);

    /**
     * Two constants with no methods or fields.
     */
    public enum MetricUniqueness {
        MULTI_PER_TYPE,
        UNIQUE_PER_TYPE
    }
}
