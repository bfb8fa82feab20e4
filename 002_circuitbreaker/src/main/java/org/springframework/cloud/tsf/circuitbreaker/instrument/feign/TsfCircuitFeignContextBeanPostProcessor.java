package org.springframework.cloud.tsf.circuitbreaker.instrument.feign;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;

/**
 * Puts a {@link FeignContext} in front of the application's one, which hands out a Feign client's
 * {@link LoadBalancerFeignClient} as one whose calls go through a {@link TsfCircuitBreakerFeignClientWrapper}
 * before they are load-balanced, so the wrapper sees http://service/path and the instance is chosen
 * inside it. Any other {@link Client} is handed on unchanged.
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
        if (!(instance instanceof LoadBalancerFeignClient)) {
            return instance;
        }
        return new TsfCircuitBreakerLoadBalancerFeignClient(((LoadBalancerFeignClient) instance).getDelegate());
    }

    /**
     * Load-balances every call inside a {@link TsfCircuitBreakerFeignClientWrapper}. Its
     * {@link #getDelegate()} is still the plain client, which a Feign client with a url calls directly.
     */
    private class TsfCircuitBreakerLoadBalancerFeignClient extends LoadBalancerFeignClient {

        private final Client wrapper = new TsfCircuitBreakerFeignClientWrapper(super::execute);

        TsfCircuitBreakerLoadBalancerFeignClient(Client delegate) {
            super(delegate, cachingFactory, clientFactory);
        }

        @Override
        public Response execute(Request request, Request.Options options) throws IOException {
            return wrapper.execute(request, options);
        }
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
        public <T> T getInstanceWithoutAncestors(String name, Class<T> type) {
            return delegate.getInstanceWithoutAncestors(name, type);
        }

        @Override
        public <T> Map<String, T> getInstances(String name, Class<T> type) {
            return delegate.getInstances(name, type);
        }

        @Override
        public <T> Map<String, T> getInstancesWithoutAncestors(String name, Class<T> type) {
            return delegate.getInstancesWithoutAncestors(name, type);
        }

        @Override
        public void destroy() {
            delegate.destroy();
        }
    }
}
