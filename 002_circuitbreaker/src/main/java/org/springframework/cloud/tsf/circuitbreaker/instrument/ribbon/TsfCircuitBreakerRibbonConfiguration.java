package org.springframework.cloud.tsf.circuitbreaker.instrument.ribbon;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListFilter;
import com.netflix.loadbalancer.ServerListUpdater;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;

import java.util.List;

import org.springframework.context.annotation.Bean;

/**
 * Given to every Ribbon client (each has a context of its own) by
 * {@code @RibbonClients(defaultConfiguration = ...)}; not a {@code @Configuration}, so component
 * scanning leaves it out of the application's own context. Its load balancer is Ribbon's default one,
 * joined to {@link TsfRibbonCircuitBreakerLoadbalancer}. The permission check sits in
 * {@code chooseServer} because Ribbon turns an exception of the rule into "no server".
 */
public class TsfCircuitBreakerRibbonConfiguration {

    @Bean
    public ILoadBalancer ribbonLoadBalancer(IClientConfig config, ServerList<Server> serverList, ServerListFilter<Server> serverListFilter,
                                            IRule rule, IPing ping, ServerListUpdater serverListUpdater,
                                            TsfRibbonCircuitBreakerLoadbalancer circuitBreakerLoadbalancer) {
        return new CircuitBreakerLoadBalancer(config, rule, ping, serverList, serverListFilter, serverListUpdater, circuitBreakerLoadbalancer);
    }

    static class CircuitBreakerLoadBalancer extends ZoneAwareLoadBalancer<Server> {

        private final TsfRibbonCircuitBreakerLoadbalancer circuitBreakerLoadbalancer;

        CircuitBreakerLoadBalancer(IClientConfig config, IRule rule, IPing ping, ServerList<Server> serverList,
                                   ServerListFilter<Server> filter, ServerListUpdater updater, TsfRibbonCircuitBreakerLoadbalancer circuitBreakerLoadbalancer) {
            super(config, rule, ping, serverList, filter, updater);
            this.circuitBreakerLoadbalancer = circuitBreakerLoadbalancer;
        }

        @Override
        public Server chooseServer(Object key) {
            circuitBreakerLoadbalancer.beforeChoose(getName());
            Server server = super.chooseServer(key);
            circuitBreakerLoadbalancer.afterChoose(server);
            return server;
        }

        /**
         * The rule chooses among these, so open instances are left out; null while the super
         * constructor runs.
         */
        @Override
        public List<Server> getAllServers() {
            List<Server> servers = super.getAllServers();
            return circuitBreakerLoadbalancer == null ? servers : circuitBreakerLoadbalancer.leaveOutOpenInstances(getName(), servers);
        }

        @Override
        public List<Server> getReachableServers() {
            List<Server> servers = super.getReachableServers();
            return circuitBreakerLoadbalancer == null ? servers : circuitBreakerLoadbalancer.leaveOutOpenInstances(getName(), servers);
        }
    }
}
