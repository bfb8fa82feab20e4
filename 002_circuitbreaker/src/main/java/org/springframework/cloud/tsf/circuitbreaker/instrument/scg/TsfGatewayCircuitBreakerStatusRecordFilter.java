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
 * Right after the load balancer, still on its thread: takes the chosen instance and namespace into
 * the exchange, and records the call when the exchange completes.
 */
public class TsfGatewayCircuitBreakerStatusRecordFilter implements GlobalFilter, Ordered {

    private static final String INSTANCE_ATTR = TsfGatewayCircuitBreakerStatusRecordFilter.class.getName() + ".instance";
    private static final String NAMESPACE_ATTR = TsfGatewayCircuitBreakerStatusRecordFilter.class.getName() + ".namespace";

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        Long startTime = exchange.getAttribute(TsfGatewayCircuitBreakerFilter.START_TIME_ATTR);
        Server chosen = CircuitBreakerInstrumentHelper.getDownstreamInstance();
        if (startTime == null || chosen == null) {
            return chain.filter(exchange);
        }
        exchange.getAttributes().put(INSTANCE_ATTR, chosen);
        exchange.getAttributes().put(NAMESPACE_ATTR, CircuitBreakerInstrumentHelper.getDownstreamNamespaceId());
        String serviceName = TsfContextCore.getDownstreamServiceName();
        String method = TsfContextCore.getRequestHttpMethod();
        String api = TsfContextCore.getDownstreamApi();
        return chain.filter(exchange)
                .doOnSuccess(v -> {
                    HttpStatus status = exchange.getResponse().getStatusCode();
                    CircuitBreakerInstrumentHelper.recordResponse(exchange.getAttribute(NAMESPACE_ATTR), serviceName, method, api,
                            exchange.getAttribute(INSTANCE_ATTR), startTime, status == null ? 200 : status.value(), String.valueOf(status));
                })
                .doOnError(t -> CircuitBreakerInstrumentHelper.recordError(exchange.getAttribute(NAMESPACE_ATTR), serviceName, method, api,
                        exchange.getAttribute(INSTANCE_ATTR), t));
    }

    @Override
    public int getOrder() {
        return LOAD_BALANCER_CLIENT_FILTER_ORDER + 1;
    }
}
