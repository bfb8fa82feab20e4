/*
 * Marks Zuul requests routed to a registered service so the circuit breaker can track them. It
 * runs right after Zuul's pre-decoration filter, which sets the route's service id and forwarded
 * URI. It passes service, HTTP method and URI to CircuitBreakerInstrumentHelper.startCall and
 * stores a start time in the request context. That start time is the key the post-route and error
 * filters check before recording anything.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.zuul;

import static org.springframework.cloud.netflix.zuul.filters.support.FilterConstants.PRE_DECORATION_FILTER_ORDER;
import static org.springframework.cloud.netflix.zuul.filters.support.FilterConstants.PRE_TYPE;
import static org.springframework.cloud.netflix.zuul.filters.support.FilterConstants.REQUEST_URI_KEY;
import static org.springframework.cloud.netflix.zuul.filters.support.FilterConstants.SERVICE_ID_KEY;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

/**
 * After Zuul's pre-decoration has found the route's service: fills the call's service, forwarded
 * path and method, and notes the start time for {@link TsfGatewayCircuitBreakerPostRouteFilter}.
 */
public class TsfGatewayCircuitBreakerPreRouteFilter extends ZuulFilter {

    /**
     * Shared with the post-route and error filters, which read it from the RequestContext.
     */
    static final String START_TIME_KEY = "tsfCircuitBreakerStartTime";

    @Override
    public String filterType() {
        return PRE_TYPE;
    }

    @Override
    public int filterOrder() {
        // One after pre-decoration, so SERVICE_ID_KEY and REQUEST_URI_KEY are already set when
        // this runs.
        return PRE_DECORATION_FILTER_ORDER + 1;
    }

    @Override
    public boolean shouldFilter() {
        // No service id means the route targets a plain URL rather than a service. Such requests,
        // and those sent to another namespace, get no start time and are never recorded.
        return RequestContext.getCurrentContext().get(SERVICE_ID_KEY) != null && !TsfUnitCoreUtil.isTransToOtherNamespace();
    }

    @Override
    public Object run() {
        RequestContext context = RequestContext.getCurrentContext();
        CircuitBreakerInstrumentHelper.startCall((String) context.get(SERVICE_ID_KEY), context.getRequest().getMethod(),
                (String) context.get(REQUEST_URI_KEY));
        // Set after startCall, in milliseconds; its presence alone enables the later recording
        // filters.
        context.set(START_TIME_KEY, System.currentTimeMillis());
        return null;
    }
}
