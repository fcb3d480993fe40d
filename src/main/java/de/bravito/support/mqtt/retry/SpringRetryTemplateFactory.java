/*
 * Builds a Spring Retry template that retries without limit, waiting between attempts with an
 * exponential back-off whose first wait is initialBackOffInterval and whose waits never exceed
 * maxBackOffInterval.
 */
package de.bravito.support.mqtt.retry;

import java.time.Duration;

import org.springframework.retry.RetryPolicy;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.AlwaysRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

public abstract class SpringRetryTemplateFactory {

    private SpringRetryTemplateFactory() {
    }

    public static RetryTemplate alwaysRetryWithExponentialBackOff(Duration initialBackOffInterval, Duration maxBackOffInterval) {
        var retryTemplate = new RetryTemplate();
        RetryPolicy retryPolicy = new AlwaysRetryPolicy();
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        // Durations are truncated to whole milliseconds, so sub-millisecond parts are lost; each
        // later wait grows by the policy's default multiplier until it reaches the cap.
        backOffPolicy.setInitialInterval(initialBackOffInterval.toMillis());
        backOffPolicy.setMaxInterval(maxBackOffInterval.toMillis());
        retryTemplate.setRetryPolicy(retryPolicy);
        retryTemplate.setBackOffPolicy(backOffPolicy);
        return retryTemplate;
    }
}
