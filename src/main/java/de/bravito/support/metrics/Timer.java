package de.bravito.support.metrics;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A timer allows to report measurements of a single stop watch. These measurements can be used by various
 * reporters to be evaluated. After creating this timer, the {@link #time()} method should be used to obtain
 * a context.
 *
 * Use of try-with-resources:
 *
 <pre>
 {@code
 final Timer timer = ...
 try (final Timer.Context ignored = timer.time()) {
     doSomething();
 }
 }
 </pre>
 *
 */
public final class Timer implements Metric {

    /**
     * Timer.Context instances report through this registry when they stop.
     */
    @Nonnull
    private final MetricRegistry registry;
    @Nonnull
    private final String path;
    @Nullable
    private final Map<String, String> staticAttributes;
    @Nullable
    private final Consumer<String> logConsumer;

    /**
     * Measures one interval from its construction until stop or close. Each stop publishes a
     * measurement, so stopping twice publishes twice.
     */
    public static final class Context implements AutoCloseable {

        @Nonnull
        final Timer timer;
        @Nonnull
        final Instant start;
        @Nullable
        private final Map<String, String> staticAttributes;

        Context(@Nonnull final Timer timer) {
            this(timer, null);
        }

        /**
         * The attributes are added to every measurement that this context publishes.
         */
        Context(@Nonnull final Timer timer, @Nullable final Map<String, String> staticAttributes) {
            this.timer = timer;
            this.start = Instant.now();
            this.staticAttributes = staticAttributes;
        }

        /**
         * Does the same as {@link #stop()} in order to enable use in try-with blocks
         */
        @Override
        public void close() {
            stop();
        }

        /**
         * Stops recording the elapsed time, updates the timer and returns the elapsed time in nanoseconds.
         */
        public long stop() {
            return stop(null, null, null);
        }

        /**
         * Stops recording the elapsed time, updates the timer and returns the elapsed time in nanoseconds.
         * @see Timer#update(Duration, Instant)
         */
        public long stop(@Nullable final Instant timestamp) {
            return stop(null, null, timestamp);
        }

        /**
         * Stops recording the elapsed time, updates the timer and returns the elapsed time in nanoseconds.
         * @see Timer#update(Duration, Map)
         */
        public long stop(@Nullable final Map<String, String> eventAttributes) {
            return stop(null, eventAttributes, null);
        }

        /**
         * Stops recording the elapsed time, updates the timer and returns the elapsed time in nanoseconds.
         * @see Timer#update(Duration, Map, Instant)
         */
        public long stop(@Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
            return stop(null, eventAttributes, timestamp);
        }

        /**
         * Stops recording the elapsed time, updates the timer and returns the elapsed time in nanoseconds.
         * @see Timer#update(String, Duration, Map, Instant)
         */
        public long stop(@Nullable final String logInfo, @Nullable final Map<String, String> eventAttributes,
                         @Nullable final Instant timestamp) {
            // The end is taken before publishing, so publish time does not count toward the
            // duration.
            final Instant end = Instant.now();
            final Duration duration = Duration.between(this.start, end);
            this.timer.update(logInfo, duration, AttributesMerger.merge(staticAttributes, eventAttributes), timestamp);
            return duration.toNanos();
        }
    }

    Timer(@Nonnull final MetricRegistry registry, @Nonnull final String path,
          @Nullable final Map<String, String> staticAttributes, @Nullable final Consumer<String> logConsumer) {
        this.registry = registry;
        this.path = path;
        this.staticAttributes = staticAttributes;
        this.logConsumer = logConsumer;
        // A failing log consumer must not stop the timer from being created, so the error only
        // goes to stderr.
        if (this.logConsumer != null) {
            // This method should never throw an exception
            try {
                this.logConsumer.accept(String.format("Stats created timer: %s", path));
            } catch (Exception ex) {
                System.err.println("Error while writing log-message for " + path + ": " + ex);
            }
        }
    }


    /**
     * Adds a recorded duration.
     *
     * @param duration the length of the duration
     */
    public void update(@Nonnull final Duration duration) {
        update(null, duration, null, null);
    }

    /**
     * Adds a recorded duration.
     *
     * @param duration the length of the duration
     * @param timestamp the timestamp for the measurement. If this parameter is set to null,
     *                  then the measurement will be assigned a local timestamp.
     */
    public void update(@Nonnull final Duration duration, @Nullable final Instant timestamp) {
        update(null, duration, null, timestamp);
    }

    /**
     * Adds a recorded duration.
     *
     * @param duration the length of the duration
     * @param eventAttributes a map with additional attributes which will be assigned to the measurement
     */
    public void update(@Nonnull final Duration duration, @Nullable final Map<String, String> eventAttributes) {
        update(null, duration, eventAttributes, null);
    }

    /**
     * Adds a recorded duration.
     *
     * @param duration the length of the duration
     * @param eventAttributes a map with additional attributes which will be assigned to the measurement
     * @param timestamp the timestamp for the measurement. If this parameter is set to null,
     *                  then the measurement will be assigned a local timestamp.
     */
    public void update(@Nonnull final Duration duration, @Nullable final Map<String, String> eventAttributes,
                       @Nullable final Instant timestamp) {
        update(null, duration, eventAttributes, timestamp);
    }

    /**
     * Adds a recorded duration.
     *
     * @param logInfo an additional info which will be prepended to the log message
     * @param duration the length of the duration
     * @param eventAttributes a map with additional attributes which will be assigned to the measurement
     * @param timestamp the timestamp for the measurement. If this parameter is set to null,
     *                  then the measurement will be assigned a local timestamp.
     */
    public void update(@Nullable final String logInfo, @Nonnull final Duration duration,
                       @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        // The measurement value is the duration in nanoseconds, tagged with both static and
        // per-event attributes.
        registry.publishSingle(this.path, duration.toNanos(), this.staticAttributes, eventAttributes, timestamp,
                this.getType());
        // The measurement is already published before logging, so a failing consumer cannot lose
        // it.
        if (logConsumer != null) {
            // This method should never throw an exception
            try {
                // A null logInfo becomes an empty prefix, for example "/db/query Took
                // 0:00:01.250".
                this.logConsumer.accept(String.format("%s%s Took %s", Optional.ofNullable(logInfo).orElse(""),
                        this.path, durationToString(duration)));
            } catch (Exception ex) {
                System.err.println("Error while writing log-message for " + path + ": " + ex);
            }
        }
    }

    /**
     * Adds a recorded duration measured by the returned {@link Context}.
     * <p>
     * <b>Example:</b>
     * <pre> {@code 
     * // Measure a GUI action
     * private final Timer guiTimer = ...
     * Button b = new Button("Process music");
     * b.addActionListener(event -> {
     *     try (Context ignored = guiTimer.time()) {
     *         music.process();
     *     }
     * });
     * }</pre>
     * @return the newly started context. Never null.
     */
    @Nonnull
    public Context time() {
        return new Context(this);
    }

    /**
     * Adds a recorded duration measured by the returned {@link Context}.
     * <p>
     * <b>Example:</b>
     * <pre> {@code 
     * // Measure a GUI action
     * private final Timer guiTimer = ...
     * Button b = new Button("Process music");
     * b.addActionListener(event -> {
     *     try (Context ignored = guiTimer.time()) {
     *         music.process();
     *     }
     * });
     * }</pre>
     * @param staticAttributes attributes handed to the context
     * @return the newly started context. Never null.
     */
    @Nonnull
    public Context time(@Nullable final Map<String, String> staticAttributes) {
        return new Context(this, staticAttributes);
    }

    @Nonnull
    public String getPath() {
        return this.path;
    }

    @Nonnull
    @Override
    public MetricType getType() {
        return MetricType.TIMER;
    }


    @Nonnull
    private static String durationToString(@Nonnull final Duration duration) {
        // Formats as h:mm:ss.mmm. Hours are not wrapped, so 90000 s prints as 25:00:00.000.
        return String.format("%d:%02d:%02d.%03d", duration.toHours(), duration.toMinutes() % 60,
                duration.toMillis() / 1000 % 60, duration.toMillis() % 1000);
    }
}
