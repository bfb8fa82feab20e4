package org.springframework.cloud.tsf.circuitbreaker.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.tsf.circuitbreaker.event.CircuitBreakerEventCollector;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventLogConsumer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;

/**
 * The event collector, which reports to the event master every second, and the consumer that logs
 * state changes and hands them to the collector.
 */
@Configuration
@EnableTsfScheduling
public class TsfCircuitBreakerEventConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public CircuitBreakerEventCollector circuitBreakerEventCollector() {
        return new CircuitBreakerEventCollector();
    }

    @Bean
    public StateTransmitEventLogConsumer stateTransmitEventLogConsumer() {
        return new StateTransmitEventLogConsumer();
    }
}
