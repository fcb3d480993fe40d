/*
 * Publishes objects of type T to an MQTT broker through a Paho async client. publish turns each
 * object into bytes with the message builder and wraps them in a message with the configured QoS.
 * The message is then sent at once or, with a non-zero timed interval, stored as the newest
 * message for its topic in a map that a scheduler thread flushes. The nested Builder collects
 * options and fills defaults. The private constructor then sets up the client id, connect options
 * and disconnected buffer, and connects on a background thread with retries. close stops the
 * scheduler, then disconnects and closes the client.
 */
package de.bravito.support.mqtt;

import de.bravito.support.mqtt.retry.SpringRetryTemplateFactory;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.support.RetryTemplate;

public final class MqttAsyncPublisher<T> implements MqttPublisher<T>, AutoCloseable{

	private static final Logger log = LoggerFactory.getLogger(MqttAsyncPublisher.class);
	@Nonnull
	private final MqttMessageBuilder<T> messageBuilder;
	private final int qos;
	private final boolean propagatePublishingExceptions;
	@Nonnull
	private final MqttAsyncClient client;
	/**
	 * Milliseconds between flushes of the map; zero means each publish is sent at once on the
	 * caller's thread.
	 */
	private final long timedPublishingInterval;
	/**
	 * Holds the latest message per topic and exists only in timed mode. Every read and write is
	 * made while holding this map's monitor.
	 */
	@Nullable
	private final Map<String, MqttMessage> timedPublishingMap;
	@Nullable
	private final ScheduledExecutorService timedPublishingScheduler;

	/**
	 * Takes the broker URIs, message builder, client id and random-id flag up front. Every other
	 * option may stay unset, and a null value picks its default in build.
	 */
	public static final class Builder<T> {
		@Nonnull
		private final URI[] brokerUris;
		@Nonnull
		private final MqttMessageBuilder<T> messageBuilder;
		@Nullable
		private final String clientId;
		@Nonnull
		private final Boolean useRandomClientId ;
		@Nullable
		private Integer clientIdMaxLength;
		@Nullable
		private Integer qos;
		@Nullable
		private Integer initialBackOffInterval;
		@Nullable
		private Integer maxBackOffInterval;
		@Nullable
		private MqttClientPersistence persistence;
		@Nullable
		private String userName;
		@Nullable
		private char[] password;
		@Nullable
		private Integer disconnectBufferSize;
		@Nullable
		private Boolean propagatePublishingExceptions;
		@Nullable
		private Long timedPublishingInterval;
		@Nullable
		private Function<String,String> clientIdRandomizer;

		public Builder(@Nonnull final URI[] brokerUris, @Nonnull final MqttMessageBuilder<T> messageBuilder, @Nullable final String clientId, @Nonnull final Boolean useRandomClientId) {
			this.brokerUris = brokerUris;
			this.messageBuilder = messageBuilder;
			this.clientId = clientId;
			// useRandomClientId is unboxed when the client id is calculated, so a null flag fails
			// once build runs.
			this.useRandomClientId = useRandomClientId;
		}

		/**
		 * Caps the effective client id; longer ids are cut to this many characters, and leaving it
		 * unset applies no cap.
		 */
		@Nonnull
		public Builder<T> clientIdMaxLength(@Nonnull final Integer clientIdMaxLength) {
			this.clientIdMaxLength = clientIdMaxLength;
			return this;
		}

		@Nonnull
		public Builder<T> userName(@Nullable final String userName) {
			this.userName = userName;
			return this;
		}

		@Nonnull
		public Builder<T> propapatePublishingExceptions( @Nullable final Boolean propagatePublishingExceptions) {
			this.propagatePublishingExceptions = propagatePublishingExceptions;
			return this;
		}

		@Nonnull
		public Builder<T> password(@Nullable final char[] password) {
			this.password = password;
			return this;
		}

		@Nonnull
		public Builder<T> persistence(@Nullable final MqttClientPersistence persistence) {
			this.persistence = persistence;
			return this;
		}

		@Nonnull
		public Builder<T> qos(@Nullable final Integer qos) {
			this.qos = qos;
			return this;
		}

		@Nonnull
		public Builder<T> initialBackOffInterval(@Nullable final Integer initialBackOffInterval) {
			this.initialBackOffInterval = initialBackOffInterval;
			return this;
		}

		@Nonnull
		public Builder<T> maxBackOffInterval(@Nullable final Integer maxBackOffInterval) {
			this.maxBackOffInterval = maxBackOffInterval;
			return this;
		}

		@Nonnull
		public Builder<T> disconnectBufferSize(@Nullable final Integer disconnectBufferSize) {
			this.disconnectBufferSize = disconnectBufferSize;
			return this;
		}

		/**
		 * Milliseconds; zero or unset sends each message at once, any positive value batches per
		 * topic.
		 */
		@Nonnull
		public Builder<T> timedPublishingInterval(@Nullable final Long timedPublishingInterval) {
			this.timedPublishingInterval = timedPublishingInterval;
			return this;
		}

