import de.bravito.support.jmx.JmxDesc;
import de.bravito.support.metrics.Counter;
import de.bravito.support.metrics.MetricPath;
import de.bravito.support.metrics.MetricRegistry;
import de.bravito.support.metrics.MetricRegistryFactory;
import de.bravito.support.metrics.Timer;

import java.util.List;
import java.util.Map;

/**
 * Example caller: builds a registry from the de.bravito.support.metrics.* system properties, publishes a counter,
 * a write gauge, a timer and a multi gauge, and keeps running for the given number of seconds (default 30).
 */
public final class MetricsExample {

    public static void main(final String[] args) throws InterruptedException {
        // Defaults to 30 seconds; a non-numeric first argument throws NumberFormatException before
        // anything is built.
        final long seconds = args.length > 0 ? Long.parseLong(args[0]) : 30;
        final Map<String, String> globalTags = Map.of("cluster", "demo");
        final List<JmxDesc> beans = List.of(new JmxDesc("threads", "java.lang.management.ThreadMXBean",
                "java.lang:type=Threading", new String[]{"ThreadCount", "DaemonThreadCount"}));
        final MetricRegistry registry = MetricRegistryFactory.buildFromSystemProperties(beans, globalTags);

        final MetricPath shop = MetricPath.of(registry, globalTags, "example", "shop");
        // The log consumer gets a line of the path and the new value on every change, here 1, 4,
        // then 3.
        final Counter orders = shop.append("orders").counter(System.out::println);
        orders.inc();
        orders.inc(3);
        orders.dec();
        shop.append("open-carts").wGauge(System.out::println).report(7);

        final Timer checkout = MetricPath.of(registry, globalTags, "example", "checkout", "duration").timer(System.out::println);
        // Closing the context publishes the elapsed time, so the sleep shows up as at least 120
        // ms.
        try (Timer.Context ignored = checkout.time()) {
            Thread.sleep(120);
        }

        // All entries of the sampled map go out as one measurement with two fields.
        registry.rwMultiGauge("example/stock", globalTags, () -> Map.of("apples", 12, "pears", 5), System.out::println)
                .report();

        System.out.println("Waiting " + seconds + " s: scrape /metrics or watch mosquitto_sub -t '#' -v");
        Thread.sleep(seconds * 1000);
        // the system and JMX reporters run on non-daemon threads
        System.exit(0);
    }
}
