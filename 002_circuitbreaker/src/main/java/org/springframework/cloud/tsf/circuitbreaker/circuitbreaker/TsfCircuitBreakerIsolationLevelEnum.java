/*
 * The scopes a breaker can cover: a whole service, one instance or one API.
 */
package org.springframework.cloud.tsf.circuitbreaker.circuitbreaker;

/**
 * 熔断隔离级别：服务、实例、API。
 */
public enum TsfCircuitBreakerIsolationLevelEnum {
    SERVICE, INSTANCE, API
}