		/**
		 * Turns the given client id into a random one; the default appends a UUID without dashes.
		 */
		@Nonnull
		public Builder<T> clientIdRandomizer(@Nonnull final Function<String,String> clientIdRandomizer) {
			this.clientIdRandomizer = clientIdRandomizer;
			return this;
		}

		@Nonnull
		public MqttAsyncPublisher<T> build() {
			// Defaults are an empty client id, no length cap, in-memory persistence, the UUID
			// randomizer, a buffer of 32768 messages and QoS 0. Backoff runs from 100 ms up to
			// 300000 ms, publish exceptions are only logged, and timed publishing is off.
			return new MqttAsyncPublisher<>(
					this.userName,
					this.password,
					this.brokerUris,
					Optional.ofNullable(this.clientId).orElse(""),
					this.useRandomClientId,
					Optional.ofNullable(this.clientIdMaxLength).orElse(Integer.MAX_VALUE),
					Optional.ofNullable(this.persistence).orElse(new MemoryPersistence()),
					this.messageBuilder,
					Optional.ofNullable(this.clientIdRandomizer).orElse(MqttAsyncPublisher::uuidClientIdRandomizer),
					Optional.ofNullable(this.disconnectBufferSize).orElse(32768),
					Optional.ofNullable(this.qos).orElse(0),
					Optional.ofNullable(this.initialBackOffInterval).orElse(100),
					Optional.ofNullable(this.maxBackOffInterval).orElse(300000),
					Optional.ofNullable(this.propagatePublishingExceptions).orElse(false),
					Optional.ofNullable(this.timedPublishingInterval).orElse(0L)
			);
		}
	}

