package de.bravito.support.metrics;

import de.bravito.support.jmx.JmxDesc;
import de.bravito.support.mqtt.InfluxDbMeasurement;
import de.bravito.support.mqtt.MqttAsyncPublisher;
import de.bravito.support.mqtt.MqttJsonMetricsMessageBuilder;
import de.bravito.support.mqtt.MqttPublisher;
import de.bravito.support.prometheus.PrometheusPullPublisher;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.management.MBeanServer;

public final class MetricRegistryFactory {

    // system property keys used to configure metrics
    public static final String MQTT_BASE_PATH = "de.bravito.support.metrics.mqttBasePath";
    public static final String MQTT_BROKER_URI = "de.bravito.support.metrics.mqttBrokerUri";
    public static final String MQTT_USER_NAME = "de.bravito.support.metrics.mqttUsername";
    public static final String MQTT_PASSWORD = "de.bravito.support.metrics.mqttPassword";
    public static final String PROMETHEUS_PORT = "de.bravito.support.metrics.prometheusPort";
    public static final String MQTT_CLIENT_ID = "de.bravito.support.metrics.mqttClientId";
    public static final String MQTT_RANDOMIZE_CLIENT_ID = "de.bravito.support.metrics.mqttRandomizeClientId";
    public static final String MQTT_CLIENT_ID_MAX_LENGTH = "de.bravito.support.metrics.mqttClientIdMaxLength";
    public static final String MQTT_DISCONNECTED_BUFFER_SIZE = "de.bravito.support.metrics.disconnectBufferSize";
    public static final String MQTT_QOS = "de.bravito.support.metrics.qos";
    public static final String MQTT_PROPAGATE_EXPECTIONS = "de.bravito.support.metrics.propagateExceptions";
    public static final String SYSTEM_METRIC_PUBLISH_INTERVAL = "de.bravito.support.metrics.systemMetricPublishInterval";
    public static final String MQTT_INITIAL_BACK_OFF_INTERVAL = "de.bravito.support.metrics.initialBackOffInterval";
    public static final String MQTT_MAX_BACK_OFF_INTERVAL = "de.bravito.support.metrics.maxBackOffInterval";
    public static final String METRIC_UNIQUENESS = "de.bravito.support.metrics.metricUniqueness";
    // default values used if system properties are not set
    private static final Duration DEFAULT_SYSTEM_METRIC_PUBLISH_INTERVAL = Duration.ofSeconds(10);
    private static final MetricRegistry.MetricUniqueness DEFAULT_METRIC_UNIQUENESS = MetricRegistry.MetricUniqueness.MULTI_PER_TYPE;

    /**
     * Sets up a metric registry that publishes metrics with the specified base path to the configured MQTT broker and/or Prometheus endpoint.
     * URI, username and password can be set with the {@link #MQTT_BROKER_URI}, {@link #MQTT_USER_NAME}, {@link #MQTT_PASSWORD} system properties.
     * JVM metrics are automatically started up.
     *
     * @param jmxDescs list of jmx beans and attributes to monitor, null is allowed meaning no monitoring is done
     * @return a started-up metric registry
     * @deprecated there is no way to set the global tags; use the proper {@code buildFromSystemProperties} method instead
     */
    @Deprecated
    @Nonnull
    public static MetricRegistry buildFromSystemProperties(@Nullable List<JmxDesc> jmxDescs) {
        // A null list is turned into an empty one, so no JMX reporter is started, and no global
        // tags are attached.
        return buildFromSystemProperties(Optional.ofNullable(jmxDescs).orElse(Collections.emptyList()), Collections.emptyMap());
    }

