/*
 * Adapts one TsfCircuitBreaker to the service interface and ignores the service, method, API and
 * instance passed in, so every call it sees shares one breaker's state. Event consumers are
 * attached to the breaker when the wrapper is constructed.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;

/**
 * One circuit breaker for every call it is asked about: a whole service, or one API of it.
 */
public class SingleTsfCircuitBreakerService implements ICircuitBreakerService {

    private final TsfCircuitBreaker circuitBreaker;

    public SingleTsfCircuitBreakerService(TsfCircuitBreaker circuitBreaker, Collection<StateTransmitEventConsumer> eventConsumers) {
        this.circuitBreaker = circuitBreaker;
        // Registration happens once, at construction, so this breaker's state changes reach the
        // consumers from the start.
        CircuitBreakerUtil.registerConsumer(circuitBreaker, eventConsumers);
    }

    @Override
    public boolean tryAcquirePermission(String service, String method, String api) {
        return circuitBreaker.tryAcquirePermission();
    }

    @Override
    public void handleSuccessfulServiceRequest(String service, String method, String api, long responseTime, Server instance) {
        // responseTime is passed on as milliseconds, matching the interface's note.
        circuitBreaker.onSuccess(responseTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public void handleFailedServiceRequest(String service, String method, String api, Server instance, Throwable t) {
        // The throwable goes to the breaker as is; TsfCircuitBreaker decides how it counts.
        circuitBreaker.onError(t);
    }

    @Override
    public Set<Server> getOpenInstances(String serviceName, List<Server> serverList) {
        // Service and API breakers never leave out single instances.
        return Collections.emptySet();
    }

    @Override
    public CircuitBreakerState getState(String serviceName, String method, String api, Server instance) {
        // Ignores the instance, so every instance reports the same state.
        return circuitBreaker.getState();
    }
}
