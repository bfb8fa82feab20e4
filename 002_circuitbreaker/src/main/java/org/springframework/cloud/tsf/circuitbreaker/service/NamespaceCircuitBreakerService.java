/*
 * Keeps the circuit breakers of one namespace, one delegate per target service, and routes each
 * call to the delegate of its service. updateCircuitBreakerRule builds that delegate by isolation
 * level and replaces any earlier one: per instance, per API through a trie, or one breaker for the
 * whole service. disableCircuitBreaker removes it. A service with no delegate is treated as
 * ungoverned: calls are allowed, results are dropped, its open instances come back null and its
 * state is UNREGISTERED.
 */
package org.springframework.cloud.tsf.circuitbreaker.service;

import com.netflix.loadbalancer.Server;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerFactory;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerAPITrie;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;

/**
 * 一个命名空间下的熔断服务：每个目标服务一个，按规则的隔离级别构建。没有规则的服务放行所有请求。
 */
public class NamespaceCircuitBreakerService implements ICircuitBreakerService {

    /**
     * Used to name whole-service breakers.
     */
    private final String namespaceId;
    /**
     * Passed to every breaker built here, so state changes reach these consumers.
     */
    private final Collection<StateTransmitEventConsumer> eventConsumers;
    /**
     * Maps target service name to its delegate. It is a ConcurrentHashMap, so lookups during
     * requests and replacement by rule updates need no extra locking.
     */
    private final Map<String, ICircuitBreakerService> serviceMap = new ConcurrentHashMap<>();
    /**
     * Same keys as serviceMap, holding the level each delegate was built for.
     */
    private final Map<String, TsfCircuitBreakerIsolationLevelEnum> isolationLevelMap = new ConcurrentHashMap<>();

    public NamespaceCircuitBreakerService(String namespaceId, Collection<StateTransmitEventConsumer> eventConsumers) {
        this.namespaceId = namespaceId;
        this.eventConsumers = eventConsumers;
    }

    /**
     * Replaces the service's breakers with new ones built from the rule, so their state starts over.
     */
    public void updateCircuitBreakerRule(CircuitBreakerRule rule) {
        // The rule must have a non-null isolation level, because a switch on a null enum throws
        // NullPointerException; CircuitBreakerRule.validate() rejects such rules.
        String serviceName = rule.getTargetServiceName();
        ICircuitBreakerService service;
        switch (rule.getIsolationLevel()) {
            case INSTANCE:
                service = new InstanceCircuitBreakerService(rule, eventConsumers, serviceName);
                break;
            case API:
                // ApiCircuitBreakerService.find looks up this trie on every call.
                CircuitBreakerAPITrie trie = new CircuitBreakerAPITrie();
                trie.buildTrie(rule, eventConsumers);
                service = new ApiCircuitBreakerService(trie);
                break;
            // Covers SERVICE and any other level: one breaker named from namespace and service,
            // configured by the first strategy only. Later strategies in the list are not used on
            // this path.
            default:
                service = new SingleTsfCircuitBreakerService(CircuitBreakerFactory.newTsfCircuitBreaker(
                        CircuitBreakerUtil.getServiceCircuitBreakerName(namespaceId, serviceName), rule, rule.getStrategyList().get(0)),
                        eventConsumers);
        }
        // put replaces the previous delegate, so the old breakers' counts and open state are
        // dropped.
        serviceMap.put(serviceName, service);
        isolationLevelMap.put(serviceName, rule.getIsolationLevel());
    }

    /**
     * @return true when the service had a rule
     */
    public boolean disableCircuitBreaker(String serviceName) {
        // Both maps are cleared, so afterwards the service falls back to the no-rule behaviour of
        // the methods below.
        isolationLevelMap.remove(serviceName);
        return serviceMap.remove(serviceName) != null;
    }

