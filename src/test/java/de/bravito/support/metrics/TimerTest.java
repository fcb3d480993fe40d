/*
 * Tests a timer made by MetricRegistryImpl. update publishes the duration in nanoseconds as a
 * TIMER measurement and logs it as hours, minutes, seconds and milliseconds. A Context publishes
 * the elapsed time on close or on stop, with its tags merged.
 */
package de.bravito.support.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TimerTest {

    private final CollectingPublisher publisher = new CollectingPublisher();
    private final List<String> log = new ArrayList<>();
    private final Timer timer = new MetricRegistryImpl(publisher, MetricRegistry.MetricUniqueness.MULTI_PER_TYPE)
            .timer("web/checkout", Map.of("product", "shop"), log::add);

    @Test
    void updatePublishesNanosecondsAndLogsDuration() {
        timer.update(Duration.ofMillis(1250));

        assertEquals(MetricType.TIMER, publisher.last().getType());
        // 1,250 ms is 1,250,000,000 ns, and the log renders it as 0:00:01.250.
        assertEquals(1_250_000_000L, publisher.last().getFields().get("value"));
        assertEquals("web/checkout Took 0:00:01.250", log.get(log.size() - 1));
    }

    @Test
    void contextPublishesElapsedTimeWithContextAndEventAttributes() throws InterruptedException {
        try (Timer.Context ignored = timer.time(Map.of("endpoint", "/pay", "method", "GET"))) {
            Thread.sleep(15);
        }
        // Sleeping 15 ms gives only a lower bound, since the thread may wake later.
        assertTrue((Long) publisher.last().getFields().get("value") >= 15_000_000L);
        assertEquals(Map.of("product", "shop", "endpoint", "/pay", "method", "GET"), publisher.last().getTags());

        // Tags merge in order: timer, then time() attributes, then stop() attributes. So method
        // GET becomes POST and status is added.
        timer.time(Map.of("endpoint", "/pay", "method", "GET")).stop(Map.of("method", "POST", "status", "200"));
        assertEquals(Map.of("product", "shop", "endpoint", "/pay", "method", "POST", "status", "200"),
                publisher.last().getTags());
    }
}
