/*
 * Records the outcome of a load-balanced gateway call against the circuit breaker. Ordered just
 * after the load balancer filter, it reads the start time left by TsfGatewayCircuitBreakerFilter
 * and the instance chosen through CircuitBreakerInstrumentHelper. It captures namespace, service,
 * method and API eagerly, then attaches callbacks. When the rest of the chain finishes, these
 * report success with the response status, or report the error.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.scg;

import static org.springframework.cloud.gateway.filter.LoadBalancerClientFilter.LOAD_BALANCER_CLIENT_FILTER_ORDER;

import com.netflix.loadbalancer.Server;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Right after the load balancer, still on its thread: takes the chosen instance and namespace, and
 * records the call when the exchange completes.
 */
public class TsfGatewayCircuitBreakerStatusRecordFilter implements GlobalFilter, Ordered {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Both values must be present. No start time means the call was never marked (not lb, or
        // routed to another namespace), and no chosen instance leaves nothing to attribute the
        // result to; either way the exchange passes through unrecorded.
        Long startTime = exchange.getAttribute(TsfGatewayCircuitBreakerFilter.START_TIME_ATTR);
        Server chosen = CircuitBreakerInstrumentHelper.getDownstreamInstance();
        if (startTime == null || chosen == null) {
            return chain.filter(exchange);
        }
        // These are read now, while the chain is assembled, and captured by the lambdas below, so
        // the callbacks report these values whichever thread later completes the exchange.
        String namespaceId = CircuitBreakerInstrumentHelper.getDownstreamNamespaceId();
        String serviceName = TsfContextCore.getDownstreamServiceName();
        String method = TsfContextCore.getRequestHttpMethod();
        String api = TsfContextCore.getDownstreamApi();
        return chain.filter(exchange)
                .doOnSuccess(v -> {
                    // A missing status is recorded as code 200.
                    HttpStatus status = exchange.getResponse().getStatusCode();
                    CircuitBreakerInstrumentHelper.recordResponse(namespaceId, serviceName, method, api,
                            chosen, startTime, status == null ? 200 : status.value(), String.valueOf(status));
                })
                .doOnError(t -> CircuitBreakerInstrumentHelper.recordError(namespaceId, serviceName, method, api, chosen, t));
    }

    @Override
    public int getOrder() {
        // One more than the load balancer filter's order, so this runs right after the instance is
        // chosen.
        return LOAD_BALANCER_CLIENT_FILTER_ORDER + 1;
    }
}
