/*
 * Runs MqttAsyncPublisher against real mosquitto brokers. It covers JSON payloads, retrying until
 * a late broker starts, and timed publishing that sends only the newest message per topic without
 * losing topics. It also covers shortening and randomizing the client id, and close. Each broker
 * and publisher passed to open() is closed after the test in reverse order of opening.
 */
package de.bravito.support.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravito.support.metrics.MetricType;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MqttAsyncPublisherTest {

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final List<AutoCloseable> resources = new ArrayList<>();
    private MosquittoBroker broker;

    @BeforeEach
    void startBroker() throws Exception {
        broker = open(new MosquittoBroker(MosquittoBroker.freePort()));
    }

    @AfterEach
    void stop() throws Exception {
        // Reverse order closes publishers before the broker opened first in startBroker.
        for (int i = resources.size() - 1; i >= 0; i--) {
            resources.get(i).close();
        }
    }

    private <C extends AutoCloseable> C open(final C resource) {
        resources.add(resource);
        return resource;
    }

    private MqttAsyncPublisher.Builder<String> textPublisher(final int port, final String clientId) {
        return new MqttAsyncPublisher.Builder<String>(new URI[]{URI.create("tcp://127.0.0.1:" + port)},
                text -> text.getBytes(StandardCharsets.UTF_8), clientId, false);
    }

    @Test
    void publishesMeasurementAsJson() throws Exception {
        broker.subscribe("shop/orders", received);
        final MqttAsyncPublisher<InfluxDbMeasurement> publisher = open(new MqttAsyncPublisher.Builder<>(
                new URI[]{URI.create(broker.uri())}, new MqttJsonMetricsMessageBuilder(), "shop", true)
                .userName("metrics").password("secret".toCharArray()).build());

        // The expected JSON has fields, tags and an ISO-8601 time, and no metric type.
        publisher.publish("shop/orders", InfluxDbMeasurement.single(3L, Map.of("cluster", "c1"), null,
                Instant.parse("2026-01-02T03:04:05Z"), MetricType.COUNTER));

        assertEquals("{\"fields\":{\"value\":3},\"tags\":{\"cluster\":\"c1\"},\"time\":\"2026-01-02T03:04:05Z\"}",
                received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void retriesUntilTheBrokerStartsThenDelivers() throws Exception {
        final int port = MosquittoBroker.freePort();
        // No broker runs on this port yet; back-off intervals of 50 to 200 ms keep retries
        // frequent, so the publisher connects soon after the broker starts.
        final MqttAsyncPublisher<String> publisher = textPublisher(port, "late")
                .initialBackOffInterval(50).maxBackOffInterval(200).build();
        Thread.sleep(500);
        final MosquittoBroker late = open(new MosquittoBroker(port));
        late.subscribe("late/topic", received);

        String message = null;
        // A message sent before the connection or the subscription exists does not reach the
        // queue, so it repeats, for at most 100 tries of 100 ms each.
        for (int i = 0; i < 100 && message == null; i++) {
            publisher.publish("late/topic", "hello");
            message = received.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("hello", message);
        // This publisher was not passed to open(), so it is closed here, before cleanup stops the
        // brokers.
        publisher.close();
    }

    @Test
    void timedPublishingSendsOnlyTheLatestMessagePerTopic() throws Exception {
        broker.subscribe("timed/#", received);
        final MqttAsyncPublisher<String> publisher = open(textPublisher(broker.port, "timed")
                .timedPublishingInterval(1000L).build());

        publisher.publish("timed/a", "first");
        publisher.publish("timed/a", "second");
        publisher.publish("timed/a", "latest");

        // Only "latest" is expected; the following 1.5-second wait, longer than one interval,
        // checks that the two earlier messages are never sent.
        assertEquals("latest", received.poll(10, TimeUnit.SECONDS));
        assertNull(received.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    void timedPublishingLosesNoTopicPublishedDuringATick() throws Exception {
        broker.subscribe("burst/#", received);
        // A 1 ms interval makes ticks run while the threads publish, testing the hand-over between
        // publishing and sending.
        final MqttAsyncPublisher<String> publisher = open(textPublisher(broker.port, "burst")
                .timedPublishingInterval(1L).build());
        Thread.sleep(500);

        final Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final int first = t;
            threads[t] = new Thread(() -> {
                // Thread t publishes topics t, t+4, t+8 and so on, so the four threads cover 0 to
                // 19,999 once each, one message per topic.
                for (int i = first; i < 20_000; i += threads.length) {
                    publisher.publish("burst/" + i, "m" + i);
                }
            });
            threads[t].start();
        }
        for (final Thread thread : threads) {
            thread.join();
        }

        final Set<String> messages = new HashSet<>();
        String message;
        // Stops once 20,000 distinct messages have arrived, or after 5 seconds with none.
        while (messages.size() < 20_000 && (message = received.poll(5, TimeUnit.SECONDS)) != null) {
            messages.add(message);
        }
        assertEquals(20_000, messages.size());
    }

    /**
     * Builds the publisher and returns the client id that Paho opened its persistence with.
     */
    private static String clientIdOf(final MqttAsyncPublisher.Builder<String> builder) {
        final AtomicReference<String> clientId = new AtomicReference<>();
        builder.persistence(new MemoryPersistence() {
            @Override
            public void open(final String id, final String serverURI) throws MqttPersistenceException {
                // compareAndSet keeps only the first id opened, should open be called again.
                clientId.compareAndSet(null, id);
                super.open(id, serverURI);
            }
        }).build();
        return clientId.get();
    }

    @Test
    void clientIdIsCutToTheMaximumAndRandomizedWhenEmpty() {
        // The id "abcdefghijkl" with a maximum of 10 is cut to its first ten characters.
        assertEquals("abcdefghij", clientIdOf(textPublisher(broker.port, "abcdefghijkl").clientIdMaxLength(10)));
        // With the flag set, "app" stays as the prefix and is filled with random characters up to
        // the maximum of 23.
        final String randomized = clientIdOf(new MqttAsyncPublisher.Builder<String>(new URI[]{URI.create(broker.uri())},
                text -> text.getBytes(StandardCharsets.UTF_8), "app", true).clientIdMaxLength(23));
        assertEquals(23, randomized.length());
        assertTrue(randomized.startsWith("app"));
        // An empty id is replaced by a 32-character generated one, even with the flag off.
        assertEquals(32, clientIdOf(textPublisher(broker.port, "")).length());
    }

    @Test
    void closeDisconnectsAndReleasesTheClient() throws Exception {
        broker.subscribe("closing", received);
        final AtomicBoolean released = new AtomicBoolean();
        // Overriding close records that the publisher releases its persistence on close.
        final MemoryPersistence persistence = new MemoryPersistence() {
            @Override
            public void close() {
                released.set(true);
            }
        };
        final MqttAsyncPublisher<String> publisher = textPublisher(broker.port, "closing").persistence(persistence).build();
        publisher.publish("closing", "before");
        assertNotNull(received.poll(10, TimeUnit.SECONDS));

        publisher.close();

        // After close, publish is expected not to throw, and nothing may arrive within 500 ms.
        publisher.publish("closing", "after");
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(released.get());
    }
}
