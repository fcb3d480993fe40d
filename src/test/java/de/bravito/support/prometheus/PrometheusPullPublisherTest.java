/*
 * Checks the Prometheus pull publisher end to end: each test takes a free port, builds a publisher
 * serving it, publishes measurements under slash-separated topics, then scrapes the text output
 * and looks for exact sample lines. Closing the publisher in try-with-resources also stops its
 * endpoint.
 */
package de.bravito.support.prometheus;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravito.support.metrics.MetricType;
import de.bravito.support.mqtt.InfluxDbMeasurement;
import de.bravito.support.mqtt.MosquittoBroker;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PrometheusPullPublisherTest {

    // simpleclient's default registry is shared by the whole JVM, so every test uses names of its own

    @Test
    void servesGaugesMultiGaugeFieldsAndTimerHistograms() throws Exception {
        final int port = MosquittoBroker.freePort();
        final String metrics;
        try (PrometheusPullPublisher publisher = new PrometheusPullPublisher.Builder(port).build()) {
            publisher.publish("shop/c1/orders", InfluxDbMeasurement.single(5, Map.of("cluster", "c1"), null, MetricType.GAUGE));
            publisher.publish("shop/load", InfluxDbMeasurement.single(0.75, MetricType.GAUGE));
            publisher.publish("shop/stock", InfluxDbMeasurement.multi(Map.of("apples", 12, "pears", 5), MetricType.MULTIGAUGE));
            // Timer values are in nanoseconds, so 1_500_000_000 and 500_000_000 count as 1.5 and
            // 0.5 seconds, giving a count of 2.0 and a sum of 2.0.
            publisher.publish("shop/checkout", InfluxDbMeasurement.single(1_500_000_000L, MetricType.TIMER));
            publisher.publish("shop/checkout", InfluxDbMeasurement.single(500_000_000L, MetricType.TIMER));
            metrics = Scrape.metrics(port);
        }

        // With thinning on, "shop/c1/orders" is expected as shop_orders with the middle segment
        // dropped, while c1 stays as the cluster label.
        assertTrue(metrics.contains("\nshop_orders{cluster=\"c1\",} 5.0\n"), metrics);
        assertTrue(metrics.contains("\nshop_load 0.75\n"), metrics);
        assertTrue(metrics.contains("\nshop_stock_apples 12.0\n"), metrics);
        assertTrue(metrics.contains("\nshop_stock_pears 5.0\n"), metrics);
        assertTrue(metrics.contains("\nshop_checkout_count 2.0\n"), metrics);
        assertTrue(metrics.contains("\nshop_checkout_sum 2.0\n"), metrics);
        // Only the 0.5 s sample fits the le="1.0" bucket, so its cumulative count is 1.0.
        assertTrue(metrics.contains("\nshop_checkout_bucket{le=\"1.0\",} 1.0"), metrics);
        // Scraping after close must fail, which shows that closing the publisher shuts its HTTP
        // server.
        assertThrows(IOException.class, () -> Scrape.metrics(port));
    }

    @Test
    void keepsTheFullTopicWhenNotThinningOut() throws Exception {
        final int port = MosquittoBroker.freePort();
        try (PrometheusPullPublisher publisher = new PrometheusPullPublisher.Builder(port).thinOutMetricName(false).build()) {
            publisher.publish("full/c1/orders", InfluxDbMeasurement.single(7, Map.of("cluster", "c1"), null, MetricType.GAUGE));

            final String metrics = Scrape.metrics(port);
            // With thinning off every topic segment stays, and the slashes become underscores.
            assertTrue(metrics.contains("\nfull_c1_orders{cluster=\"c1\",} 7.0\n"), metrics);
        }
    }
}
