/*
 * Sends an object of type T to the given MQTT topic.
 */
package de.bravito.support.mqtt;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface MqttPublisher<T> {
	void publish(@Nonnull final String topic, @Nonnull final T message);
}
