package org.springframework.tsf.core;

import org.apache.commons.lang.StringUtils;

/**
 * What the current request (thread) is calling downstream: the service, the API path and the HTTP
 * method. Instrumentation fills it before the load balancer picks an instance.
 */
public class TsfContextCore {

    private static final ThreadLocal<String> DOWNSTREAM_SERVICE_NAME = new ThreadLocal<>();
    private static final ThreadLocal<String> DOWNSTREAM_API = new ThreadLocal<>();
    private static final ThreadLocal<String> REQUEST_HTTP_METHOD = new ThreadLocal<>();

    /**
     * Keeps the name already held when the given one is blank.
     */
    public static void updateValidDownstreamServiceName(String serviceName) {
        if (StringUtils.isNotBlank(serviceName)) {
            DOWNSTREAM_SERVICE_NAME.set(serviceName);
        }
    }

    public static String getDownstreamServiceName() {
        return DOWNSTREAM_SERVICE_NAME.get();
    }

    public static void putDownstreamApi(String api) {
        DOWNSTREAM_API.set(api);
    }

    public static String getDownstreamApi() {
        return DOWNSTREAM_API.get();
    }

    public static void putRequestHttpMethod(String method) {
        REQUEST_HTTP_METHOD.set(method);
    }

    public static String getRequestHttpMethod() {
        return REQUEST_HTTP_METHOD.get();
    }
}
