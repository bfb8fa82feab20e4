/*
 * Reports a Zuul-routed call that returned a response to the circuit breaker. It runs in the post
 * phase just before Zuul's send-response filter, and only for requests that
 * TsfGatewayCircuitBreakerPreRouteFilter started and that carry no exception. It hands the
 * response status and the stored start time to CircuitBreakerInstrumentHelper.recordResponse,
 * together with the downstream namespace, service, method, API and chosen instance.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.zuul;

import static org.springframework.cloud.netflix.zuul.filters.support.FilterConstants.POST_TYPE;
import static org.springframework.cloud.netflix.zuul.filters.support.FilterConstants.SEND_RESPONSE_FILTER_ORDER;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.tsf.core.TsfContextCore;

/**
 * Records a routed call that got an answer: a status of 400 or above as a failure, any other as a
 * success. Calls that failed with an error are left to {@link TsfGatewayCircuitBreakerErrorFilter}.
 */
public class TsfGatewayCircuitBreakerPostRouteFilter extends ZuulFilter {

    @Override
    public String filterType() {
        return POST_TYPE;
    }

    @Override
    public int filterOrder() {
        // One below the send-response filter, so the call is recorded before the response goes
        // back to the client.
        return SEND_RESPONSE_FILTER_ORDER - 1;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext context = RequestContext.getCurrentContext();
        // A request that carries an exception is left to the error filter, which requires the
        // throwable this test excludes.
        return context.get(TsfGatewayCircuitBreakerPreRouteFilter.START_TIME_KEY) != null && context.getThrowable() == null;
    }

    @Override
    public Object run() {
        RequestContext context = RequestContext.getCurrentContext();
        // The pre-route filter stores the start time as a Long, hence the cast. The message is
        // "status " plus the code, e.g. "status 503".
        CircuitBreakerInstrumentHelper.recordResponse(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId(), TsfContextCore.getDownstreamServiceName(),
                TsfContextCore.getRequestHttpMethod(), TsfContextCore.getDownstreamApi(), CircuitBreakerInstrumentHelper.getDownstreamInstance(),
                (Long) context.get(TsfGatewayCircuitBreakerPreRouteFilter.START_TIME_KEY), context.getResponseStatusCode(), "status " + context.getResponseStatusCode());
        return null;
    }
}
