/*
 * Immutable record of one state change of a named circuit breaker; the constructor sets all three
 * fields once and they are only read afterwards.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;

/**
 * A circuit breaker moved from one state to another.
 */
public class TsfCircuitBreakerStateTransmitEvent {

	private final String circuitBreakerName;
	private final CircuitBreakerState from;
	private final CircuitBreakerState to;

	public TsfCircuitBreakerStateTransmitEvent(String circuitBreakerName, CircuitBreakerState from, CircuitBreakerState to) {
		this.circuitBreakerName = circuitBreakerName;
		this.from = from;
		this.to = to;
	}

	public String getCircuitBreakerName() {
		return circuitBreakerName;
	}

	public CircuitBreakerState getFrom() {
		return from;
	}

	public CircuitBreakerState getTo() {
		return to;
	}

	@Override
	public String toString() {
		// For example, breaker "svc" moving from CLOSED to OPEN prints
		// TsfCircuitBreakerStateTransmitEvent{circuitBreakerName='svc', from=CLOSED, to=OPEN}.
		return "TsfCircuitBreakerStateTransmitEvent{circuitBreakerName='" + circuitBreakerName + "', from=" + from + ", to=" + to + '}';
	}
}
