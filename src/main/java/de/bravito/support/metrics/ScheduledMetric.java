package de.bravito.support.metrics;

import java.util.concurrent.ScheduledFuture;

import javax.annotation.Nonnull;

/**
 * Handle returned for a metric, so the caller can stop its periodic publishing without knowing
 * whether it was ever scheduled.
 */
public interface ScheduledMetric<T> {
    /**
     *
     * @return the metric, never null
     */
    @Nonnull
    T getMetric();

    /**
     *
     * @return true in case the metric has been removed (and hence will not be published anymore) or the
     * metric has not been scheduled (this case will return true)
     * @see ScheduledFuture#cancel(boolean)
     */
    boolean cancel();

    /**
     * Wraps a metric together with the future of its periodic task; cancelling the future is what
     * stops publishing.
     */
    final class ScheduledMetricImpl<T> implements ScheduledMetric<T>
    {
        @Nonnull
        final T metric;
        @Nonnull
        final ScheduledFuture<?> future;

        ScheduledMetricImpl(@Nonnull T metric, @Nonnull ScheduledFuture<?> future)
        {
            this.metric = metric;
            this.future = future;
        }

        @Nonnull
        @Override
        public T getMetric()
        {
            return metric;
        }

        @Override
        public boolean cancel()
        {
            // Passing false lets a report that is already running finish instead of interrupting
            // it; later runs are dropped.
            return future.cancel(false);
        }
    }

    /**
     * Used when no periodic task exists, so there is nothing to cancel.
     */
    final class NonScheduledMetric<T> implements ScheduledMetric<T>
    {
        @Nonnull
        final T metric;

        NonScheduledMetric(@Nonnull T metric)
        {
            this.metric = metric;
        }

        @Nonnull
        @Override
        public T getMetric()
        {
            return metric;
        }

        /**
         * @return This method will always return true
         */
        @Override
        public boolean cancel() {
            return true;
        }
    }
}
