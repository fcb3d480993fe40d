/*
 * A long-valued counter that publishes its new total through the owning MetricRegistry after every
 * change, and optionally writes a log line through a caller-supplied consumer. All inc and dec
 * overloads end in the four-argument inc, which fills in defaults: a step of 1 or -1, no log
 * prefix, no event attributes and no timestamp. Creation is logged once. Exceptions thrown by the
 * log consumer are printed to standard error and never reach the caller.
 */
package de.bravito.support.metrics;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Counter implements Metric {

    @Nonnull
    private final MetricRegistry registry;

    @Nonnull
    private final String path;

    /**
     * The AtomicLong lets concurrent inc and dec calls each get a distinct running total without
     * locking.
     */
    @Nonnull
    private final AtomicLong value;

    /**
     * Attributes attached to every publish. May be null, and the registry receives them unchanged.
     */
    @Nullable
    private final Map<String, String> staticAttributes;

    @Nullable
    private final Consumer<String> logConsumer;

    /**
     * Starts at zero and publishes nothing. Only the creation message is logged.
     */
    Counter(@Nonnull final MetricRegistry registry, @Nonnull final String path, @Nullable final Map<String, String> staticAttributes, @Nullable final Consumer<String> logConsumer) {
        this.registry = registry;
        this.path = path;
        this.logConsumer = logConsumer;
        this.value = new AtomicLong(0L);
        this.staticAttributes = staticAttributes;
        if(this.logConsumer != null) {
            try {
                this.logConsumer.accept(String.format("Stats created counter: %s with initial value: %d", path, 0));
            } catch (Exception ex) {
                System.err.println("Error while writing log-message for " + path + ": " + ex);
            }
        }
    }

    /**
     * The counter starts at 0 and then receives the initial value through inc. Creating it with
     * value 5 therefore publishes 5 once and logs both the creation line and "path 5".
     */
    Counter(@Nonnull final MetricRegistry registry, @Nonnull final String path, final long value, @Nullable final Map<String, String> staticAttributes, @Nullable final Consumer<String> logConsumer) {
        this.registry = registry;
        this.path = path;
        this.logConsumer = logConsumer;
        // The initial value is deliberately not set here; seeding the AtomicLong with it and then
        // adding it again would double it.
        this.value = new AtomicLong(0L);
        this.staticAttributes = staticAttributes;
        if(this.logConsumer != null) {
            try {
                this.logConsumer.accept(String.format("Stats created counter: %s with initial value: %d", path, value));
            } catch (Exception ex) {
                System.err.println("Error while writing log-message for " + path + ": " + ex);
            }
        }
        // sets the initial value through incrementation
        inc(null, value, null, null);
    }

    public void inc() {
        inc(null, 1L, null, null);
    }

    public void inc(@Nullable final Instant timestamp) {
        inc(null, 1L, null, timestamp);
    }

    public void inc(@Nullable final Map<String, String> eventAttributes) {
        inc(null, 1L, eventAttributes, null);
    }

    public void inc(@Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        inc(null, 1L, eventAttributes, timestamp);
    }

    public void inc(@Nullable final String logInfo, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        inc(logInfo, 1L, eventAttributes, timestamp);
    }

    public void inc(final long n) {
        inc(null, n, null, null);
    }

    public void inc(final long n, @Nullable final Instant timestamp) {
        inc(null, n, null, timestamp);
    }

    public void inc(final long n, @Nullable final Map<String, String> eventAttributes) {
        inc(null, n, eventAttributes, null);
    }

    public void inc(final long n, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        inc(null, n, eventAttributes, timestamp);
    }

    /**
     * Negative n subtracts, which is how every dec overload works. A long overflow wraps around,
     * as in addAndGet.
     */
    public void inc(@Nullable final String logInfo, final long n, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        // The value published comes from this call's own addAndGet, so concurrent callers each
        // report the total their change produced.
        final long newValue = value.addAndGet(n);
        // Publishing happens before logging, and its exceptions are not caught, so a failing
        // publish skips the log line and reaches the caller.
        registry.publishSingle(path, newValue, staticAttributes, eventAttributes, timestamp, getType());
        if(logConsumer != null) {
            try {
                // A null logInfo becomes an empty prefix. With logInfo "req: ", path "a/b" and
                // total 3, the line reads "req: a/b 3".
                logConsumer.accept(String.format("%s%s %d", Optional.ofNullable(logInfo).orElse(""), path, newValue));
            } catch (Exception ex) {
                System.err.println("Error while writing log-message for " + path + ": " + ex);
            }
        }
    }

    public void dec() {
        inc(null, -1L, null, null);
    }

    public void dec(Instant timestamp) {
        inc(null, -1L, null, timestamp);
    }

    public void dec(@Nullable final Map<String, String> eventAttributes) {
        inc(null, -1L, eventAttributes, null);
    }

    public void dec(@Nullable final Map<String, String> eventAttributes, @Nullable Instant timestamp) {
        inc(null, -1L, eventAttributes, timestamp);
    }

    public void dec(@Nullable final String logInfo, @Nullable final Map<String, String> eventAttributes, @Nullable Instant timestamp) {
        inc(logInfo, -1L, eventAttributes, timestamp);
    }

    /**
     * Delegates with -n, so dec(5) is the same as inc(-5).
     */
    public void dec(final long n) {
        inc(null, -n, null, null);
    }

    public void dec(final long n, @Nullable Instant timestamp) {
        inc(null, -n, null, timestamp);
    }

    public void dec(final long n, @Nullable final Map<String, String> eventAttributes) {
        inc(null, -n, eventAttributes, null);
    }

    public void dec(final long n, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        inc(null, -n, eventAttributes, timestamp);
    }

    public void dec(@Nullable final String logInfo, final long n, @Nullable final Map<String, String> eventAttributes, @Nullable final Instant timestamp) {
        inc(logInfo, -n, eventAttributes, timestamp);
    }

    /**
     * Reads the current total without publishing anything.
     */
    public long getValue() {
        return value.get();
    }

    @Nonnull
    public String getPath() {
        return path;
    }

    @Nonnull
    @Override
    public MetricType getType() {
        return MetricType.COUNTER;
    }
}
