/*
 * Tests MetricRegistryImpl against a CollectingPublisher. It checks what each metric type
 * publishes (value field, type, tags and timestamp), what it logs, and how MULTI_PER_TYPE and
 * UNIQUE_PER_TYPE treat a repeated path. It also checks that the metric lists stay readable while
 * another thread registers metrics. A single-thread scheduler per test drives the scheduled gauges
 * and is shut down after each test.
 */
package de.bravito.support.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MetricRegistryImplTest {

    /**
     * Fixed instant passed to dec and report so the published timestamp can be compared exactly.
     */
    private static final Instant TIME = Instant.parse("2026-01-02T03:04:05Z");

    private final CollectingPublisher publisher = new CollectingPublisher();
    private final List<String> log = new ArrayList<>();
    private final MetricRegistryImpl registry = new MetricRegistryImpl(publisher, MetricRegistry.MetricUniqueness.MULTI_PER_TYPE);
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @AfterEach
    void stopScheduler() {
        scheduler.shutdownNow();
    }

    /**
     * Holds the list's lock while streaming, since a synchronized list guards only single calls
     * and the scheduler thread may add meanwhile.
     */
    private List<Object> values() {
        synchronized (publisher.published) {
            return publisher.published.stream().map(e -> e.getValue().getFields().get("value")).collect(Collectors.toList());
        }
    }

    @Test
    void counterPublishesEachNewValueWithMergedAttributesAndLogsIt() {
        // The starting value 5 is published at creation, so the values are 5, then 6 after inc, 9
        // after inc(3) and 8 after dec.
        final Counter counter = registry.counter("req/count", Map.of("product", "shop", "node", "a"), 5, log::add);
        counter.inc();
        // Call attributes override the counter's own for that measurement only: entry 2 has node
        // b, and the later dec publishes node a again.
        counter.inc(3, Map.of("node", "b"));
        counter.dec(TIME);

        assertEquals(List.of(5L, 6L, 9L, 8L), values());
        assertEquals(MetricType.COUNTER, publisher.last().getType());
        assertEquals(Map.of("product", "shop", "node", "b"), publisher.published.get(2).getValue().getTags());
        assertEquals(Map.of("product", "shop", "node", "a"), publisher.last().getTags());
        assertEquals(TIME, publisher.last().getTimestamp());
        // The log line is the path, a space and the value.
        assertEquals("req/count 8", log.get(log.size() - 1));
    }

    @Test
    void throwingLogConsumerDoesNotStopPublishing() {
        // The consumer throws on every line, yet both metrics are expected to publish.
        final Consumer<String> failing = line -> {
            throw new IllegalStateException("log is down");
        };
        registry.counter("req/count", null, failing).inc();
        registry.wGauge("req/size", null, failing).report(7);

        // Counter values are Longs while the gauge keeps the caller's Integer 7, hence 1L beside
        // 7.
        assertEquals(List.of(1L, 7), values());
    }

    @Test
    void gaugesPublishSampledOrGivenValues() {
        registry.rGauge("queue/size", Map.of("node", "a"), () -> 42, log::add).report();
        // A null log consumer is accepted and the value is still published.
        registry.wGauge("queue/max", null, null).report(100, TIME);

        assertEquals(List.of(42, 100), values());
        assertEquals(MetricType.GAUGE, publisher.last().getType());
        assertEquals(TIME, publisher.last().getTimestamp());
        assertEquals("queue/size 42", log.get(log.size() - 1));
    }

    @Test
    void scheduledGaugeReportsUntilCancelled() throws Exception {
        final AtomicInteger samples = new AtomicInteger();
        // Each sample increments the counter, so successive reports publish 1, 2, 3 and on.
        final ScheduledMetric<? extends RGauge> scheduled = registry.scheduledRGauge("queue/size", null,
                samples::incrementAndGet, null, Duration.ofMillis(10), scheduler);
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls for three reports with a 10-second limit instead of one fixed sleep.
        while (publisher.published.size() < 3 && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(values().containsAll(List.of(1, 2, 3)));

        // cancel is expected to return true for a running schedule.
        assertTrue(scheduled.cancel());
        // a run still in progress on the single scheduler thread ends before this task runs
        scheduler.submit(() -> { }).get();
        final int reported = publisher.published.size();
        // Waits 200 ms, twenty periods of 10 ms; no report may appear after cancelling.
        scheduler.schedule(() -> { }, 200, TimeUnit.MILLISECONDS).get();
        assertEquals(reported, publisher.published.size());
    }

    @Test
    void multiGaugePublishesAllFieldsAsOneMeasurement() {
        // The TreeMap keeps the fields sorted, so the log line comes out in the fixed order
        // a=1,b=2.
        final RWMultiGauge gauge = registry.rwMultiGauge("jobs", Map.of("node", "a"),
                () -> new TreeMap<>(Map.of("a", 1, "b", 2)), log::add);
        gauge.report();
        assertEquals(Map.of("a", 1, "b", 2), publisher.last().getFields());
        assertEquals(MetricType.MULTIGAUGE, publisher.last().getType());
        assertEquals("jobs a=1,b=2", log.get(log.size() - 1));

        // reportValues publishes the given map in place of the supplier's, as one more
        // measurement.
        gauge.reportValues(Map.of("c", 3));
        assertEquals(Map.of("c", 3), publisher.last().getFields());
        assertEquals(2, publisher.published.size());
    }

    @Test
    void uniquePerTypeReturnsTheFirstInstance() {
        final MetricRegistryImpl unique = new MetricRegistryImpl(publisher, MetricRegistry.MetricUniqueness.UNIQUE_PER_TYPE);
        final Counter first = unique.counter("req/count", null);

        // Under UNIQUE_PER_TYPE the second call's other tags are ignored and the first instance
        // comes back.
        assertSame(first, unique.counter("req/count", Map.of("other", "tags")));
    }

    @Test
    void multiPerTypeHandsOutNewInstancesAndKeepsTheFirstRegistered() {
        final Counter first = registry.counter("req/count", null);
        final Counter second = registry.counter("req/count", null);

        assertNotSame(first, second);
        // Under MULTI_PER_TYPE each call returns a new counter, but getCounters lists only the
        // first for the path.
        assertEquals(Set.of(first), Set.copyOf(registry.getCounters()));
    }

    @Test
    void pathOfAnotherTypeIsRefused() {
        registry.counter("req/count", null);

        // A path used by a counter is refused for a timer or gauge, even under MULTI_PER_TYPE.
        assertThrows(IllegalArgumentException.class, () -> registry.timer("req/count", null));
        assertThrows(IllegalArgumentException.class, () -> registry.rGauge("req/count", null, () -> 1, null));
    }

    @Test
    void plainAndScheduledGaugesAreListedApart() {
        final RWGauge plain = registry.rwGauge("plain", null, () -> 1, null);
        // The one-hour period keeps the scheduled gauge from repeating during the test.
        final ScheduledMetric<RWGauge> scheduled = registry.scheduledRWGauge("scheduled", null, () -> 2, null,
                Duration.ofHours(1), scheduler);

        // Scheduled gauges are listed only by getScheduledGauges, never among the plain gauges.
        assertEquals(Set.of(plain), Set.copyOf(registry.getGauges()));
        assertEquals(Set.of(scheduled), Set.copyOf(registry.getScheduledGauges()));
    }

    @Test
    void listsCanBeReadWhileMetricsAreRegistered() throws Exception {
        // Registers 20,000 distinct paths on another thread while this thread keeps reading the
        // list; the test fails if a read throws or a registration is lost.
        final Thread registering = new Thread(() -> {
            for (int i = 0; i < 20_000; i++) {
                registry.counter("req/" + i, null);
            }
        });
        registering.start();
        while (registering.isAlive()) {
            registry.getCounters();
        }
        registering.join();
        assertEquals(20_000, registry.getCounters().size());
    }
}
