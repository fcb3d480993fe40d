/*
 * Starts a mosquitto process on a given loopback port and waits until it accepts connections. It
 * hands out Paho subscriber clients that put received payloads into queues. close() disconnects
 * those clients and then stops the process, so tests open the broker in try-with-resources or
 * register it for cleanup.
 */
package de.bravito.support.mqtt;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Test helper: a real mosquitto process on a loopback port, started by the test and stopped on close.
 */
public final class MosquittoBroker implements AutoCloseable {

    public final int port;

    private final Process process;

    private final List<MqttClient> subscribers = new ArrayList<>();

    public MosquittoBroker(final int port) throws IOException, InterruptedException {
        this.port = port;
        // Uses the binary under /usr/sbin when it is executable, otherwise the one found on the
        // PATH.
        final String command = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        // Output is merged and discarded, so an unread pipe cannot fill up and block the process.
        this.process = new ProcessBuilder(command, "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            // A successful TCP connect shows the broker is listening; the probe socket is closed
            // at once.
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                // Gives up after 10 seconds, or as soon as the process has exited. It destroys the
                // process first so none is left running.
                if (System.nanoTime() > deadline || !process.isAlive()) {
                    process.destroy();
                    throw new IOException("mosquitto did not start on port " + port, e);
                }
                Thread.sleep(50);
            }
        }
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the system choose a free loopback port, which is then released for
        // the caller to use.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Nonnull
    public String uri() {
        return "tcp://127.0.0.1:" + port;
    }

    /**
     * Connects a Paho client to this broker that puts the payload of every message on the topic into the queue;
     * close() disconnects it.
     */
    public void subscribe(@Nonnull final String topic, @Nonnull final BlockingQueue<String> received) throws MqttException {
        final MqttClient client = new MqttClient(uri(), MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        // The payload bytes are decoded with the platform default charset.
        client.subscribe(topic, (t, message) -> received.add(new String(message.getPayload())));
        subscribers.add(client);
    }

    @Override
    public void close() throws InterruptedException, MqttException {
        for (final MqttClient client : subscribers) {
            // Subscribers disconnect before the process is destroyed; waitFor limits the wait for
            // it to exit to 10 seconds.
            client.disconnect();
            client.close();
        }
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
