package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;

/**
 * One circuit breaker: asked for permission before a call, told the outcome after it.
 */
public interface TsfCircuitBreaker {

    boolean tryAcquirePermission();

    void onSuccess();

    void onSuccess(long duration, TimeUnit durationUnit);

    void onError(Throwable t);

    void onError(long duration, TimeUnit durationUnit, Throwable t);

    CircuitBreakerState getState();

    void registerEventConsumer(Collection<StateTransmitEventConsumer> consumers);
}
