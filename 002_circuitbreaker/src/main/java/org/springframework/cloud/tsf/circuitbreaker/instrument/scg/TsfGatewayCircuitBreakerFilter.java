/*
 * Marks gateway calls bound for a load-balanced service so the circuit breaker can track them. It
 * runs one step before the load balancer filter and reads the route URL while it still names the
 * service. It hands service, method and path to CircuitBreakerInstrumentHelper.startCall and
 * stores a start time on the exchange. TsfGatewayCircuitBreakerStatusRecordFilter runs one step
 * after the load balancer and treats that attribute as its sign that the call was started here,
 * measuring elapsed time from it.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.scg;

import static org.springframework.cloud.gateway.filter.LoadBalancerClientFilter.LOAD_BALANCER_CLIENT_FILTER_ORDER;
import static org.springframework.cloud.gateway.support.ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR;
import static org.springframework.cloud.gateway.support.ServerWebExchangeUtils.GATEWAY_SCHEME_PREFIX_ATTR;

import java.net.URI;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.core.Ordered;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Right before the load balancer of an lb:// route: fills the call's service, path and method, and
 * notes the start time for {@link TsfGatewayCircuitBreakerStatusRecordFilter}.
 */
public class TsfGatewayCircuitBreakerFilter implements GlobalFilter, Ordered {

    /**
     * The class-name prefix keeps the key distinct from other attributes on the exchange, and
     * package-private access lets the status record filter read it.
     */
    static final String START_TIME_ATTR = TsfGatewayCircuitBreakerFilter.class.getName() + ".startTime";

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        URI url = exchange.getAttribute(GATEWAY_REQUEST_URL_ATTR);
        String schemePrefix = exchange.getAttribute(GATEWAY_SCHEME_PREFIX_ATTR);
        if (url != null && ("lb".equals(url.getScheme()) || "lb".equals(schemePrefix)) && !TsfUnitCoreUtil.isTransToOtherNamespace()) {
            CircuitBreakerInstrumentHelper.startCall(url.getHost(), exchange.getRequest().getMethodValue(), url.getRawPath());
            // Wall-clock milliseconds; the record filter passes this value to recordResponse along
            // with the chosen instance.
            exchange.getAttributes().put(START_TIME_ATTR, System.currentTimeMillis());
        }
        return chain.filter(exchange);
    }

    @Override
    public int getOrder() {
        return LOAD_BALANCER_CLIENT_FILTER_ORDER - 1;
    }
}