    public TsfCircuitBreakerIsolationLevelEnum getServiceCircuitIsolationLevel(String serviceName) {
        TsfCircuitBreakerIsolationLevelEnum level = isolationLevelMap.get(serviceName);
        // Without a rule the level reads as SERVICE, the same level the default branch above
        // builds.
        return level == null ? TsfCircuitBreakerIsolationLevelEnum.SERVICE : level;
    }

    @Override
    public boolean tryAcquirePermission(String service, String method, String api) {
        ICircuitBreakerService delegate = serviceMap.get(service);
        // No delegate means no rule, so the call is allowed.
        return delegate == null || delegate.tryAcquirePermission(service, method, api);
    }

    @Override
    public void handleSuccessfulServiceRequest(String service, String method, String api, long responseTime, Server instance) {
        ICircuitBreakerService delegate = serviceMap.get(service);
        // Results for a service without a rule are dropped.
        if (delegate != null) {
            delegate.handleSuccessfulServiceRequest(service, method, api, responseTime, instance);
        }
    }

    @Override
    public void handleFailedServiceRequest(String service, String method, String api, Server instance, Throwable t) {
        ICircuitBreakerService delegate = serviceMap.get(service);
        if (delegate != null) {
            delegate.handleFailedServiceRequest(service, method, api, instance, t);
        }
    }

    @Override
    public Set<Server> getOpenInstances(String serviceName, List<Server> serverList) {
        ICircuitBreakerService delegate = serviceMap.get(serviceName);
        // null rather than an empty set marks a service with no rule.
        return delegate == null ? null : delegate.getOpenInstances(serviceName, serverList);
    }

    @Override
    public CircuitBreakerState getState(String serviceName, String method, String api, Server instance) {
        ICircuitBreakerService delegate = serviceMap.get(serviceName);
        // UNREGISTERED marks a service with no rule.
        return delegate == null ? CircuitBreakerState.UNREGISTERED : delegate.getState(serviceName, method, api, instance);
    }

    /**
     * API isolation: the breaker found in the trie by method and path; an API with none is not governed.
     */
    private static class ApiCircuitBreakerService implements ICircuitBreakerService {

        /**
         * Set once per rule update and never changed here.
         */
        private final CircuitBreakerAPITrie trie;

        ApiCircuitBreakerService(CircuitBreakerAPITrie trie) {
            this.trie = trie;
        }

        private ICircuitBreakerService find(String method, String api) {
            // A missing method or path skips the trie lookup and counts as no breaker, so such a
            // call is allowed and not recorded.
            return method == null || api == null ? null : trie.search(method, api);
        }

        @Override
        public boolean tryAcquirePermission(String service, String method, String api) {
            ICircuitBreakerService breaker = find(method, api);
            // An API with no breaker in the trie is allowed.
            return breaker == null || breaker.tryAcquirePermission(service, method, api);
        }

        @Override
        public void handleSuccessfulServiceRequest(String service, String method, String api, long responseTime, Server instance) {
            ICircuitBreakerService breaker = find(method, api);
            if (breaker != null) {
                breaker.handleSuccessfulServiceRequest(service, method, api, responseTime, instance);
            }
        }

        @Override
        public void handleFailedServiceRequest(String service, String method, String api, Server instance, Throwable t) {
            ICircuitBreakerService breaker = find(method, api);
            if (breaker != null) {
                breaker.handleFailedServiceRequest(service, method, api, instance, t);
            }
        }

        @Override
        public Set<Server> getOpenInstances(String serviceName, List<Server> serverList) {
            // API isolation never removes instances from load balancing.
            return Collections.emptySet();
        }

        @Override
        public CircuitBreakerState getState(String serviceName, String method, String api, Server instance) {
            ICircuitBreakerService breaker = find(method, api);
            // UNREGISTERED is also returned for an API the rule does not cover.
            return breaker == null ? CircuitBreakerState.UNREGISTERED : breaker.getState(serviceName, method, api, instance);
        }
    }
}
