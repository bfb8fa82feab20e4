/*
 * Turns a strategy's numbers into a resilience4j configuration with a time-based sliding window,
 * builds a named breaker from that configuration, and wraps the breaker with its rule and strategy
 * in R4jTsfCircuitBreakerImpl.
 */
package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;

import java.time.Duration;

import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;

/**
 * Builds resilience4j circuit breakers from a strategy and wraps them as {@link TsfCircuitBreaker}.
 */
public class CircuitBreakerFactory {

    /**
     * Automatic transition defaults to false, so an open breaker moves to half-open only when it
     * is next asked for permission.
     */
    public static TsfCircuitBreaker newTsfCircuitBreaker(String name, CircuitBreakerRule rule, CircuitBreakerStrategy strategy) {
        return newTsfCircuitBreaker(name, rule, strategy, false);
    }

    /**
     * @param automaticTransition moves OPEN to HALF_OPEN when the wait ends, without waiting for a
     *                            permission request. Instance breakers are never asked for one.
     */
    public static TsfCircuitBreaker newTsfCircuitBreaker(String name, CircuitBreakerRule rule, CircuitBreakerStrategy strategy,
                                                         boolean automaticTransition) {
        // The units differ by field: the slow-call threshold is read as milliseconds and the
        // open-state wait as seconds. With TIME_BASED, the window size counts seconds, so a size
        // of 10 with minimumNumberOfCalls 5 computes rates only once 5 calls fall within the last
        // 10 seconds.
        CircuitBreakerConfig config = CircuitBreakerConfig.custom()
                .slidingWindowType(CircuitBreakerConfig.SlidingWindowType.TIME_BASED)
                .slidingWindowSize(strategy.getSlidingWindowSize())
                .minimumNumberOfCalls(strategy.getMinimumNumberOfCalls())
                .failureRateThreshold(strategy.getFailureRateThreshold())
                .slowCallRateThreshold(strategy.getSlowCallRateThreshold())
                .slowCallDurationThreshold(Duration.ofMillis(strategy.getSlowCallDurationThreshold()))
                .waitDurationInOpenState(Duration.ofSeconds(strategy.getWaitDurationInOpenState()))
                .automaticTransitionFromOpenToHalfOpenEnabled(automaticTransition)
                .build();
        // CircuitBreaker.of builds a breaker outside any registry, so each call yields a new
        // breaker even when the name is repeated.
        return new R4jTsfCircuitBreakerImpl(rule, strategy, CircuitBreaker.of(name, config));
    }
}
