/*
 * Multi-value gauge that publishes a map of named fields per sample through the registry it was
 * given, tagged with MetricType.MULTIGAUGE. Every report and reportValues overload ends in the
 * four-argument reportValues. The report variants read the map from the supplier at call time,
 * while the reportValues variants use the caller's map. After publishing, an optional log consumer
 * receives one line per sample, and any failure inside it is printed to System.err instead of
 * propagating.
 */
package de.bravito.support.metrics;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class MultiGauge implements RWMultiGauge, Metric {

    @Nonnull
    private final MetricRegistry registry;

    @Nonnull
    private final String path;

    @Nonnull
    private final Supplier<? extends Map<String, ?>> supplier;

    @Nullable
    private final Map<String, String> staticAttributes;

    @Nullable
    private final Consumer<String> logConsumer;

    MultiGauge(@Nonnull final MetricRegistry registry, @Nonnull final String path,
               @Nonnull final Supplier<? extends Map<String, ?>> supplier,
               @Nullable final Map<String, String> staticAttributes, @Nullable final Consumer<String> logConsumer) {
        this.registry = registry;
        this.path = path;
        this.supplier = supplier;
        this.staticAttributes = staticAttributes;
        this.logConsumer = logConsumer;

        // The log consumer is called once at construction, and any exception from it is caught so
        // that it never aborts the constructor.
        if (this.logConsumer != null) {
            try {
                this.logConsumer.accept(String.format("Stats created multi gauge: %s", path));
            } catch (Exception ex) {
                System.err.println("Error while writing log-message for " + path + ": " + ex);
            }
        }
    }

    /**
     * Each report overload reads a fresh map from the supplier on every call and passes null for
     * any argument it lacks.
     */
    @Override
    public void report() {
        reportValues(null, supplier.get(), null, null);
    }

    @Override
    public void report(@Nullable final Instant timestamp) {
        reportValues(null, supplier.get(), null, timestamp);
    }

    @Override
    public void report(@Nullable final Map<String, String> eventAttributes) {
        reportValues(null, supplier.get(), eventAttributes, null);
    }

    @Override
    public void report(@Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        reportValues(null, supplier.get(), eventAttributes, timestamp);
    }

    @Override
    public void report(@Nullable final String logInfo,
                       @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        reportValues(logInfo, supplier.get(), eventAttributes, timestamp);
    }

    /**
     * The reportValues overloads use the caller's map, so the supplier is not called.
     */
    @Override
    public void reportValues(@Nonnull final Map<String, ?> values) {
        reportValues(null, values, null, null);
    }

    @Override
    public void reportValues(@Nonnull final Map<String, ?> values, @Nullable final Instant timestamp) {
        reportValues(null, values, null, timestamp);
    }

    @Override
    public void reportValues(@Nonnull final Map<String, ?> values,
                             @Nullable final Map<String, String> eventAttributes) {
        reportValues(null, values, eventAttributes, null);
    }

    @Override
    public void reportValues(@Nonnull final Map<String, ?> values, @Nullable final Map<String, String> eventAttributes,
                             @Nullable final Instant timestamp) {
        reportValues(null, values, eventAttributes, timestamp);
    }

    @Override
    public void reportValues(@Nullable final String logInfo, @Nonnull final Map<String, ?> values,
                             @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        // Publishing comes first, so an exception from publishMulti leaves the method before any
        // logging.
        registry.publishMulti(path, values, staticAttributes, eventAttributes, timestamp, getType());

        if (logConsumer != null) {
            try {
                // logInfo is prepended with no separator. For example, with logInfo null, path cpu
                // and values {user=3, sys=1}, the line reads "cpu user=3,sys=1" in the map's
                // iteration order. An empty map gives "cpu " with a trailing space. A null value
                // makes toString throw, and the catch below prints that exception instead.
                logConsumer.accept(String.format("%s%s %s", Optional.ofNullable(logInfo).orElse(""), path,
                    values.entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue().toString())
                        .collect(Collectors.joining(","))));
            } catch (Exception ex) {
                System.err.println("Error while writing log-message for " + path + ": " + ex);
            }
        }
    }

    @Nonnull
    @Override
    public MetricType getType() {
        return MetricType.MULTIGAUGE;
    }
}