    /**
     * Sets up a metric registry that publishes metrics with the specified base path to the configured MQTT broker and/or Prometheus endpoint.
     * URI, username and password can be set with the {@link #MQTT_BROKER_URI}, {@link #MQTT_USER_NAME}, {@link #MQTT_PASSWORD} system properties.
     * JVM metrics are automatically started up.
     *
     * @param jmxDescs list of jmx beans and attributes to monitor, an empty list means no monitoring is done
     * @param globalTags     to be appended to all metrics
     * @return a started-up metric registry
     */
    @Nonnull
    public static MetricRegistry buildFromSystemProperties(@Nonnull List<JmxDesc> jmxDescs, @Nonnull Map<String, String> globalTags) {
        // The base path is required even when only Prometheus is configured; a missing value
        // throws before any publisher is created.
        final String basePath = tryGetRequiredSystemProperty(MQTT_BASE_PATH);
        final List<? extends MqttPublisher<InfluxDbMeasurement>> publisherList = createPublisherFromSystemProperties();
        // The uniqueness mode must match an enum constant name exactly, e.g. "UNIQUE_PER_TYPE";
        // unset falls back to MULTI_PER_TYPE.
        final MetricRegistry metricRegistry = new MetricRegistryImpl(publisherList, tryParseOptionalMetricUniquenessSystemProperty(METRIC_UNIQUENESS, DEFAULT_METRIC_UNIQUENESS));

        // The same publisher list feeds the registry and both reporters, so system and JMX metrics
        // go to every configured sink. The interval property is read again for the JMX reporter,
        // giving both reporters the same period.
        SystemMetrics.startSystemMetricReporter(publisherList, basePath, tryParseOptionalDurationSystemProperty(SYSTEM_METRIC_PUBLISH_INTERVAL, DEFAULT_SYSTEM_METRIC_PUBLISH_INTERVAL), globalTags);
        // The platform MBean server is only looked up and the JMX reporter only started when there
        // is at least one bean to watch.
        if (!jmxDescs.isEmpty()) {
            final MBeanServer ms = ManagementFactory.getPlatformMBeanServer();
            JmxMetrics.startJmxMetricReporter(ms, publisherList, basePath, tryParseOptionalDurationSystemProperty(SYSTEM_METRIC_PUBLISH_INTERVAL, DEFAULT_SYSTEM_METRIC_PUBLISH_INTERVAL), jmxDescs, globalTags);
        }
        return metricRegistry;
    }

    /**
     * Sets up a metric registry that publishes metrics with the specified base path to the configured MQTT broker and/or Prometheus endpoint.
     * URI, username and password can be set with the {@link #MQTT_BROKER_URI}, {@link #MQTT_USER_NAME}, {@link #MQTT_PASSWORD} system properties.
     * JVM metrics are automatically started up.
     *
     * @return a started-up metric registry
     */
    @Nonnull
    public static MetricRegistry buildFromSystemProperties() {
        return buildFromSystemProperties(Collections.emptyList(), Collections.emptyMap());
    }

