/*
 * Reports a Zuul-routed call that ended with an exception to the circuit breaker. It runs in the
 * error phase just before Zuul's send-error filter, and only for requests that
 * TsfGatewayCircuitBreakerPreRouteFilter marked with a start time. It passes the downstream
 * namespace, service, method, API, chosen instance and the thrown exception to
 * CircuitBreakerInstrumentHelper.recordError.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.zuul;

import static org.springframework.cloud.netflix.zuul.filters.support.FilterConstants.ERROR_TYPE;
import static org.springframework.cloud.netflix.zuul.filters.support.FilterConstants.SEND_ERROR_FILTER_ORDER;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.tsf.core.TsfContextCore;

/**
 * Records a routed call that failed with an error, when it reached an instance (a namespace is known).
 */
public class TsfGatewayCircuitBreakerErrorFilter extends ZuulFilter {

    @Override
    public String filterType() {
        return ERROR_TYPE;
    }

    @Override
    public int filterOrder() {
        // One below the send-error filter, so the failure is recorded before the error response is
        // written.
        return SEND_ERROR_FILTER_ORDER - 1;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext context = RequestContext.getCurrentContext();
        // Requiring the pre-route start time limits this to calls the pre-route filter started.
        // The throwable check leaves calls without an exception to
        // TsfGatewayCircuitBreakerPostRouteFilter, which tests the opposite.
        return context.get(TsfGatewayCircuitBreakerPreRouteFilter.START_TIME_KEY) != null && context.getThrowable() != null;
    }

    @Override
    public Object run() {
        // Every argument comes from context set earlier in the same request, so this relies on the
        // pre-route filter and load balancing having filled it first.
        CircuitBreakerInstrumentHelper.recordError(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId(), TsfContextCore.getDownstreamServiceName(),
                TsfContextCore.getRequestHttpMethod(), TsfContextCore.getDownstreamApi(), CircuitBreakerInstrumentHelper.getDownstreamInstance(),
                RequestContext.getCurrentContext().getThrowable());
        return null;
    }
}
