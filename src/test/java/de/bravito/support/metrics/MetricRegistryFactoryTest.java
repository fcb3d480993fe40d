/*
 * Drives MetricRegistryFactory.buildFromSystemProperties through system properties. One test runs
 * the whole pipeline against a real broker and a Prometheus port, and expects the global tags on
 * the system and JMX metrics. The other test sets combinations with one missing or malformed
 * property and expects an IllegalArgumentException whose message names that property. System
 * properties are shared by the whole JVM, so each test's properties are removed after it.
 */
package de.bravito.support.metrics;

import static de.bravito.support.metrics.MetricRegistryFactory.METRIC_UNIQUENESS;
import static de.bravito.support.metrics.MetricRegistryFactory.MQTT_BASE_PATH;
import static de.bravito.support.metrics.MetricRegistryFactory.MQTT_BROKER_URI;
import static de.bravito.support.metrics.MetricRegistryFactory.MQTT_PASSWORD;
import static de.bravito.support.metrics.MetricRegistryFactory.MQTT_USER_NAME;
import static de.bravito.support.metrics.MetricRegistryFactory.PROMETHEUS_PORT;
import static de.bravito.support.metrics.MetricRegistryFactory.SYSTEM_METRIC_PUBLISH_INTERVAL;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravito.support.jmx.JmxDesc;
import de.bravito.support.mqtt.MosquittoBroker;
import de.bravito.support.prometheus.Scrape;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MetricRegistryFactoryTest {

    @AfterEach
    void clearProperties() {
        // stringPropertyNames returns a set that is not backed by the properties, so clearing keys
        // while streaming over it does not disturb the stream.
        System.getProperties().stringPropertyNames().stream()
                .filter(key -> key.startsWith("de.bravito.support.metrics.")).forEach(System::clearProperty);
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException at the
     * last key.
     */
    private static void setProperties(final String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            System.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    @Test
    void buildsRegistryPublishingToBrokerAndPrometheus() throws Exception {
        try (MosquittoBroker broker = new MosquittoBroker(MosquittoBroker.freePort())) {
            final BlockingQueue<String> orders = new LinkedBlockingQueue<>();
            final BlockingQueue<String> heap = new LinkedBlockingQueue<>();
            final BlockingQueue<String> threads = new LinkedBlockingQueue<>();
            // Subscribing before the registry is built lets messages published right after
            // building reach the queues.
            broker.subscribe("factory/orders", orders);
            broker.subscribe("factory/memory/heap/used", heap);
            broker.subscribe("factory/jmx/threads/ThreadCount", threads);
            final int port = MosquittoBroker.freePort();
            // PT0.5S is an ISO-8601 duration of half a second, short enough for the system and JMX
            // reporters to publish well within the 10-second polls below.
            setProperties(MQTT_BASE_PATH, "factory", MQTT_BROKER_URI, broker.uri(), MQTT_USER_NAME, "metrics",
                    MQTT_PASSWORD, "secret", PROMETHEUS_PORT, String.valueOf(port), SYSTEM_METRIC_PUBLISH_INTERVAL, "PT0.5S");

            final MetricRegistry registry = MetricRegistryFactory.buildFromSystemProperties(List.of(new JmxDesc("threads",
                    "java.lang.management.ThreadMXBean", "java.lang:type=Threading", new String[]{"ThreadCount"})),
                    Map.of("cluster", "c1"));
            // The expected payload has an empty tags object, so the global cluster tag is not
            // added to a metric created directly on the registry with null tags.
            registry.counter("factory/orders", null).inc();

            assertTrue(orders.poll(10, TimeUnit.SECONDS).startsWith("{\"fields\":{\"value\":1},\"tags\":{},"));
            assertTrue(heap.poll(10, TimeUnit.SECONDS).contains("\"cluster\":\"c1\""));
            assertTrue(threads.poll(10, TimeUnit.SECONDS).contains("\"cluster\":\"c1\""));
            // The expected lines show how metrics appear in the scrape. Slashes become
            // underscores, so "factory/orders" becomes factory_orders, and values print as
            // doubles. The last element of a system metric path, such as "used", moves into the
            // valueName label.
            final String metrics = Scrape.metrics(port);
            assertTrue(metrics.contains("\nfactory_orders 1.0\n"), metrics);
            assertTrue(metrics.lines().anyMatch(line -> line.startsWith("factory_memory_heap{")
                    && line.contains("cluster=\"c1\"") && line.contains("valueName=\"used\"")), metrics);
        }
    }

    /**
     * Clears first so that only the given combination is set; the exception message must contain
     * the key of the refused property.
     */
    private void assertRefused(final String property, final String... keysAndValues) {
        clearProperties();
        setProperties(keysAndValues);
        final IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> MetricRegistryFactory.buildFromSystemProperties(List.of(), Map.of()));
        assertTrue(refused.getMessage().contains(property), refused.getMessage());
    }

    @Test
    void refusesMissingOrMalformedProperties() {
        // port 0 lets the Prometheus server bind any free port where a later property is refused
        assertRefused(MQTT_BASE_PATH, PROMETHEUS_PORT, "0");
        // Each combination sets just enough that the expected property is the one refused; with a
        // broker URI, a user name is also required, as the next line expects.
        assertRefused(MQTT_BROKER_URI, MQTT_BASE_PATH, "base");
        assertRefused(MQTT_USER_NAME, MQTT_BASE_PATH, "base", MQTT_BROKER_URI, "tcp://127.0.0.1:1883");
        // "ninety" is not a number, so the port is refused even though the broker URI is missing
        // too.
        assertRefused(PROMETHEUS_PORT, MQTT_BASE_PATH, "base", PROMETHEUS_PORT, "ninety");
        // "10s" is not in ISO-8601 duration form (such as PT10S), so it is refused.
        assertRefused(SYSTEM_METRIC_PUBLISH_INTERVAL, MQTT_BASE_PATH, "base", PROMETHEUS_PORT, "0",
                SYSTEM_METRIC_PUBLISH_INTERVAL, "10s");
        // The lowercase spelling of the UNIQUE_PER_TYPE constant is refused, so the value must
        // match the constant's case.
        assertRefused(METRIC_UNIQUENESS, MQTT_BASE_PATH, "base", PROMETHEUS_PORT, "0", METRIC_UNIQUENESS, "unique_per_type");
    }
}
