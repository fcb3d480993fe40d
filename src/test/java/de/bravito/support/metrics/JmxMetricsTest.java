/*
 * Runs JmxMetrics.reportJmxMetrics once against the platform MBean server and checks which
 * attributes get published. The expected result is one measurement per readable numeric attribute,
 * under base path, bean name and attribute name. It carries the given tags plus a valueName tag
 * holding the attribute name.
 */
package de.bravito.support.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravito.support.jmx.JmxDesc;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JmxMetricsTest {

    @Test
    void publishesNumericAttributesOfMatchingBeansWithTags() {
        final CollectingPublisher publisher = new CollectingPublisher();
        // ObjectMonitorUsageSupported is a boolean, and the second descriptor names an object that
        // is not registered, so the test expects ThreadCount to be the only measurement.
        final List<JmxDesc> beans = List.of(
                new JmxDesc("threads", "java.lang.management.ThreadMXBean", "java.lang:type=Threading",
                        new String[]{"ThreadCount", "ObjectMonitorUsageSupported"}),
                new JmxDesc("missing", "java.lang.management.ThreadMXBean", "java.lang:type=NoSuchBean",
                        new String[]{"ThreadCount"}));

        // The null entry in the publisher list checks that a null publisher does not stop delivery
        // to the other one.
        JmxMetrics.reportJmxMetrics(ManagementFactory.getPlatformMBeanServer(), Arrays.asList(null, publisher),
                "shop/jmx", beans, Map.of("cluster", "c1"));

        assertEquals(1, publisher.published.size());
        assertEquals("shop/jmx/threads/ThreadCount", publisher.published.get(0).getKey());
        final var measurement = publisher.last();
        assertEquals(MetricType.GAUGE, measurement.getType());
        assertEquals(Map.of("cluster", "c1", "valueName", "ThreadCount"), measurement.getTags());
        // A running JVM has at least one thread; the cast expects the value field to hold a Long.
        assertTrue((Long) measurement.getFields().get("value") > 0);
    }
}
