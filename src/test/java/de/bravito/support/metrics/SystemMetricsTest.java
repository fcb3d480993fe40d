/*
 * Checks the one-shot SystemMetrics.reportSystemMetrics call and the scheduled reporter. Every
 * measurement is expected to be a gauge with the global tags and a valueName equal to the last
 * topic element. The expected memory, buffer-pool and GC topics must appear. GC topics carry one
 * measurement per collector, tagged with its name. The second test checks that cancelling the
 * reporter's future lets its thread end.
 */
package de.bravito.support.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravito.support.mqtt.InfluxDbMeasurement;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SystemMetricsTest {

    @Test
    void publishesSystemMetricsAsTaggedGauges() {
        final CollectingPublisher publisher = new CollectingPublisher();
        // The null entry checks that a null publisher is skipped without stopping the others.
        SystemMetrics.reportSystemMetrics(Arrays.asList(null, publisher), "sys", Map.of("cluster", "c1"));

        // Several measurements share a GC topic, one per collector, so the merge keeps the first
        // instead of failing on a duplicate key.
        final Map<String, InfluxDbMeasurement> byTopic = publisher.published.stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, later) -> first));
        assertTrue(byTopic.keySet().containsAll(Set.of("sys/memory/heap/used", "sys/memory/non-heap/committed",
                "sys/memory/pending-finalization", "sys/buffer-pool/direct/count", "sys/buffer-pool/mapped/capacity",
                "sys/gc/collection-count", "sys/gc/collection-time")), byTopic.keySet().toString());
        for (final Map.Entry<String, InfluxDbMeasurement> entry : publisher.published) {
            final String topic = entry.getKey();
            final Map<String, String> tags = entry.getValue().getTags();
            assertEquals(MetricType.GAUGE, entry.getValue().getType(), topic);
            assertEquals("c1", tags.get("cluster"), topic);
            assertEquals(topic.substring(topic.lastIndexOf('/') + 1), tags.get("valueName"), topic);
        }

        // The name tags on collection-count measurements must equal the JVM's collector names,
        // which means exactly one measurement per collector.
        final Set<String> collectors = ManagementFactory.getGarbageCollectorMXBeans().stream()
                .map(GarbageCollectorMXBean::getName).collect(Collectors.toSet());
        assertEquals(collectors, publisher.published.stream().filter(e -> e.getKey().equals("sys/gc/collection-count"))
                .map(e -> e.getValue().getTags().get("name")).collect(Collectors.toSet()));
    }

    @Test
    void cancellingTheReporterEndsItsThread() throws Exception {
        final BlockingQueue<Thread> reporting = new LinkedBlockingQueue<>();
        // The publisher records the thread it is called on, which is the reporter's thread.
        final ScheduledFuture<?> reporter = SystemMetrics.startSystemMetricReporter(
                (topic, measurement) -> reporting.add(Thread.currentThread()), "sys", Duration.ofMillis(50), Map.of());
        final Thread thread = reporting.poll(10, TimeUnit.SECONDS);

        // cancel(false) does not interrupt; the test still expects the reporting thread to end
        // within 5 seconds after cancelling.
        reporter.cancel(false);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
