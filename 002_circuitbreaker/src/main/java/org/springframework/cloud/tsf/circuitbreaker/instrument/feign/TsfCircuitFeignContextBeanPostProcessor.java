package org.springframework.cloud.tsf.circuitbreaker.instrument.feign;

import feign.Client;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;

/**
 * Puts a {@link FeignContext} in front of the application's one, which hands out every Feign
 * client's {@link Client} as a {@link TsfCircuitBreakerFeignClientWrapper} around the load-balancing
 * client, so the wrapper sees http://service/path and the instance is chosen inside it.
 */
public class TsfCircuitFeignContextBeanPostProcessor implements BeanPostProcessor {

    private final CachingSpringLoadBalancerFactory cachingFactory;
    private final SpringClientFactory clientFactory;

    public TsfCircuitFeignContextBeanPostProcessor(CachingSpringLoadBalancerFactory cachingFactory, SpringClientFactory clientFactory) {
        this.cachingFactory = cachingFactory;
        this.clientFactory = clientFactory;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof FeignContext && !(bean instanceof TsfCircuitFeignContext)) {
            return new TsfCircuitFeignContext((FeignContext) bean);
        }
        return bean;
    }

    private Object wrap(Object instance) {
        if (!(instance instanceof Client) || instance instanceof TsfCircuitBreakerFeignClientWrapper) {
            return instance;
        }
        Client client = (Client) instance;
        if (!(client instanceof LoadBalancerFeignClient)) {
            client = new LoadBalancerFeignClient(client, cachingFactory, clientFactory);
        }
        return new TsfCircuitBreakerFeignClientWrapper(client);
    }

    private class TsfCircuitFeignContext extends FeignContext {

        private final FeignContext delegate;

        TsfCircuitFeignContext(FeignContext delegate) {
            this.delegate = delegate;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getInstance(String name, Class<T> type) {
            return (T) wrap(delegate.getInstance(name, type));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getInstanceWithoutAncestors(String name, Class<T> type) {
            return (T) wrap(delegate.getInstanceWithoutAncestors(name, type));
        }

        @Override
        public <T> Map<String, T> getInstances(String name, Class<T> type) {
            return wrapAll(delegate.getInstances(name, type));
        }

        @Override
        public <T> Map<String, T> getInstancesWithoutAncestors(String name, Class<T> type) {
            return wrapAll(delegate.getInstancesWithoutAncestors(name, type));
        }

        @SuppressWarnings("unchecked")
        private <T> Map<String, T> wrapAll(Map<String, T> instances) {
            if (instances == null) {
                return null;
            }
            Map<String, T> wrapped = new LinkedHashMap<>();
            instances.forEach((key, value) -> wrapped.put(key, (T) wrap(value)));
            return wrapped;
        }

        @Override
        public void destroy() {
            delegate.destroy();
        }
    }
}
