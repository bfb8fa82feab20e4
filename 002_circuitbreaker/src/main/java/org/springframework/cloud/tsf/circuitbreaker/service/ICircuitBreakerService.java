package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.List;
import java.util.Set;

import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;

/**
 * 熔断服务：请求前获取许可，请求后记录结果。
 */
public interface ICircuitBreakerService {

    /**
     * @return false when the call must not be sent
     */
    boolean tryAcquirePermission(String service, String method, String api);

    /**
     * @param responseTime in milliseconds
     */
    void handleSuccessfulServiceRequest(String service, String method, String api, long responseTime, Server instance);

    void handleFailedServiceRequest(String service, String method, String api, Server instance, Throwable t);

    /**
     * @return the instances of serverList's service that are open; null when the service has no rule
     */
    Set<Server> getOpenInstances(String serviceName, List<Server> serverList);

    CircuitBreakerState getState(String serviceName, String method, String api, Server instance);
}
