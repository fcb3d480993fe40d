/*
 * Builds a MetricPath over a registry backed by CollectingPublisher. It checks how path elements
 * are stripped and joined, and which topic and tags each metric made from a path publishes with.
 */
package de.bravito.support.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MetricPathTest {

    private final CollectingPublisher publisher = new CollectingPublisher();
    private final MetricRegistryImpl registry = new MetricRegistryImpl(publisher, MetricRegistry.MetricUniqueness.MULTI_PER_TYPE);
    /**
     * The elements "a/b" and "c(d)" lose their slash and parentheses, which gives "ab/cd".
     */
    private final MetricPath path = MetricPath.of(registry, Map.of("product", "shop", "node", "a"), "a/b", "c(d)");

    @Test
    void elementsAreStrippedAndJoined() {
        assertEquals("ab/cd", path.name());
        assertEquals("ab/cd/e/f", path.append("e", "f").name());
    }

    @Test
    void metricsRegisterUnderTheJoinedPathWithTheNameTag() {
        // Tags given to append override the path's tags key by key: node a becomes b and customer
        // is added.
        final MetricPath appended = path.append(Map.of("node", "b", "customer", "x"), "e");
        appended.counter().inc();
        assertEquals("ab/cd/e", publisher.published.get(0).getKey());
        assertEquals(Map.of("product", "shop", "node", "b", "customer", "x", "valueName", "e"), publisher.last().getTags());

        // Creating the counter published its starting value and inc published again, so this timer
        // update is entry 2. The explicit name "took" becomes the valueName instead of the last
        // element "f".
        path.append("f").timer("took").update(Duration.ofMillis(1));
        assertEquals("ab/cd/f", publisher.published.get(2).getKey());
        assertEquals(Map.of("product", "shop", "node", "a", "valueName", "took"), publisher.last().getTags());

        // Without a name, the gauge takes the last path element "cd" as its valueName.
        path.wGauge().report(1);
        assertEquals("ab/cd", publisher.published.get(3).getKey());
        assertEquals(Map.of("product", "shop", "node", "a", "valueName", "cd"), publisher.last().getTags());
        // Counts one counter, one timer and one gauge registered by this test.
        assertEquals(3, registry.getCounters().size() + registry.getTimers().size() + registry.getGauges().size());
    }
}
