/*
 * Intercepts each AsyncRestTemplate request, sets up the call context, starts the request, and
 * records the outcome with the circuit breaker service when the future completes: a response
 * through recordResponse, a failure through recordError. Requests bound for another namespace pass
 * through unrecorded.
 */
package org.springframework.cloud.tsf.circuitbreaker.instrument.async;

import com.netflix.loadbalancer.Server;

import java.io.IOException;
import java.net.URI;

import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.AsyncClientHttpRequestExecution;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * Records the outcome of every {@code AsyncRestTemplate} call as the Feign wrapper does, when its
 * future completes. The instance is chosen on the caller's thread, so it is read before that.
 */
@Deprecated
public class TsfCircuitBreakerAsyncRestTemplateInterceptor implements AsyncClientHttpRequestInterceptor {

    @Override
    public ListenableFuture<ClientHttpResponse> intercept(HttpRequest request, byte[] body, AsyncClientHttpRequestExecution execution) throws IOException {
        // Calls crossing into another namespace go on untouched, without timing or recording.
        if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
            return execution.executeAsync(request, body);
        }
        // Taken before the request starts, so the recorded duration runs from here until the
        // success callback executes.
        long startTime = System.currentTimeMillis();
        URI uri = request.getURI();
        String method = request.getMethodValue();
        String api = uri.getPath();
        // startCall first clears this thread's previous instance and namespace, so the values read
        // below belong to this call; the returned name is what TsfContextCore holds afterwards,
        // and that name is the one recorded.
        String serviceName = CircuitBreakerInstrumentHelper.startCall(uri.getHost(), method, api);
        ListenableFuture<ClientHttpResponse> future;
        try {
            // A failure to start the request is recorded and rethrown; recordError skips it when
            // no namespace id was set on this thread.
            future = execution.executeAsync(request, body);
        } catch (IOException | RuntimeException e) {
            CircuitBreakerInstrumentHelper.recordError(CircuitBreakerInstrumentHelper.getDownstreamNamespaceId(), serviceName, method, api,
                    CircuitBreakerInstrumentHelper.getDownstreamInstance(), e);
            throw e;
        }
        // Read on the caller's thread right after executeAsync, because the callbacks may run on
        // another thread, where these thread-locals are empty or belong to a different call.
        String namespaceId = CircuitBreakerInstrumentHelper.getDownstreamNamespaceId();
        Server instance = CircuitBreakerInstrumentHelper.getDownstreamInstance();
        future.addCallback(new ListenableFutureCallback<ClientHttpResponse>() {
            @Override
            public void onSuccess(ClientHttpResponse response) {
                try {
                    CircuitBreakerInstrumentHelper.recordResponse(namespaceId, serviceName, method, api, instance, startTime,
                            response.getRawStatusCode(), response.getStatusText());
                } catch (IOException e) {
                    // A status that cannot be read is recorded as an error instead of a response.
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Any failure is recorded, but only when a namespace id was captured above.
                CircuitBreakerInstrumentHelper.recordError(namespaceId, serviceName, method, api, instance, t);
            }
        });
        // The caller gets the same future; recording happens through the callback added above,
        // alongside any callbacks the caller adds.
        return future;
    }
}
