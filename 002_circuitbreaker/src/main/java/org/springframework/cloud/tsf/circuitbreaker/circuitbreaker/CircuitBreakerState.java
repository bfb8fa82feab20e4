package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

/**
 * 熔断器状态。The first three share their names with resilience4j's states, so a transition maps by name.
 */
public enum CircuitBreakerState {
    CLOSED, OPEN, HALF_OPEN, UNREGISTERED
}