	private MqttAsyncPublisher(
			@Nullable final String userName,
			@Nullable final char[] password,
			@Nonnull final URI[] brokerUris,
			@Nonnull final String clientId,
			@Nonnull final Boolean useRandomClientId,
			@Nonnull final Integer clientIdMaxLength,
			@Nonnull final MqttClientPersistence persistence,
			@Nonnull final MqttMessageBuilder<T> messageBuilder,
			@Nonnull final Function<String,String> clientIdRandomizer,
			final int disconnectBufferSize,
			final int qos,
			final int initialBackOffInterval,
			final int maxBackOffInterval,
			final boolean propagatePublishingExceptions,
			final long timedPublishingInterval) {

		this.messageBuilder = messageBuilder;
		this.qos = qos;
		this.propagatePublishingExceptions = propagatePublishingExceptions;
		this.timedPublishingInterval = timedPublishingInterval;
		// Any non-zero interval switches publish() to the map so that only the latest message per
		// topic is kept. The caller threads and the scheduler thread use the map only while
		// holding its lock.
		if(timedPublishingInterval!=0) {
			timedPublishingMap = new HashMap<>();
			// A daemon thread, so the scheduler does not keep the JVM alive; close() shuts it down.
			timedPublishingScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				@Nonnull final Thread thread = Executors.defaultThreadFactory().newThread(r);
				thread.setDaemon(true);
				return thread;
			});
			// The first flush comes one interval after construction, then one interval after each
			// flush ends; with 1000 the map is flushed about once a second. A negative interval
			// makes this call throw.
			timedPublishingScheduler.scheduleWithFixedDelay(this::publishMap,timedPublishingInterval,timedPublishingInterval, TimeUnit.MILLISECONDS);
		} else {
			timedPublishingMap = null;
			timedPublishingScheduler = null;
		}
		@Nonnull final MqttConnectOptions options = new MqttConnectOptions();

		@Nonnull final String effectiveClientId = calculateEffectiveClientId(clientId, useRandomClientId, clientIdRandomizer, clientIdMaxLength);
		log.info("Using MQTT clientId '{}'", effectiveClientId);
		// A clean session is used only when no id was given and none was requested to be random; a
		// fixed id or a requested random id keeps session state.
		options.setCleanSession(clientId.isEmpty() && !useRandomClientId);
		options.setAutomaticReconnect(true);
		options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_DEFAULT);


		if(userName != null) {
			options.setUserName(userName);
		}
		if(password != null) {
			options.setPassword(password);
		}
		// With more than one URI the whole list is set on the options, and Paho uses that list on
		// connect; the client itself is still created with the first URI.
		if(brokerUris.length>1) {
			options.setServerURIs(Arrays.stream(brokerUris).map(URI::toString).toArray(String[]::new));
		}
		try {
			// Client construction errors are rethrown unchecked, and an empty URI array fails here
			// on the index.
			this.client = new MqttAsyncClient(brokerUris[0].toString(), effectiveClientId, persistence);
		} catch (MqttException e) {
			throw new RuntimeException(e);
		}

		// While disconnected, up to disconnectBufferSize messages are held for sending after
		// reconnect, and when full the oldest is dropped to make room.
		DisconnectedBufferOptions bufferOpts = new DisconnectedBufferOptions();
		bufferOpts.setBufferEnabled(true);
		bufferOpts.setBufferSize(disconnectBufferSize);
		bufferOpts.setDeleteOldestMessages(true);
		client.setBufferOpts(bufferOpts);

		Runnable r = () -> {
			try {
				// The template is built from the two backoff bounds in milliseconds and repeats
				// the callback whenever it throws.
				RetryTemplate retryTemplate = SpringRetryTemplateFactory.alwaysRetryWithExponentialBackOff(Duration.ofMillis(initialBackOffInterval), Duration.ofMillis(maxBackOffInterval));
				retryTemplate.execute(new RetryCallback<Void, Exception>() {
					@Override
					public Void doWithRetry(RetryContext context) throws Exception {
						// The count is zero on the first attempt, so only later attempts are
						// logged.
						if (context.getRetryCount() > 0) {
							log.info("Try connect to {} for the {} time.", Arrays.toString(brokerUris), context.getRetryCount());
						}
						// Blocks until the connect attempt ends, so a failed attempt throws inside
						// the callback and the template tries again.
						client.connect(options).waitForCompletion();
						return null;
					}
				});
			} catch (Exception e) {
				// Reached only if the template gives up; the exception ends the background thread,
				// not the constructor.
				throw new RuntimeException(e);
			}

		};
		// Running the connect loop off the caller's thread lets the constructor return before the
		// broker is reached. As a daemon, the thread does not hold the JVM open.
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		thread.start();

	}

	@Nonnull
	private String calculateEffectiveClientId(@Nonnull final String clientId, @Nonnull final Boolean useRandomClientId, @Nonnull final Function<String, String> clientIdRandomizer, @Nonnull final Integer clientIdMaxLength) {
		// A random id is made when requested and also when no id was given.
		if(useRandomClientId || clientId.isEmpty()) {
			@Nonnull final String randomizedClientId = clientIdRandomizer.apply(clientId);
			if(randomizedClientId.length()>clientIdMaxLength) {
				// The cut leaves clientIdMaxLength characters. For example, with a limit of 23,
				// a 40 character id becomes 23 characters.
				return randomizedClientId.substring(0,clientIdMaxLength);
			}
			return randomizedClientId;
		} else {
			// A fixed id longer than the cap is cut the same way, keeping its first
			// clientIdMaxLength characters.
			if(clientId.length()> clientIdMaxLength) {
				return clientId.substring(0, clientIdMaxLength);
			}
			return clientId;
		}
	}

	@Nonnull
	private static String uuidClientIdRandomizer(@Nonnull final String clientId) {
		// A UUID string is 36 characters with four dashes, so the suffix is 32 hex digits;
		// "sensor" becomes a 38 character id.
		String randomSuffix = UUID.randomUUID().toString().replaceAll("-","");
		return clientId.concat(randomSuffix);
	}

	@Override
	public void publish(@Nonnull final String topic, @Nonnull final T object) {

		if(timedPublishingInterval==0) {
			publishMessage(topic, constructMessage(messageBuilder.toPayload(object)));
		} else {
			synchronized (timedPublishingMap) {
				// put replaces any older message for the same topic, so between flushes only the
				// last one is sent. The payload is built now, so values such as a missing
				// timestamp are fixed at this call.
				timedPublishingMap.put(topic,constructMessage(messageBuilder.toPayload(object)));
			}
		}
	}

	private void publishMap() {

		try {
			synchronized (timedPublishingMap) {
				// Sending while holding the lock makes concurrent publish calls wait until both
				// the sends and the clear are done, so no message is added between them and then
				// dropped.
				timedPublishingMap.forEach(this::publishMessage);
				timedPublishingMap.clear();
			}
		}
		catch(Throwable t) {
			// Catching everything keeps the periodic task scheduled, since a scheduled task that
			// throws gets no further runs. If a send throws, clear is skipped and the map keeps
			// its entries for the next flush.
			log.trace(t.getMessage());
		}
	}

	private void publishMessage(@Nonnull final String topic, @Nonnull final MqttMessage message) {
		try {
			client.publish(topic, message);
		} catch (MqttException e) {
			// With propagation on, the failure reaches the publish caller in immediate mode, or
			// the catch in publishMap in timed mode.
			if(propagatePublishingExceptions) {
				throw new RuntimeException(e);
			} else {
				log.trace(e.getMessage());
			}
		}
	}

	@Nonnull
	private MqttMessage constructMessage(@Nonnull final byte[] payload) {
		@Nonnull final MqttMessage message = new MqttMessage(payload);
		// Every message, immediate or timed, carries the QoS chosen at build time, which defaults
		// to 0.
		message.setQos(qos);
		return message;
	}

	@Override
	public void close() throws MqttException {
		if(timedPublishingScheduler != null) {
			// shutdown stops further periodic flushes, and messages still waiting in the map are
			// not published by close.
			timedPublishingScheduler.shutdown();
		}
		// Waits for the disconnect to finish before close releases the client's resources; close
		// requires a disconnected client, so it also runs when the client was not connected.
		try {
			client.disconnect().waitForCompletion();
		} finally {
			client.close();
		}
	}
}
