/*
 * A hierarchical metric name built from sanitized elements, plus a tag map, bound to a
 * MetricRegistry that creates metrics from it. append derives new paths, and the factory methods
 * register a timer, counter or WGauge under the joined path name with an added NAME tag. Instances
 * are not modified after construction, and every append returns a new object.
 */
package de.bravito.support.metrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MetricPath implements Cloneable {

    /**
     * Parentheses and slashes are stripped from every element, so a slash inside an element cannot
     * create an extra path level.
     */
    @Nonnull
    private static final Pattern METRICS_SPECIAL_CHARS = Pattern.compile("[()/]");

    @Nonnull
    public static final String SEPARATOR = "/";

    @Nonnull
    private final List<String> path;

    @Nonnull
    private final MetricRegistry registry;

    @Nonnull
    private final Map<String, String> tags;


    /**
     * Example: elements "http/in" and "get(x)" become "httpin" and "getx".
     */
    @Nonnull
    private static List<String> convertElements(@Nonnull final String... elements) {
        return Collections.unmodifiableList(
                Arrays.stream(elements)
                .map(MetricPath::convertElement)
                .collect(Collectors.toList()));
    }

    @Nonnull
    private static String convertElement(@Nonnull final CharSequence s) {
        return METRICS_SPECIAL_CHARS.matcher(s).replaceAll("");
    }

    @Nonnull
    public static MetricPath of(@Nonnull final MetricRegistry registry,
                                @Nonnull final Map<String, String> tags,
                                @Nonnull final String... elements) {
        // The given tag map is kept by reference, not copied, so later changes the caller makes to
        // it show up in this path.
        return new MetricPath(registry, tags, convertElements(elements));
    }

    private MetricPath(@Nonnull final MetricRegistry registry,
                       @Nonnull final Map<String, String> tags,
                       @Nonnull final List<String> path) {
        this.registry = registry;
        // The path list is wrapped unmodifiable, and append always copies it before extending.
        this.path = Collections.unmodifiableList(path);
        this.tags = tags;
    }

    /**
     * Tags are merged into a new map, with the given tags overriding existing keys. Path {a=1}
     * appended with {a=2, b=3} and element "x" gets {a=2, b=3} and path ".../x".
     */
    @Nonnull
    public MetricPath append(@Nonnull final Map<String, String> tags, @Nonnull final String... elements) {
        final Map<String, String> allTags = new HashMap<>(this.tags);
        allTags.putAll(tags);
        final List<String> newPath = new ArrayList<>(path);
        newPath.addAll(convertElements(elements));
        return new MetricPath(registry, allTags, newPath);
    }

    /**
     * Passing this path's own tags merges them with themselves, so the new path carries a copy of
     * the same tags.
     */
    @Nonnull
    public MetricPath append(@Nonnull final String... elements) {
        return append(tags, elements);
    }

    @Nonnull
    @Override
    public String toString() {
        return name();
    }

    /**
     * Elements are joined with "/", so ["svc", "db", "query"] gives "svc/db/query". An empty path
     * gives the empty string.
     */
    public String name() {
        return path.stream().collect(Collectors.joining(SEPARATOR));
    }

    @Nonnull
    public Timer timer(@Nonnull final String name) {
        return timer(name, null);
    }

    @Nonnull
    public Counter counter(@Nonnull final String name, final int initialValue) {
        return counter(name, initialValue, null);
    }

    /**
     * The no-name factories use the last path element as the NAME tag. On a path with no elements,
     * path.get(-1) throws IndexOutOfBoundsException.
     */
    @Nonnull
    public Timer timer() {
        return timer(path.get(path.size() - 1), null);
    }

    @Nonnull
    public Counter counter() {
        return counter(path.get(path.size() - 1), 0, null);
    }

    @Nonnull
    public WGauge wGauge() {
        return wGauge(path.get(path.size() - 1), null);
    }

    @Nonnull
    public WGauge wGauge(@Nonnull final String name) {
        return wGauge(name, null);
    }

    /**
     * The registry receives the full joined path as the metric name, while the given name goes
     * only into the NAME tag of a per-call copy of the tags.
     */
    @Nonnull
    public Timer timer(@Nonnull final String name, @Nullable final Consumer<String> logConsumer) {
        final Map<String, String> allTags = new HashMap<>(tags);
        allTags.put(MetricTag.NAME.getTagValue(), name);
        return registry.timer(name(), allTags, logConsumer);
    }

    /**
     * The int initial value is widened to long for the registry call.
     */
    @Nonnull
    public Counter counter(@Nonnull final String name, final int initialValue, @Nullable final Consumer<String> logConsumer) {
        final Map<String, String> allTags = new HashMap<>(tags);
        allTags.put(MetricTag.NAME.getTagValue(), name);
        return registry.counter(name(), allTags, initialValue, logConsumer);
    }

    @Nonnull
    public Timer timer(@Nullable final Consumer<String> logConsumer) {
        return timer(path.get(path.size() - 1), logConsumer);
    }

    @Nonnull
    public Counter counter(@Nullable final Consumer<String> logConsumer) {
        return counter(path.get(path.size() - 1), 0, logConsumer);
    }

    @Nonnull
    public WGauge wGauge(@Nullable final Consumer<String> logConsumer) {
        return wGauge(path.get(path.size() - 1), logConsumer);
    }

    @Nonnull
    public WGauge wGauge(@Nonnull final String name, @Nullable final Consumer<String> logConsumer) {
        final Map<String, String> allTags = new HashMap<>(tags);
        allTags.put(MetricTag.NAME.getTagValue(), name);
        return registry.wGauge(name(), allTags, logConsumer);
    }

    /**
     * Shares the same registry, tag map and unmodifiable path list as this instance, with no deep
     * copy.
     */
    @Override
    public MetricPath clone() {
        return new MetricPath(registry, tags, path);
    }
}
