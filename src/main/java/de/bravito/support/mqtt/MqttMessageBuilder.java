/*
 * Converts an object of type T into the bytes of an MQTT message payload.
 */
package de.bravito.support.mqtt;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface MqttMessageBuilder<T> {
	@Nonnull
	byte[] toPayload(
			@Nonnull final T object);
}
