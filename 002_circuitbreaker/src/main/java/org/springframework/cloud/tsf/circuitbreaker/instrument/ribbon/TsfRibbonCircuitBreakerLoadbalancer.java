package org.springframework.cloud.tsf.circuitbreaker.instrument.ribbon;

import com.netflix.loadbalancer.Server;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.cloud.tsf.circuitbreaker.config.TsfCircuitBreakerAutoConfiguration;
import org.springframework.cloud.tsf.circuitbreaker.instrument.CircuitBreakerInstrumentHelper;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;
import org.springframework.tsf.core.TsfContextCore;
import org.springframework.tsf.core.util.TsfUnitCoreUtil;

/**
 * The circuit breaker's part in every Ribbon client's choice of server (see
 * {@link TsfCircuitBreakerRibbonConfiguration}): the permission check before, the open instances
 * left out, and the chosen instance recorded after. Calls stay in the application's own namespace.
 */
public class TsfRibbonCircuitBreakerLoadbalancer {

    /**
     * Forgets the previous choice, then throws when the breaker of the service (or of the API in
     * {@link TsfContextCore}) refuses the call.
     */
    public void beforeChoose(String serviceName) {
        CircuitBreakerInstrumentHelper.clear();
        if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
            return;
        }
        String namespaceId = TsfCircuitBreakerAutoConfiguration.getNamespaceId();
        String method = TsfContextCore.getRequestHttpMethod();
        String api = TsfContextCore.getDownstreamApi();
        if (!CircuitBreakerService.getInstance().tryAcquirePermission(namespaceId, serviceName, method, api)) {
            throw new IllegalStateException(CircuitBreakerUtil.generateCircuitBreakerExceptionMsg(namespaceId, serviceName, method, api));
        }
    }

    public List<Server> leaveOutOpenInstances(String serviceName, List<Server> servers) {
        if (TsfUnitCoreUtil.isTransToOtherNamespace()) {
            return servers;
        }
        Set<Server> openInstances = CircuitBreakerService.getInstance().getAllNamespaceOpenInstances(serviceName, servers);
        if (openInstances == null || openInstances.isEmpty()) {
            return servers;
        }
        return servers.stream().filter(server -> !openInstances.contains(server)).collect(Collectors.toList());
    }

    public void afterChoose(Server server) {
        if (server != null && !TsfUnitCoreUtil.isTransToOtherNamespace()) {
            CircuitBreakerInstrumentHelper.setDownstream(server, TsfCircuitBreakerAutoConfiguration.getNamespaceId());
        }
    }
}
