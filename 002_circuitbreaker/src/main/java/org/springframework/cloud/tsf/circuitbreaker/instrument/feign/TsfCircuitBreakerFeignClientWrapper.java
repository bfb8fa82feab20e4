/*
 * Wraps a Feign client so that every call made through it reports its outcome to the circuit
 * breaker service. Before delegating, it records the downstream service name, path and HTTP method
 * in the TSF context. After the call, it reads the chosen instance and namespace from the
 * instrument helper. A status of 400 or above, or a thrown exception, is reported as a failure;
 * anything else is reported as a success with its elapsed time. Calls that cross into another
 * namespace are passed straight through, and nothing is recorded for them.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.feign;

import com.netflix.loadbalancer.Server;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.instrument.feign.TsfFeignClient;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

/**
 * The implementation of {@link feign.Client} of TSF Circuit Breaker. It is used for the client instrumentation for failure/failed processing
 */
public class TsfCircuitBreakerFeignClientWrapper extends TsfFeignClient {
    private static final Logger logger = LoggerFactory.getLogger(TsfCircuitBreakerFeignClientWrapper.class);

    public TsfCircuitBreakerFeignClientWrapper(Client client) {
        super(client);
        logger.info("[TSF CIRCUIT BREAKER INTERCEPTOR] TsfCircuitBreakerFeignClientWrapper wrapped client:{}. ", client);
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        // Cross-namespace calls skip the context updates and the reporting entirely, so they never
        // affect breaker state.
        if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Tsf CircuitBreaker Feign Client Wrapper request isTransToOtherNamespace, no need to perform this wrapper");
            }
            return client.execute(request, options);
        }
        long startTime = System.currentTimeMillis();
        URI uri = URI.create(request.url());
        String tempServiceName = uri.getHost();
        String method = request.method();
        String api = uri.getPath();
        TsfContextCore.updateValidDownstreamServiceName(tempServiceName);
        // The name used for reporting is read back from the context after the update, so it can
        // differ from the URL host.
        String serviceName = TsfContextCore.getDownstreamServiceName();
        logger.debug("[execute] temp sn:{}, sn:{}, api:{}, method:{}", tempServiceName, serviceName, api, method);
        TsfContextCore.putDownstreamApi(api);
        TsfContextCore.putRequestHttpMethod(method);
        try {
            Response response = client.execute(request, options);
            // The instance and target namespace are read from the helper only after the delegate
            // returns, not from the request.
            Server instance = CircuitBreakerInstrumentHelper.getDownstreamInstance();
            String targetNamespaceId = CircuitBreakerInstrumentHelper.getDownstreamNamespaceId();
            // Both 4xx and 5xx responses count as failures, so a 404 is reported just like a 503;
            // the response reason becomes the exception message.
            if (response.status() >= 400) {
                //failed
                CircuitBreakerService.getInstance().handleFailedServiceRequest(targetNamespaceId, serviceName, method, api, instance, new RuntimeException(response.reason()));
            } else {
                //no 4xx or 5xx, so success
                long responseTime = System.currentTimeMillis() - startTime;
                // Elapsed time runs from before the URL parsing to after the delegate returns, and
                // it is only reported for successful responses.
                CircuitBreakerService.getInstance().handleSuccessfulServiceRequest(targetNamespaceId, serviceName, method, api, responseTime, instance);
            }
            return response;
        } catch (Exception e) {
            // A thrown exception is reported only when a non-blank downstream namespace id is
            // available; otherwise it is rethrown without touching breaker state.
            if (StringUtils.isNotBlank(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId())) {
                //failed
                CircuitBreakerService.getInstance().handleFailedServiceRequest(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId(), serviceName, method, api, CircuitBreakerInstrumentHelper.getDownstreamInstance(), e);
            }
            // The original exception is rethrown unchanged, so callers still see the transport
            // failure.
            throw e;
        }
    }
}
