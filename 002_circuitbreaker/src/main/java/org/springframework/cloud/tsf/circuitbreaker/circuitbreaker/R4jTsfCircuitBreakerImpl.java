/*
 * Adapts a Resilience4j CircuitBreaker to the TsfCircuitBreaker interface by passing permission
 * checks and success or error outcomes straight to it. Its states are folded into the three-valued
 * CircuitBreakerState. The rule and strategy given at construction play no part in those calls.
 * They are handed, with the breaker's metrics, to each state-transition consumer registered
 * through registerEventConsumer.
 */
package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

import static io.github.resilience4j.circuitbreaker.CircuitBreaker.State.CLOSED;
import static io.github.resilience4j.circuitbreaker.CircuitBreaker.State.DISABLED;
import static io.github.resilience4j.circuitbreaker.CircuitBreaker.State.FORCED_OPEN;
import static io.github.resilience4j.circuitbreaker.CircuitBreaker.State.OPEN;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.event.CircuitBreakerOnStateTransitionEvent;
import io.github.resilience4j.core.EventConsumer;
import io.github.resilience4j.core.EventProcessor;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.event.TsfCircuitBreakerStateTransmitEvent;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;

public class R4jTsfCircuitBreakerImpl implements TsfCircuitBreaker {

    private static final Logger logger = LoggerFactory.getLogger(R4jTsfCircuitBreakerImpl.class);
    private CircuitBreaker circuitBreaker;
    private CircuitBreakerRule rule;
    private CircuitBreakerStrategy strategy;

    public R4jTsfCircuitBreakerImpl(CircuitBreakerRule rule, CircuitBreakerStrategy strategy, CircuitBreaker circuitBreaker) {
        this.circuitBreaker = circuitBreaker;
        this.rule = rule;
        this.strategy = strategy;
    }

    @Override
    public boolean tryAcquirePermission() {
        return circuitBreaker.tryAcquirePermission();
    }

    /**
     * Records the outcome with a zero duration in seconds. Callers that timed the call should use
     * the two-argument overload so the measured time reaches the breaker. The same applies to the
     * single-argument onError below.
     */
    @Override
    public void onSuccess() {
        onSuccess(0, TimeUnit.SECONDS);
    }

    @Override
    public void onSuccess(long duration, TimeUnit durationUnit) {
        circuitBreaker.onSuccess(duration, durationUnit);
    }

    @Override
    public void onError(Throwable t) {
        onError(0, TimeUnit.SECONDS, t);
    }

    @Override
    public void onError(long duration, TimeUnit durationUnit, Throwable t) {
        circuitBreaker.onError(duration, durationUnit, t);
    }

    /**
     * 获取当前服务存活状态。
     */
    @Override
    public CircuitBreakerState getState() {
        // DISABLED and CLOSED both let calls through, so both map to CLOSED. OPEN and FORCED_OPEN
        // both reject calls, so both map to OPEN. Any other Resilience4j state falls through to
        // HALF_OPEN.
        if(circuitBreaker.getState().equals(DISABLED)
                || circuitBreaker.getState().equals(CLOSED)){
            return CircuitBreakerState.CLOSED;
        } else if(circuitBreaker.getState().equals(OPEN)
                || circuitBreaker.getState().equals(FORCED_OPEN)){
            return CircuitBreakerState.OPEN;
        }

        return CircuitBreakerState.HALF_OPEN;
    }

    /**
     * Registers one listener on the breaker's event publisher, keyed by the state-transition event
     * type name. The cast to EventProcessor is what exposes registerConsumer. The consumers
     * collection is captured by the anonymous listener and read on every transition.
     */
    @Override
    public void registerEventConsumer(Collection<StateTransmitEventConsumer> consumers) {

        ((EventProcessor) circuitBreaker.getEventPublisher()).registerConsumer("CircuitBreakerOnStateTransitionEvent",
                new EventConsumer<CircuitBreakerOnStateTransitionEvent>(){

                    @Override
                    public void consumeEvent(CircuitBreakerOnStateTransitionEvent event) {

                        // Transitions into or out of the forced states DISABLED and FORCED_OPEN
                        // are ignored, so only the remaining states reach the name-based
                        // conversion below.
                        if (event.getStateTransition().getFromState() == DISABLED ||
                                event.getStateTransition().getFromState() == FORCED_OPEN ||
                               event.getStateTransition().getToState() == DISABLED ||
                               event.getStateTransition().getToState() == FORCED_OPEN) {
                            return;
                        }

                        // Converts by enum constant name, so valueOf throws
                        // IllegalArgumentException if a Resilience4j state reaching here has no
                        // CircuitBreakerState constant spelled the same.
                        CircuitBreakerState from = CircuitBreakerState.valueOf(event.getStateTransition().getFromState().toString());
                        CircuitBreakerState to = CircuitBreakerState.valueOf(event.getStateTransition().getToState().toString());
                        TsfCircuitBreakerStateTransmitEvent tsfEvent = new TsfCircuitBreakerStateTransmitEvent(event.getCircuitBreakerName(), from, to);

                        // Consumers run in iteration order, and the first one returning false
                        // stops the loop. Later consumers never see this event, and the stop is
                        // only logged at debug level.
                        for (StateTransmitEventConsumer consumer: consumers) {
                            if (!consumer.consume(tsfEvent, rule, strategy, circuitBreaker.getMetrics())) {
                                logger.debug("consumer error: consumer:{}, event:{}", consumer.getClass(), tsfEvent);
                                break;
                            }
                        }
                    }
                });
    }
}
