package org.springframework.cloud.tsf.circuitbreaker.instrument;

import com.netflix.loadbalancer.Server;

import org.apache.commons.lang.StringUtils;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.tsf.core.TsfContextCore;

/**
 * The downstream instance and namespace that the load balancer chose for the current request
 * (thread), and the recording of a call's outcome that every instrumentation shares.
 */
public class CircuitBreakerInstrumentHelper {

    private static final ThreadLocal<Server> DOWNSTREAM_INSTANCE = new ThreadLocal<>();
    private static final ThreadLocal<String> DOWNSTREAM_NAMESPACE_ID = new ThreadLocal<>();

    public static Server getDownstreamInstance() {
        return DOWNSTREAM_INSTANCE.get();
    }

    public static String getDownstreamNamespaceId() {
        return DOWNSTREAM_NAMESPACE_ID.get();
    }

    public static void setDownstream(Server instance, String namespaceId) {
        DOWNSTREAM_INSTANCE.set(instance);
        DOWNSTREAM_NAMESPACE_ID.set(namespaceId);
    }

    public static void clear() {
        DOWNSTREAM_INSTANCE.remove();
        DOWNSTREAM_NAMESPACE_ID.remove();
    }

    /**
     * Starts a call: forgets the previous call's instance and fills {@link TsfContextCore}.
     *
     * @return the downstream service name
     */
    public static String startCall(String serviceName, String method, String api) {
        clear();
        TsfContextCore.updateValidDownstreamServiceName(serviceName);
        TsfContextCore.putDownstreamApi(api);
        TsfContextCore.putRequestHttpMethod(method);
        return TsfContextCore.getDownstreamServiceName();
    }

    /**
     * Records an answered call: a status of 400 or above as a failure, any other as a success taking
     * the time since startTime.
     */
    public static void recordResponse(String namespaceId, String serviceName, String method, String api, Server instance,
                                      long startTime, int status, String reason) {
        if (status >= 400) {
            CircuitBreakerService.getInstance().handleFailedServiceRequest(namespaceId, serviceName, method, api, instance, new RuntimeException(reason));
        } else {
            CircuitBreakerService.getInstance().handleSuccessfulServiceRequest(namespaceId, serviceName, method, api,
                    System.currentTimeMillis() - startTime, instance);
        }
    }

    /**
     * Records a call that failed with an error, when it reached an instance; a refused call has no
     * namespace and is not recorded.
     */
    public static void recordError(String namespaceId, String serviceName, String method, String api, Server instance, Throwable t) {
        if (StringUtils.isNotBlank(namespaceId)) {
            CircuitBreakerService.getInstance().handleFailedServiceRequest(namespaceId, serviceName, method, api, instance, t);
        }
    }
}
