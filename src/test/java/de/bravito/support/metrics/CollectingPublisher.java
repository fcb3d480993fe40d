/*
 * Records each publish call as a topic and measurement pair, in call order, so tests can check
 * what the metrics code published.
 */
package de.bravito.support.metrics;

import de.bravito.support.mqtt.InfluxDbMeasurement;
import de.bravito.support.mqtt.MqttPublisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Test publisher that keeps every published topic and measurement in order.
 */
final class CollectingPublisher implements MqttPublisher<InfluxDbMeasurement> {

    /**
     * Synchronized because scheduled reporters add from their own threads; iterating still needs a
     * lock on the list, as MetricRegistryImplTest.values() takes.
     */
    final List<Map.Entry<String, InfluxDbMeasurement>> published = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void publish(@Nonnull final String topic, @Nonnull final InfluxDbMeasurement message) {
        published.add(Map.entry(topic, message));
    }

    @Nonnull
    InfluxDbMeasurement last() {
        // Throws IndexOutOfBoundsException when nothing has been published yet.
        return published.get(published.size() - 1).getValue();
    }
}
