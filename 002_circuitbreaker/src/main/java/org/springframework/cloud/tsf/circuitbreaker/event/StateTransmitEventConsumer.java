/*
 * Contract for handlers of breaker state changes: consume gets the event, its rule, strategy and
 * resilience4j metrics and returns a boolean, while order returns a rank taken from these
 * constants.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;

public interface StateTransmitEventConsumer {
	public static final int EVENT_LOG_CONSUMER = 10;

	public static final int INSTANCE_STATE_CONSUMER = 1;

	boolean consume(TsfCircuitBreakerStateTransmitEvent tsfTransmitEvent,
					CircuitBreakerRule rule,
					CircuitBreakerStrategy strategy,
					CircuitBreaker.Metrics metrics);

	int order();
}
