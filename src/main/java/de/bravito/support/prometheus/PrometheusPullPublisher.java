/*
 * Turns InfluxDB-style measurements published under MQTT topics into Prometheus metrics served for
 * scraping by an HTTP server on the given port, which exposes the default collector registry. Each
 * publish derives a metric name from the topic, optionally dropping path segments that equal a
 * global tag value and then replacing characters outside letters, digits and underscore. On first
 * sight of a name it builds a gauge or an exemplar-enabled histogram, registers it in the default
 * registry and caches it in metrics; later calls reuse it. Global tag keys become label names at
 * registration and their values become label values on every update. close clears the default
 * registry and stops the server.
 */
package de.bravito.support.prometheus;

import de.bravito.support.mqtt.InfluxDbMeasurement;
import de.bravito.support.mqtt.MqttPublisher;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;
import io.prometheus.client.SimpleCollector;
import io.prometheus.client.exporter.HTTPServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrometheusPullPublisher implements MqttPublisher<InfluxDbMeasurement>, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PrometheusPullPublisher.class);

    /**
     * Histogram bucket bounds in seconds, from ten nanoseconds up to one year.
     */
    private static final double[] defaultBuckets = new double[]{
            .00000001, .00000010, .00000100, .00001000,
            .0001, .001, .01, .05,
            .1, .5, 1.0, 5.0, 10.0,
            30.0, 1.0 * 60, 5.0 * 60, 10.0 * 60, 30.0 * 60,
            1.0 * 3600, 6.0 * 3600, 12.0 * 3600, 24.0 * 3600, 7.0 * 24.0 * 3600, 28.0 * 24.0 * 3600, 365.0 * 24.0 * 3600
    };

    public static final String HELP_PREFIX = "Based on InfluxDB metrics like: ";
    private final int port;
    private final boolean thinOutMetricName;
    private final HTTPServer httpServer;

    public static final class Builder {
        private final int port;
        private Boolean thinOutMetricName;

        public Builder(int port) {
            this.port = port;
        }

        public Builder thinOutMetricName(Boolean thinOutMetricName) {
            this.thinOutMetricName = thinOutMetricName;
            return this;
        }

        @Nonnull
        public PrometheusPullPublisher build() {
            // Thinning of metric names is on unless explicitly set to false.
            return new PrometheusPullPublisher(port, thinOutMetricName != null ? thinOutMetricName : true);
        }

    }

    /**
     * Cache of registered collectors keyed by the final metric name; entries are never removed,
     * not even by close.
     */
    @Nonnull
    final Map<String, SimpleCollector> metrics = new HashMap<>(0);

    private PrometheusPullPublisher(int port, boolean thinOutMetricName) {
        this.port = port;
        this.thinOutMetricName = thinOutMetricName;
        try {
            // The server runs on a daemon thread and binds the port at construction, so a busy
            // port fails the build with a RuntimeException.
            httpServer = new HTTPServer(port, true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void publish(@Nonnull String topic, @Nonnull InfluxDbMeasurement object) {
        try {
            var metricName = convertTopicName(thinOutMetricName(topic, object.getGlobalTags()));
            // Only the field named "value" feeds TIMER and plain gauges; if it is absent the
            // metric is still registered but not updated.
            var value = object.getFields().get("value");
            switch (object.getType()) {
                // Each field gets its own gauge named from topic plus field key, e.g. topic "a/b"
                // with field "temp" becomes "a_b_temp".
                case MULTIGAUGE -> {
                    for (Map.Entry<String, ?> e : object.getFields().entrySet()) {
                        var splitTopic = topic + "/" + e.getKey();
                        setGauge(convertTopicName(thinOutMetricName(splitTopic, object.getGlobalTags())), splitTopic, e.getValue(), object.getGlobalTags());
                    }
                }
                case TIMER -> {
                    var histogram = (Histogram) metrics.get(metricName);
                    if (histogram == null) {
                        var builder = Histogram.build()
                                .name(metricName)
                                .help(HELP_PREFIX + topic)
                                .withExemplars()
                                .buckets(defaultBuckets);
                        // Label names are fixed at registration; later measurements for this name
                        // must carry the same number of global tags.
                        if (object.getGlobalTags() != null && !object.getGlobalTags().isEmpty()) {
                            builder.labelNames(convertLabelNames(object.getGlobalTags().keySet()));
                        }
                        histogram = builder
                                .register();
                        metrics.put(metricName, histogram);
                    }
                    if (value != null) {
                        Map<String, String> eventLabels = object.getEventTags();
                        // Without event tags a fixed placeholder pair is used, so the exemplar
                        // label set is never empty.
                        if (eventLabels == null || eventLabels.isEmpty()) {
                            eventLabels = new HashMap<>();
                            eventLabels.put("example", "example");
                        }
                        // Keys are sanitised like topics while values stay as they are; two keys
                        // that sanitise to the same name make toMap throw, which the outer catch
                        // absorbs.
                        eventLabels = eventLabels.entrySet().stream().collect(Collectors.toMap(e -> convertTopicName(e.getKey()), Map.Entry::getValue));

                        // timer values are nanoseconds, the histogram buckets are seconds
                        if (object.getGlobalTags() != null && !object.getGlobalTags().isEmpty()) {
                            // Label values follow the map's value iteration order, which has to
                            // match the key order used at registration. Example: 250_000_000 ns
                            // becomes 0.25 s and falls into the 0.5 bucket.
                            histogram.labels(object.getGlobalTags().values().toArray(new String[0])).observeWithExemplar(((Number) value).longValue() / 1_000_000_000d, eventLabels);
                        } else {
                            histogram.observeWithExemplar(((Number) value).longValue() / 1_000_000_000d, eventLabels);
                        }
                    }
                }
                default -> {
                    setGauge(metricName, topic, value, object.getGlobalTags());
                }
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric value, a label count mismatch or a name already
            // held by another collector, only logs at trace and drops the measurement.
            log.trace(e.getMessage());
        }
    }

    /**
     * Registers a gauge on first use, then sets it from the numeric value, labelled with the
     * global tag values when there are any.
     */
    private void setGauge(@Nonnull String name, @Nonnull String help, @Nullable Object value, @Nullable Map<String, String> globalTags) {
        var gauge = (Gauge) metrics.get(name);
        if (gauge == null) {
            var builder = Gauge.build()
                    .name(name)
                    .help(HELP_PREFIX + help);
            if (globalTags != null && !globalTags.isEmpty()) {
                builder.labelNames(convertLabelNames(globalTags.keySet()));
            }
            gauge = builder.register();
            metrics.put(name, gauge);
        }
        if (value != null) {
            if (globalTags != null && !globalTags.isEmpty()) {
                gauge.labels(globalTags.values().toArray(new String[0])).set(((Number) value).doubleValue());
            } else {
                gauge.set(((Number) value).doubleValue());
            }
        }
    }

    /**
     * Example: "home/kitchen-1/temp" becomes "home_kitchen_1_temp".
     */
    private String convertTopicName(@Nonnull String topic) {
        return topic.replaceAll("[^a-zA-Z0-9_]", "_");
    }

    /**
     * Example: "sensors/kitchen/temp" with tags {room=kitchen} becomes "sensors/temp", so one
     * metric covers every room through its label.
     */
    private String thinOutMetricName(@Nonnull String name, @Nullable Map<String, String> globalTags) {
        if (thinOutMetricName && globalTags != null && !globalTags.isEmpty()) {
            List<String> nameParts = new ArrayList<>(Arrays.asList(name.split("/")));
            nameParts.removeIf(globalTags::containsValue);
            return String.join("/", nameParts);
        } else {
            return name;
        }
    }

    private String[] convertLabelNames(@Nonnull Set<String> labelNames) {
        return labelNames.stream().map(this::convertTopicName).toArray(String[]::new);
    }

    @Override
    public void close() {
        // Clearing the default registry removes every collector registered there in this JVM, not
        // just this publisher's.
        CollectorRegistry.defaultRegistry.clear();
        this.httpServer.stop();
    }
}