    @Nonnull
    private static List<MqttPublisher<InfluxDbMeasurement>> createPublisherFromSystemProperties() {
        final List<MqttPublisher<InfluxDbMeasurement>> retval = new ArrayList<>();
        final String brokerUri = System.getProperty(MQTT_BROKER_URI);
        if (brokerUri != null) {
            // Username and password are only required once a broker URI is given; a
            // Prometheus-only setup needs neither.
            final String username = tryGetRequiredSystemProperty(MQTT_USER_NAME);
            final String password = tryGetRequiredSystemProperty(MQTT_PASSWORD);
            final String clientId = System.getProperty(MQTT_CLIENT_ID);
            // An unset randomize flag counts as false. The client id itself may be null and is
            // passed through unchanged.
            final Boolean useRandomClientId = Optional.ofNullable(tryParseOptionalBooleanSystemProperty(MQTT_RANDOMIZE_CLIENT_ID)).orElse(false);
            MqttAsyncPublisher.Builder<InfluxDbMeasurement> builder = new MqttAsyncPublisher.Builder<>(new URI[]{URI.create(brokerUri)}, new MqttJsonMetricsMessageBuilder(), clientId, useRandomClientId).userName(username).password(password.toCharArray());
            // Each optional MQTT setting is applied only when its property is present, so an unset
            // property keeps whatever default the builder has. A present but non-numeric value
            // aborts setup with an IllegalArgumentException.
            final Integer clientIdMaxLength = tryParseOptionalIntegerSystemProperty(MQTT_CLIENT_ID_MAX_LENGTH);
            if (clientIdMaxLength != null) {
                builder.clientIdMaxLength(clientIdMaxLength);
            }
            final Integer disconnectedBufferSize = tryParseOptionalIntegerSystemProperty(MQTT_DISCONNECTED_BUFFER_SIZE);
            if (disconnectedBufferSize != null) {
                builder.disconnectBufferSize(disconnectedBufferSize);
            }
            final Integer qos = tryParseOptionalIntegerSystemProperty(MQTT_QOS);
            if (qos != null) {
                builder.qos(qos);
            }
            final Integer initialBackOffInterval = tryParseOptionalIntegerSystemProperty(MQTT_INITIAL_BACK_OFF_INTERVAL);
            if (initialBackOffInterval != null) {
                builder.initialBackOffInterval(initialBackOffInterval);
            }
            final Integer maxBackOffInterval = tryParseOptionalIntegerSystemProperty(MQTT_MAX_BACK_OFF_INTERVAL);
            if (maxBackOffInterval != null) {
                builder.maxBackOffInterval(maxBackOffInterval);
            }
            final Boolean propagateExceptions = tryParseOptionalBooleanSystemProperty(MQTT_PROPAGATE_EXPECTIONS);
            if (propagateExceptions != null) {
                builder.propapatePublishingExceptions(propagateExceptions);
            }
            retval.add(builder.build());
        }
        final Integer prometheusPort = tryParseOptionalIntegerSystemProperty(PROMETHEUS_PORT);
        if (prometheusPort != null) {
            retval.add(new PrometheusPullPublisher.Builder(prometheusPort).build());
        }

        // Both sinks are optional on their own, but at least one must be set; with neither,
        // building fails here instead of returning a registry that publishes nowhere.
        if (retval.isEmpty()) {
            throw new IllegalArgumentException("Neither '" + MQTT_BROKER_URI + "' nor '" + PROMETHEUS_PORT + "'"
                                                   + "metric system property set. Cannot set up external metrics.");
        }

        return retval;
    }

    @Nonnull
    private static String tryGetRequiredSystemProperty(@Nonnull final String key) {
        final String property = System.getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("Metric system property '" + key + "' cannot be null");
        }
        return property;
    }

    @Nullable
    private static Integer tryParseOptionalIntegerSystemProperty(@Nonnull final String key) {
        final String property = System.getProperty(key);
        if (property == null) {
            return null;
        }
        try {
            return Integer.parseInt(property);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Failed to parse metric system property '" + key + "' as integer");
        }
    }

    @Nullable
    private static Boolean tryParseOptionalBooleanSystemProperty(@Nonnull final String key) {
        final String property = System.getProperty(key);
        if (property == null) {
            return null;
        }
        return Boolean.parseBoolean(property);
    }

    @Nonnull
    private static Duration tryParseOptionalDurationSystemProperty(String key, Duration defaultDuration) {
        final String property = System.getProperty(key);
        if (property == null) {
            return defaultDuration;
        }
        try {
            return Duration.parse(property);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Failed to parse metric system property '" + key + "' as ISO-8601 duration");
        }
    }

    @Nonnull
    private static MetricRegistry.MetricUniqueness tryParseOptionalMetricUniquenessSystemProperty(@Nonnull final String key, @Nonnull final MetricRegistry.MetricUniqueness defaultMetricUniqueness) {
        final String property = System.getProperty(key);
        if (property == null) {
            return defaultMetricUniqueness;
        }
        // valueOf is case-sensitive, so "unique_per_type" is rejected with the message listing the
        // accepted names.
        try {
            return MetricRegistry.MetricUniqueness.valueOf(property);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse metric system property '" + key + "' with value '" + property + "' as MetricUniqueness; must be either MULTI_PER_TYPE or UNIQUE_PER_TYPE");
        }
    }

    // no instances
    private MetricRegistryFactory() {
    }

}
