/*
 * Polls MBean attributes described by JmxDesc entries and publishes each numeric value as an
 * InfluxDbMeasurement gauge to one or more MQTT publishers. The start methods schedule
 * reportJmxMetrics on a new single-thread executor, and the caller owns that executor and must
 * shut it down. For each description, the report matches MBeans by ObjectName pattern and class
 * filter, reads the listed attributes, and publishes those whose string form parses as a number.
 */
package de.bravito.support.metrics;

import de.bravito.support.jmx.JmxDesc;
import de.bravito.support.mqtt.InfluxDbMeasurement;
import de.bravito.support.mqtt.MqttPublisher;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.StringValueExp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxMetrics {

    private static final Logger log = LoggerFactory.getLogger(JmxMetrics.class);

    private JmxMetrics() {

    }

    @Nonnull
    public static ScheduledExecutorService startJmxMetricReporter(
            @Nonnull final MBeanServer mBeanServer,
            @Nonnull final List<? extends MqttPublisher<InfluxDbMeasurement>> publisherList,
            @Nonnull final String topicPrefix,
            @Nonnull final Duration interval,
            @Nonnull final List<JmxDesc> jmxDescs,
            @Nonnull final Map<String, String> tags) {
        // Each call creates its own executor thread, so every started reporter is independent.
        final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        // The first poll runs immediately, and each later poll starts one interval after the
        // previous one finishes. The topic gets "/jmx" appended, so prefix "app" yields topics
        // under "app/jmx". Per ScheduledExecutorService, an exception escaping one run stops all
        // further runs.
        executorService.scheduleWithFixedDelay(() -> reportJmxMetrics(
                mBeanServer,
                publisherList,
                topicPrefix + "/jmx",
                jmxDescs,
                tags
        ), 0, interval.toMillis(), TimeUnit.MILLISECONDS);
        return executorService;
    }

    @Nonnull
    public static ScheduledExecutorService startJmxMetricReporter(
            @Nonnull final MBeanServer mBeanServer,
            @Nonnull final MqttPublisher<InfluxDbMeasurement> publisher,
            @Nonnull final String topicPrefix,
            @Nonnull final Duration interval,
            @Nonnull final List<JmxDesc> jmxDescs,
            @Nonnull final Map<String, String> tags) {
        return startJmxMetricReporter(
                mBeanServer,
                Collections.singletonList(publisher),
                topicPrefix,
                interval,
                jmxDescs,
                tags
        );
    }

    /**
     * Null entries in the list are skipped. Each publisher gets a full, separate pass over all
     * descriptions, so the MBean server is queried once per publisher.
     */
    public static void reportJmxMetrics(
            @Nonnull final MBeanServer mBeanServer,
            @Nonnull final List<? extends MqttPublisher<InfluxDbMeasurement>> publisherList,
            @Nonnull final String topicPrefix,
            @Nonnull final List<JmxDesc> jmxDescs,
            @Nonnull final Map<String, String> tags) {
        for (MqttPublisher<InfluxDbMeasurement> publisher : publisherList) {
            if (publisher != null) {
                reportJmxMetrics(mBeanServer, publisher, topicPrefix, jmxDescs, tags);
            }
        }
    }

    /**
     * A failure in one description is logged and the loop moves on to the next one.
     */
    public static void reportJmxMetrics(
            @Nonnull final MBeanServer mBeanServer,
            @Nonnull final MqttPublisher<InfluxDbMeasurement> publisher,
            @Nonnull final String topicPrefix,
            @Nonnull final List<JmxDesc> jmxDescs,
            @Nonnull final Map<String, String> tags) {
        for (JmxDesc jmxDesc : jmxDescs) {
            try {
                // The query string is used as a class name: only MBeans that are instances of that
                // class match.
                QueryExp qe = Query.isInstanceOf(new StringValueExp(jmxDesc.getQuery()));
                // The ObjectName may be a pattern, so one description can match several MBeans.
                // Each match is read and published separately.
                Set<ObjectName> objects = mBeanServer.queryNames(new ObjectName(jmxDesc.getObjectName()), qe);
                for (ObjectName objectName : objects) {
                    // Per the JMX API, attributes that cannot be read are left out of the returned
                    // list rather than failing the call, so the list may be shorter than
                    // requested.
                    AttributeList al = mBeanServer.getAttributes(objectName, jmxDesc.getAttributes());
                    List<Attribute> ale = al.asList();
                    for (int i = 0; i < ale.size(); i++) {
                        Attribute attribute = ale.get(i);
                        // A null attribute value becomes the empty string, which fails to parse
                        // below, so nothing is published for it.
                        String val = (attribute.getValue() != null) ? attribute.getValue().toString() : "";
                        try {
                            // The value is parsed as a double and then truncated to a long, so 3.7
                            // is published as 3 and -2.9 as -2.
                            Double dVal = Double.valueOf(val);
                            // Topic layout is prefix/description name/attribute name, for example
                            // "app/jmx/memory/HeapUsed". Tags are the shared tags plus a name tag
                            // holding the attribute name.
                            publisher.publish(
                                    topicPrefix
                                            + "/" + jmxDesc.getName()
                                            + "/" + attribute.getName(),
                                    InfluxDbMeasurement.single(dVal.longValue(), getTagsWithName(tags, attribute.getName()), null, MetricType.GAUGE)
                            );
                        } catch (NumberFormatException ne) {
                            // not a number, may be a string
                        }
                    }
                }
            } catch (MalformedObjectNameException | InstanceNotFoundException | ReflectionException e) {
                // Covers a malformed ObjectName pattern, an MBean that disappeared between query
                // and read, and reflection errors while reading. Other exceptions propagate.
                log.warn("Could not read JMX metrics '" + jmxDesc.getName() + "'", e);
            }
        }
    }

    /**
     * Copies the shared tags so the caller's map is never changed. The NAME tag overwrites any
     * existing entry with that key.
     */
    @Nonnull
    private static Map<String, String> getTagsWithName(@Nonnull final Map<String, String> tags, @Nonnull final String name) {
        final Map<String, String> retVal = new HashMap<>(tags);
        retVal.put(MetricTag.NAME.getTagValue(), name);
        return retVal;
    }
}
