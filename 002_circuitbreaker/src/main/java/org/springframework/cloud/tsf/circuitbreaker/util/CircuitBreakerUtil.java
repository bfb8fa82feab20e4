/*
 * Builds the string keys and messages used to name and report circuit breakers, and attaches
 * state-change listeners to a breaker. Names join namespace, service and API with '#', or
 * arbitrary keys with '_'. The exception message asks the shared CircuitBreakerService for the
 * service's isolation level to decide how much detail to include.
 */
package org.springframework.cloud.tsf.circuitbreaker.util;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreaker;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;

public class CircuitBreakerUtil {

  public static final String CIRCUIT_BREAKER_SEPARATOR = "_";

  /**
   * Joins with the separator, e.g. append("ns", "svc") gives "ns_svc".
   */
  public static String append(String... keys) {
    return StringUtils.join(keys, CIRCUIT_BREAKER_SEPARATOR);
  }

  public static void registerConsumer(TsfCircuitBreaker circuitBreaker, Collection<StateTransmitEventConsumer> eventConsumers) {
    // A null collection leaves the breaker without listeners instead of failing.
    if (eventConsumers != null) { // 注册状态变化监听器
      circuitBreaker.registerEventConsumer(eventConsumers);
    }
  }

  /**
   * get熔断异常信息
   * @param targetNamespaceId
   * @param serviceName
   * @param method
   * @param api
   * @return
   */
  public static String generateCircuitBreakerExceptionMsg(String targetNamespaceId, String serviceName, String method,
      String api) {
    TsfCircuitBreakerIsolationLevelEnum isolationLevel = CircuitBreakerService.getInstance()
        .getServiceCircuitIsolationLevel(targetNamespaceId, serviceName);
    StringBuilder sb = new StringBuilder("[Circuit Breaker Exception]")
        .append("IsolationLevel = ").append(isolationLevel)
        .append(", Target NamespaceId =").append(targetNamespaceId)
        .append(", Service = ").append(serviceName);
    // Only API-level isolation adds the path and method; any other level names just the namespace
    // and service.
    if (isolationLevel == TsfCircuitBreakerIsolationLevelEnum.API) {
      sb.append(", API=").append(api).append(", Method=").append(method);
    }
    return sb.append("'s circuit-breaker is in OPEN state.").toString();
  }

  /**
   *
   * get格式化apiName, apiMethod
   * @param path
   * @param method
   * @return
   */
  public static String getFormatApi(String path, String method) {
    return new StringBuilder().append("(path='").append(path).append('\'').append(", method='").append(method).append('\'').append(')')
        .toString();
  }

  public static String getApiCircuitBreakerName(String targetNamespaceId, String serviceName, String path, String method) {
    // E.g. ("ns", "svc", "/users/{id}", "GET") gives "ns#svc#(path='/users/{id}', method='GET')",
    // the form buildTrie passes to the factory.
    return targetNamespaceId + "#" + serviceName + "#" + getFormatApi(path, method);
  }

  public static String getInstanceCircuitBreakerName(String host, int port) {
    return host + ":" + port;
  }

  public static String getServiceCircuitBreakerName(String targetNamespaceId, String serviceName) {
    return targetNamespaceId + "#" + serviceName;
  }

  public static boolean isPathParamApi(String circuitBreakerName) {
    if (StringUtils.isEmpty(circuitBreakerName)) {
      return false;
    }
    // True when a '{' comes before a '}', e.g. a name holding /users/{id}. With no braces both
    // indexes are -1, so the difference is 0 and the result is false. A '{' with no '}' gives a
    // positive difference and also false.
    return circuitBreakerName.indexOf('{') - circuitBreakerName.indexOf('}') < 0;
  }

}
