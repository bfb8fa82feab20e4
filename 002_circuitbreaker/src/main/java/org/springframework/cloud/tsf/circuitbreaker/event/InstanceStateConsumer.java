/*
 * Updates InstanceCircuitBreakerService, keyed by the breaker's name, when a breaker changes
 * state. CLOSED to OPEN calls moveToOpen, and HALF_OPEN to CLOSED removes the name from the
 * ignored instances. Every transition out of OPEN removes the name from the open instances. The
 * branches never overlap, because they test different source states, so at most one service result
 * becomes the return value. Its order value 1 is lower than the log consumer's 10.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;
import org.springframework.cloud.tsf.circuitbreaker.service.InstanceCircuitBreakerService;

public class InstanceStateConsumer implements StateTransmitEventConsumer {
	private static final Logger logger = LoggerFactory.getLogger(InstanceStateConsumer.class);

	private InstanceCircuitBreakerService instanceCircuitBreakerService;

	public InstanceStateConsumer(InstanceCircuitBreakerService instanceCircuitBreakerService) {
		this.instanceCircuitBreakerService = instanceCircuitBreakerService;
	}

	@Override
	public boolean consume(TsfCircuitBreakerStateTransmitEvent event, CircuitBreakerRule rule, CircuitBreakerStrategy strategy, CircuitBreaker.Metrics metrics) {
		logger.debug("InstanceStateConsumer: event:{}", event);

		boolean result = true;
		if (event.getFrom() == CircuitBreakerState.CLOSED && event.getTo() == CircuitBreakerState.OPEN) {
			result = instanceCircuitBreakerService.moveToOpen(event.getCircuitBreakerName());
		} else if (event.getFrom() == CircuitBreakerState.HALF_OPEN && event.getTo() == CircuitBreakerState.CLOSED) {
			// Negated: this step reports true only when removeIgnoreInstance returns false.
			result = !instanceCircuitBreakerService.removeIgnoreInstance(event.getCircuitBreakerName());
		}

		// A separate if rather than an else, but no transition starting at OPEN matches the
		// branches above, so this result never overwrites theirs.
		if (event.getFrom() == CircuitBreakerState.OPEN) {
			result = instanceCircuitBreakerService.removeOpenInstance(event.getCircuitBreakerName());
		}

		return result;
	}

	@Override
	public int order() {
		return StateTransmitEventConsumer.INSTANCE_STATE_CONSUMER;
	}
}
