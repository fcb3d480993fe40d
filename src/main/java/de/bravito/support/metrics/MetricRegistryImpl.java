/*
 * Hands out counters, gauges, multi-gauges and timers keyed by a path string, and sends the
 * measurements they report to every configured MQTT publisher. Each provide method runs under the
 * monitor of the paths set, which records every path registered for any type and also guards the
 * four per-type maps. A path already known for a different type is rejected. For a path already
 * known for the same type, the MetricUniqueness setting decides between returning the stored
 * metric and building an extra, unstored one. Scheduled gauges start on the caller's executor when
 * they are created, and their futures are kept in the wrapper beside the gauge. Metrics are built
 * with this registry as their first argument; MultiGauge, for one, reports back through
 * publishMulti.
 */
package de.bravito.support.metrics;

import de.bravito.support.mqtt.InfluxDbMeasurement;
import de.bravito.support.mqtt.MqttPublisher;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MetricRegistryImpl implements MetricRegistry {

    /**
     * Every path registered for any metric type. Its monitor is the single lock for this set and
     * for all four maps, and each path sits in at most one of those maps.
     */
    @Nonnull
    private final Set<String> paths;

    /**
     * These four maps are plain HashMaps with no locking of their own; every access to them in
     * this class happens inside synchronized (paths). Counters and timers only ever hold
     * NonScheduledMetric wrappers, while gauges and multiGauges may hold either kind of wrapper.
     */
    @Nonnull
    private final Map<String, ScheduledMetric<Counter>> counters;

    @Nonnull
    private final Map<String, ScheduledMetric<RWGauge>> gauges;

    @Nonnull
    private final Map<String, ScheduledMetric<RWMultiGauge>> multiGauges;

    @Nonnull
    private final Map<String, ScheduledMetric<Timer>> timers;

    /**
     * Receives every measurement sent by publishSingle and publishMulti; null entries are skipped
     * there.
     */
    @Nonnull
    private final List<? extends MqttPublisher<InfluxDbMeasurement>> publisherList;

    /**
     * Read on each provide call to decide what happens when the same path is requested again for
     * the same metric type.
     */
    @Nonnull
    private final MetricUniqueness metricUniqueness;

    /**
     * Wraps the single publisher in a one-element list, so this behaves exactly like the list
     * constructor given one entry.
     */
    public MetricRegistryImpl(@Nonnull final MqttPublisher<InfluxDbMeasurement> publisher,
                              @Nonnull final MetricUniqueness metricUniqueness) {
        this(Collections.singletonList(publisher), metricUniqueness);
    }

    public MetricRegistryImpl(@Nonnull final List<? extends MqttPublisher<InfluxDbMeasurement>> publisherList,
                              @Nonnull final MetricUniqueness metricUniqueness) {
        // The list is kept as given, not copied, so any later change the caller makes to it
        // changes which publishers receive measurements.
        this.publisherList = publisherList;
        this.metricUniqueness = metricUniqueness;

        // Collections.synchronizedSet locks on the set itself, which is the same monitor the
        // synchronized (paths) blocks use, so both kinds of locking exclude each other.
        this.paths = Collections.synchronizedSet(new HashSet<>());
        this.counters = new HashMap<>();
        this.gauges = new HashMap<>();
        this.multiGauges = new HashMap<>();
        this.timers = new HashMap<>();
    }

    @Nonnull
    @Override
    public Counter counter(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes) {
        // The cast selects the overload that takes a log consumer, so no consumer and no initial
        // value are passed and the Counter constructor without an initial value is used.
        return counter(path, staticAttributes, (Consumer<String>) null);
    }

    @Nonnull
    @Override
    public Counter counter(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes,
                           final long initialValue) {
        return counter(path, staticAttributes, initialValue, null);
    }

    @Nonnull
    @Override
    public Counter counter(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes,
                           @Nullable final Consumer<String> logConsumer) {
        // Under UNIQUE_PER_TYPE, a second call for the same path returns the first counter, which
        // keeps the static attributes and log consumer of the first call.
        return doProvideCounter(path, staticAttributes, logConsumer).getMetric();
    }

    @Nonnull
    @Override
    public Counter counter(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes,
                           final long initialValue, @Nullable final Consumer<String> logConsumer) {
        // If the path already holds a counter and uniqueness is UNIQUE_PER_TYPE, initialValue is
        // ignored and the existing counter is returned unchanged.
        return doProvideCounter(path, initialValue, staticAttributes, logConsumer).getMetric();
    }

    @Nonnull
    @Override
    public RGauge rGauge(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes,
                         @Nonnull final Supplier<?> valueSupplier, @Nullable final Consumer<String> logConsumer) {
        // rGauge and rwGauge share doProvideGauge and the gauges map. Under UNIQUE_PER_TYPE,
        // either one returns the gauge already registered for the path by the other, whether that
        // gauge is scheduled or not.
        return doProvideGauge(path, valueSupplier, staticAttributes, logConsumer).getMetric();
    }

    @Nonnull
    @Override
    public ScheduledMetric<? extends RGauge> scheduledRGauge(@Nonnull final String path,
                                                             @Nullable final Map<String, String> staticAttributes,
                                                             @Nonnull final Supplier<?> valueSupplier,
                                                             @Nullable final Consumer<String> logConsumer,
                                                             @Nonnull final Duration interval,
                                                             @Nonnull final ScheduledExecutorService scheduler) {
        // Returns the wrapper itself rather than the gauge, so the caller also gets the scheduled
        // future.
        return doProvideScheduledGauge(path, valueSupplier, interval, scheduler, staticAttributes, logConsumer);
    }

    @Nonnull
    @Override
    public WGauge wGauge(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes,
                         @Nullable final Consumer<String> logConsumer) {
        // Write-only gauges get pseudoSupplier as their value source and share the gauges map with
        // the readable gauges, so a path cannot be both.
        return doProvideGauge(path, MetricRegistryImpl::pseudoSupplier, staticAttributes, logConsumer).getMetric();
    }

    @Nonnull
    @Override
    public RWGauge rwGauge(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes,
                           @Nonnull final Supplier<?> valueSupplier, @Nullable final Consumer<String> logConsumer) {
        // Same path as rGauge; only the declared return type differs.
        return doProvideGauge(path, valueSupplier, staticAttributes, logConsumer).getMetric();
    }

    @Nonnull
    @Override
    public ScheduledMetric<RWGauge> scheduledRWGauge(@Nonnull final String path,
                                                     @Nullable final Map<String, String> staticAttributes,
                                                     @Nonnull final Supplier<?> valueSupplier,
                                                     @Nullable final Consumer<String> logConsumer,
                                                     @Nonnull final Duration interval,
                                                     @Nonnull final ScheduledExecutorService scheduler) {
        return doProvideScheduledGauge(path, valueSupplier, interval, scheduler, staticAttributes, logConsumer);
    }

    @Nonnull
    @Override
    public RGauge rMultiGauge(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes,
                              @Nonnull final Supplier<? extends Map<String, ?>> valueSupplier,
                              @Nullable final Consumer<String> logConsumer) {
        // Same pattern as rGauge but keyed in multiGauges, so a path used for a plain gauge cannot
        // also become a multi-gauge.
        return doProvideMultiGauge(path, valueSupplier, staticAttributes, logConsumer).getMetric();
    }

    @Nonnull
    @Override
    public ScheduledMetric<? extends RGauge> scheduledRMultiGauge(@Nonnull final String path,
                                                                  @Nullable final Map<String, String> staticAttributes,
                                                                  @Nonnull final Supplier<? extends Map<String, ?>> valueSupplier,
                                                                  @Nullable final Consumer<String> logConsumer,
                                                                  @Nonnull final Duration interval,
                                                                  @Nonnull final ScheduledExecutorService scheduler) {
        return doProvideScheduledMultiGauge(path, valueSupplier, interval, scheduler, staticAttributes, logConsumer);
    }

    @Nonnull
    @Override
    public WMultiGauge wMultiGauge(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes,
                                   @Nullable final Consumer<String> logConsumer) {
        // pseudoMultiSupplier becomes the value source, so calling any report method on this
        // instance publishes the single field ignore=0, because MultiGauge.report reads
        // supplier.get().
        return doProvideMultiGauge(path, MetricRegistryImpl::pseudoMultiSupplier, staticAttributes, logConsumer)
            .getMetric();
    }

    @Nonnull
    @Override
    public RWMultiGauge rwMultiGauge(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes,
                                     @Nonnull final Supplier<? extends Map<String, ?>> valueSupplier,
                                     @Nullable final Consumer<String> logConsumer) {
        return doProvideMultiGauge(path, valueSupplier, staticAttributes, logConsumer).getMetric();
    }

    @Nonnull
    @Override
    public ScheduledMetric<RWMultiGauge> scheduledRWMultiGauge(
            @Nonnull final String path,
            @Nullable final Map<String, String> staticAttributes,
            @Nonnull final Supplier<? extends Map<String, ?>> valueSupplier,
            @Nullable final Consumer<String> logConsumer, @Nonnull final Duration interval,
            @Nonnull final ScheduledExecutorService scheduler) {
        return doProvideScheduledMultiGauge(path, valueSupplier, interval, scheduler, staticAttributes, logConsumer);
    }

    @Nonnull
    @Override
    public Timer timer(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes) {
        // As with counters, the cast picks the overload with a log consumer and passes null for
        // it.
        return timer(path, staticAttributes, (Consumer<String>) null);
    }

    @Nonnull
    @Override
    public Timer timer(@Nonnull final String path, @Nullable final Map<String, String> staticAttributes,
                       @Nullable final Consumer<String> logConsumer) {
        return doProvideTimer(path, staticAttributes, logConsumer).getMetric();
    }

    @Override
    public void publishSingle(@Nonnull final String path, @Nonnull final Object value,
                              @Nullable final Map<String, String> globalAttributes,
                              @Nullable final Map<String, String> eventAttributes,
                              @Nullable final Instant timestamp, @Nonnull final MetricType type) {
        // InfluxDbMeasurement.single is called once per publisher. An exception thrown by one
        // publisher propagates, and the publishers after it in the list receive nothing for this
        // call.
        for (final MqttPublisher<InfluxDbMeasurement> publisher : this.publisherList) {
            // Null entries in the list are tolerated and simply skipped.
            if (publisher != null) {
                publisher.publish(path, InfluxDbMeasurement.single(value, globalAttributes, eventAttributes,
                        timestamp, type));
            }
        }
    }

    @Override
    public void publishMulti(@Nonnull final String path, @Nonnull final Map<String, ?> fields,
                             @Nullable final Map<String, String> globalAttributes,
                             @Nullable final Map<String, String> eventAttributes,
                             @Nullable final Instant timestamp, @Nonnull final MetricType type) {
        // Same loop as publishSingle, but the measurement is built with InfluxDbMeasurement.multi
        // from a field map.
        for (final MqttPublisher<InfluxDbMeasurement> publisher : this.publisherList) {
            if (publisher != null) {
                publisher.publish(path, InfluxDbMeasurement
                    .multi(fields, globalAttributes, eventAttributes, timestamp, type));
            }
        }
    }


    @Nonnull
    public Collection<Counter> getCounters() {
        // Only counters stored in the map are returned. Instances handed out under MULTI_PER_TYPE
        // for an already registered path are never stored, so they are never listed.
        return getMetrics(counters);
    }

    @Nonnull
    public Collection<? extends RWGauge> getGauges() {
        // Only the gauges created by rGauge, wGauge or rwGauge, that is, the NonScheduledMetric
        // entries.
        return getUnscheduledMetrics(this.gauges);
    }

    @Nonnull
    public Collection<ScheduledMetric<RWGauge>> getScheduledGauges() {
        // Only the entries created by the scheduled gauge methods, returned still wrapped together
        // with their futures.
        return getScheduledMetrics(this.gauges);
    }

    @Nonnull
    public Collection<? extends RWMultiGauge> getMultiGauges() {
        return getUnscheduledMetrics(this.multiGauges);
    }

    @Nonnull
    public Collection<ScheduledMetric<RWMultiGauge>> getScheduledMultiGauges() {
        return getScheduledMetrics(this.multiGauges);
    }

    @Nonnull
    public Collection<Timer> getTimers() {
        return getMetrics(timers);
    }

    @Nonnull
    private <T> Collection<T> getMetrics(@Nonnull final Map<String, ScheduledMetric<T>> registry) {
        // Collects into a new set while holding the lock, so the result is a snapshot that later
        // registrations do not change and that callers can iterate without the lock; its order is
        // unspecified.
        synchronized (paths) {
            return registry.values().stream().map(ScheduledMetric::getMetric)
                .collect(Collectors.toSet());
        }
    }

    @Nonnull
    private <T> Collection<T> getUnscheduledMetrics(@Nonnull final Map<String, ScheduledMetric<T>> registry) {
        synchronized (paths) {
            // Keeps only NonScheduledMetric wrappers, dropping the ScheduledMetricImpl ones made
            // by the scheduled methods, then unwraps them.
            return registry.values().stream()
                .filter(m -> m instanceof ScheduledMetric.NonScheduledMetric<?>)
                .map(ScheduledMetric::getMetric).collect(Collectors.toSet());
        }
    }

    @Nonnull
    private <T> Collection<ScheduledMetric<T>> getScheduledMetrics(
            @Nonnull final Map<String, ScheduledMetric<T>> registry) {
        synchronized (paths) {
            // Keeps ScheduledMetricImpl wrappers and returns them without unwrapping, so callers
            // can still reach the scheduled futures.
            return registry.values().stream()
                .filter(m -> m instanceof ScheduledMetric.ScheduledMetricImpl<?>).collect(Collectors.toSet());
        }
    }

    @Nonnull
    private ScheduledMetric<Counter> doProvideCounter(@Nonnull final String path,
                                                      @Nullable final Map<String, String> staticAttributes,
                                                      @Nullable final Consumer<String> logConsumer) {
        synchronized (paths) {
            // The path is checked against paths before the uniqueness mode is consulted, so
            // getExistingMetric throws for a path registered as another type even under
            // MULTI_PER_TYPE.
            if (paths.contains(path)) {
                final ScheduledMetric<Counter> counter = getExistingMetric(path, counters);
                switch (metricUniqueness) {
                    // The new counter is not put into counters, so the stored counter keeps its
                    // entry and the getters never see this instance.
                    case MULTI_PER_TYPE:
                        // always new instance, publishes Events with same path and type
                        return new ScheduledMetric.NonScheduledMetric<>(
                                new Counter(this, path, staticAttributes, logConsumer));
                    case UNIQUE_PER_TYPE:
                        // return existing instance for Events with same path and type
                        return counter;
                    // For any other uniqueness value, control falls through and the new counter
                    // replaces the stored entry for this path.
                    default:
                        break;
                }
            }
            // Reached for a new path or through the default branch. The put and the add happen
            // under the same lock, so no other thread can see the path in paths without its map
            // entry.
            final ScheduledMetric<Counter> counter =
                    new ScheduledMetric.NonScheduledMetric<>(new Counter(this, path, staticAttributes, logConsumer));
            counters.put(path, counter);
            paths.add(path);
            return counter;
        }
    }

    @Nonnull
    private ScheduledMetric<Counter> doProvideCounter(@Nonnull final String path,
                                                      final long initialValue,
                                                      @Nullable final Map<String, String> staticAttributes,
                                                      @Nullable final Consumer<String> logConsumer) {
        synchronized (paths) {
            if (paths.contains(path)) {
                final ScheduledMetric<Counter> counter = getExistingMetric(path, counters);
                // Same decision as in the other doProvideCounter; only the Counter constructor
                // differs, because it takes initialValue.
                switch (metricUniqueness) {
                    case MULTI_PER_TYPE:
                        // always new instance, publishes Events with same path and type
                        return new ScheduledMetric.NonScheduledMetric<>(
                                new Counter(this, path, initialValue, staticAttributes, logConsumer));
                    case UNIQUE_PER_TYPE:
                        // return existing instance for Events with same path and type
                        return counter;
                    default:
                        break;
                }
            }
            final ScheduledMetric<Counter> counter =
                    new ScheduledMetric.NonScheduledMetric<>(
                            new Counter(this, path, initialValue, staticAttributes, logConsumer));
            counters.put(path, counter);
            paths.add(path);
            return counter;
        }
    }

    @Nonnull
    private ScheduledMetric<RWGauge> doProvideGauge(@Nonnull final String path,
                                                    @Nonnull final Supplier<?> valueSupplier,
                                                    @Nullable final Map<String, String> staticAttributes,
                                                    @Nullable final Consumer<String> logConsumer) {
        synchronized (paths) {
            if (paths.contains(path)) {
                // Example: rwGauge("q") followed by wGauge("q") under UNIQUE_PER_TYPE returns the
                // first gauge, which still reads the first caller's supplier rather than
                // pseudoSupplier.
                final ScheduledMetric<RWGauge> gauge = getExistingMetric(path, gauges);
                switch (metricUniqueness) {
                    case MULTI_PER_TYPE:
                        // always new instance, publishes Events with same path and type
                        return new ScheduledMetric.NonScheduledMetric<>(
                            new Gauge(this, path, valueSupplier, staticAttributes, logConsumer));
                    case UNIQUE_PER_TYPE:
                        // return existing instance for Events with same path and type
                        return gauge;
                    default:
                        break;
                }
            }
            final ScheduledMetric<RWGauge> gauge =
                    new ScheduledMetric.NonScheduledMetric<>(
                            new Gauge(this, path, valueSupplier, staticAttributes, logConsumer));
            gauges.put(path, gauge);
            paths.add(path);
            return gauge;
        }
    }

    @Nonnull
    private ScheduledMetric<RWGauge> doProvideScheduledGauge(@Nonnull final String path,
                                                             @Nonnull final Supplier<?> valueSupplier,
                                                             @Nonnull final Duration interval,
                                                             @Nonnull final ScheduledExecutorService scheduler,
                                                             @Nullable final Map<String, String> staticAttributes,
                                                             @Nullable final Consumer<String> logConsumer) {
        synchronized (paths) {
            if (paths.contains(path)) {
                // Under UNIQUE_PER_TYPE the stored entry is returned even if rGauge or rwGauge
                // created it unscheduled, and in that case this call schedules nothing.
                final ScheduledMetric<RWGauge> scheduledGauge = getExistingMetric(path, gauges);
                switch (metricUniqueness) {
                    case MULTI_PER_TYPE:
                        // always new instance, publishes Events with same path and type
                        final RWGauge gauge =
                                new Gauge(this, path, valueSupplier, staticAttributes, logConsumer);
                        // An initial delay of 0 runs the first report as soon as the executor
                        // picks up the task, then waits one interval between the end of one run
                        // and the start of the next. For example, a 30 s interval gives a delay of
                        // 30000 ms. An interval below 1 ms, such as 500 µs, truncates to 0 here,
                        // and scheduleWithFixedDelay rejects that with IllegalArgumentException.
                        final ScheduledFuture<?> future =
                            scheduler.scheduleWithFixedDelay(gauge::report,
                                0, interval.toMillis(), TimeUnit.MILLISECONDS);
                        // This wrapper is not stored, so the caller holds the only reference to
                        // its future.
                        return new ScheduledMetric.ScheduledMetricImpl<>(gauge, future);
                    case UNIQUE_PER_TYPE:
                        // always return the initial instance even if interval is different
                        return scheduledGauge;
                    default:
                        break;
                }
            }
            // Scheduling happens before the put, so if scheduleWithFixedDelay throws, nothing is
            // registered for the path.
            final RWGauge gauge = new Gauge(this, path, valueSupplier, staticAttributes, logConsumer);
            // If a run of gauge::report throws, the executor suppresses every later run of this
            // task.
            final ScheduledFuture<?> future =
                        scheduler.scheduleWithFixedDelay(gauge::report,
                    0, interval.toMillis(), TimeUnit.MILLISECONDS);
                    final ScheduledMetric<RWGauge> scheduledGauge =
                            new ScheduledMetric.ScheduledMetricImpl<>(gauge, future);
                    gauges.put(path, scheduledGauge);
                    paths.add(path);
                    return scheduledGauge;
        }
    }

    @Nonnull
    private ScheduledMetric<RWMultiGauge> doProvideMultiGauge(@Nonnull final String path,
                                                              @Nonnull final Supplier<? extends Map<String, ?>> valueSupplier,
                                                              @Nullable final Map<String, String> staticAttributes,
                                                              @Nullable final Consumer<String> logConsumer) {
        synchronized (paths) {
            if (paths.contains(path)) {
                // Same lookup and uniqueness handling as doProvideGauge, applied to the
                // multiGauges map.
                final ScheduledMetric<RWMultiGauge> gauge = getExistingMetric(path, multiGauges);
                switch (metricUniqueness) {
                    case MULTI_PER_TYPE:
                        // always new instance, publishes Events with same path and type
                        return new ScheduledMetric.NonScheduledMetric<>(
                            new MultiGauge(this, path, valueSupplier, staticAttributes, logConsumer));
                    case UNIQUE_PER_TYPE:
                        // return existing instance for Events with same path and type
                        return gauge;
                    default:
                        break;
                }
            }
            final ScheduledMetric<RWMultiGauge> gauge =
                    new ScheduledMetric.NonScheduledMetric<>
                            (new MultiGauge(this, path, valueSupplier, staticAttributes, logConsumer));
            multiGauges.put(path, gauge);
            paths.add(path);
            return gauge;
        }
    }

    @Nonnull
    private ScheduledMetric<RWMultiGauge> doProvideScheduledMultiGauge(@Nonnull final String path,
                                                                       @Nonnull final Supplier<? extends Map<String, ?>> valueSupplier,
                                                                       @Nonnull final Duration interval,
                                                                       @Nonnull final ScheduledExecutorService scheduler,
                                                                       @Nullable final Map<String, String> staticAttributes,
                                                                       @Nullable final Consumer<String> logConsumer) {
        synchronized (paths) {
            if (paths.contains(path)) {
                final ScheduledMetric<RWMultiGauge> scheduledGauge = getExistingMetric(path, multiGauges);
                switch (metricUniqueness) {
                    case MULTI_PER_TYPE:
                        // always new instance, publishes Events with same path and type
                        final RWMultiGauge gauge =
                                new MultiGauge(this, path, valueSupplier, staticAttributes, logConsumer);
                        // Same fixed-delay scheduling as for single gauges: the first report runs
                        // immediately, then the interval in whole milliseconds passes between
                        // runs.
                        final ScheduledFuture<?> future =
                            scheduler
                                .scheduleWithFixedDelay(gauge::report, 0, interval.toMillis(),
                                    TimeUnit.MILLISECONDS);
                        return new ScheduledMetric.ScheduledMetricImpl<>(gauge, future);
                    case UNIQUE_PER_TYPE:
                        // always return the initial instance even if interval is different
                        return scheduledGauge;
                    default:
                        break;
                }
            }
            // Scheduled before registration, as in doProvideScheduledGauge, so a scheduling
            // failure leaves multiGauges and paths unchanged.
            final RWMultiGauge gauge = new MultiGauge(this, path, valueSupplier, staticAttributes, logConsumer);
            final ScheduledFuture<?> future =
                    scheduler.scheduleWithFixedDelay(gauge::report, 0, interval.toMillis(), TimeUnit.MILLISECONDS);
            final ScheduledMetric<RWMultiGauge> scheduledGauge =
                    new ScheduledMetric.ScheduledMetricImpl<>(gauge, future);
            multiGauges.put(path, scheduledGauge);
            paths.add(path);
            return scheduledGauge;
        }
    }

    @Nonnull
    private ScheduledMetric<? extends Timer> doProvideTimer(@Nonnull final String path,
                                                            @Nullable final Map<String, String> staticAttributes,
                                                            @Nullable final Consumer<String> logConsumer) {
        synchronized (paths) {
            if (paths.contains(path)) {
                // Same uniqueness handling as for counters; timers only ever holds
                // NonScheduledMetric entries.
                final ScheduledMetric<Timer> timer = getExistingMetric(path, timers);
                switch (metricUniqueness) {
                    case MULTI_PER_TYPE:
                        // always new instance, publishes Events with same path and type
                        return new ScheduledMetric.NonScheduledMetric<>(
                                new Timer(this, path, staticAttributes, logConsumer));
                    case UNIQUE_PER_TYPE:
                        // return existing instance for Events with same path and type
                        return timer;
                    default:
                        break;
                }
            }
            final ScheduledMetric<Timer> timer =
                    new ScheduledMetric.NonScheduledMetric<>(new Timer(this, path, staticAttributes, logConsumer));
            timers.put(path, timer);
            paths.add(path);
            return timer;
        }
    }


    /**
     * Called only after paths.contains(path) has returned true.
     */
    @Nonnull
    private static <T> ScheduledMetric<T> getExistingMetric(@Nonnull final String path,
                                                            @Nonnull final Map<String, ScheduledMetric<T>> registry) {
        // Because the path is in paths, a missing key here means it sits in another type's map.
        // For example, counter("x") followed by timer("x") ends here with
        // IllegalArgumentException.
        if (!registry.containsKey(path)) {
            throw new IllegalArgumentException("'" + path + "' already registered for a different type of metric");
        }
        return registry.get(path);
    }

    /**
     * Value source for the write-only gauges made by wGauge; it always returns the Integer 0.
     */
    @Nonnull
    private static Object pseudoSupplier() {
        return 0;
    }

    /**
     * Value source for the write-only multi-gauges made by wMultiGauge; it returns an immutable
     * one-entry map from ignore to 0.
     */
    @Nonnull
    private static Map<String, Object> pseudoMultiSupplier() {
        return Collections.singletonMap("ignore", 0);
    }
}
