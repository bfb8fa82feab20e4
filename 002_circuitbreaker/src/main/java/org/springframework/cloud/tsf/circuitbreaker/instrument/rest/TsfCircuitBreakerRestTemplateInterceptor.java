/*
 * Wraps each RestTemplate request: it sets up the call context, runs the rest of the chain
 * synchronously, then records the status or the exception with the circuit breaker service.
 * Requests bound for another namespace skip all of this.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.rest;

import java.io.IOException;
import java.net.URI;

import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

/**
 * Records the outcome of every {@code RestTemplate} call as the Feign wrapper does. It runs before the
 * load-balancing interceptor, so the URI host is the service name.
 */
public class TsfCircuitBreakerRestTemplateInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
            return execution.execute(request, body);
        }
        long startTime = System.currentTimeMillis();
        URI uri = request.getURI();
        String method = request.getMethodValue();
        String api = uri.getPath();
        // Clears this thread's previous downstream values first, so the reads after execute see
        // only what this call's load balancing set.
        String serviceName = CircuitBreakerInstrumentHelper.startCall(uri.getHost(), method, api);
        try {
            ClientHttpResponse response = execution.execute(request, body);
            // Every answered call is recorded, with a status of 400 or above counted as a failure;
            // the duration is measured from before the chain ran.
            CircuitBreakerInstrumentHelper.recordResponse(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId(), serviceName, method, api,
                    CircuitBreakerInstrumentHelper.getDownstreamInstance(), startTime, response.getRawStatusCode(), response.getStatusText());
            return response;
        } catch (IOException | RuntimeException e) {
            CircuitBreakerInstrumentHelper.recordError(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId(), serviceName, method, api,
                    CircuitBreakerInstrumentHelper.getDownstreamInstance(), e);
            throw e;
        }
    }
}
