/*
 * Spring Boot auto-configuration that wires TSF circuit breaking into outbound calls and gateway
 * routes when feign.hystrix.enabled is false or unset. It initializes the singleton
 * CircuitBreakerService from every StateTransmitEventConsumer bean, the configured rules, the file
 * cache client, the event collector and the republish flag, then exposes that same instance as a
 * bean. Nested configurations attach interceptors to RestTemplate and AsyncRestTemplate beans,
 * covering both templates already in the context and those initialized later. They also register
 * Zuul or Spring Cloud Gateway filters when those libraries are on the classpath. Every Ribbon
 * client gets TsfCircuitBreakerRibbonConfiguration as its default configuration.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import feign.Feign;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.tsf.circuitbreaker.event.CircuitBreakerEventCollector;
import org.springframework.cloud.tsf.circuitbreaker.event.StateTransmitEventConsumer;
import org.springframework.cloud.tsf.circuitbreaker.instrument.async.TsfCircuitBreakerAsyncRestTemplateInterceptor;
import org.springframework.cloud.tsf.circuitbreaker.instrument.feign.TsfCircuitFeignContextBeanPostProcessor;
import org.springframework.cloud.tsf.circuitbreaker.instrument.rest.TsfCircuitBreakerRestTemplateInterceptor;
import org.springframework.cloud.tsf.circuitbreaker.instrument.ribbon.TsfCircuitBreakerRibbonConfiguration;
import org.springframework.cloud.tsf.circuitbreaker.instrument.ribbon.TsfRibbonCircuitBreakerLoadbalancer;
import org.springframework.cloud.tsf.circuitbreaker.instrument.scg.TsfGatewayCircuitBreakerFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.scg.TsfGatewayCircuitBreakerStatusRecordFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.zuul.TsfGatewayCircuitBreakerErrorFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.zuul.TsfGatewayCircuitBreakerPostRouteFilter;
import org.springframework.cloud.tsf.circuitbreaker.instrument.zuul.TsfGatewayCircuitBreakerPreRouteFilter;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.tsf.core.cache.FileCacheClient;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

@Configuration
@ImportAutoConfiguration(TsfCircuitBreakerEventConfiguration.class)
@EnableConfigurationProperties(CircuitBreakerRuleProperties.class)
@ConditionalOnProperty(name = "feign.hystrix.enabled", havingValue = "false", matchIfMissing = true)
@AutoConfigureAfter(FeignAutoConfiguration.class)
@RibbonClients(defaultConfiguration = TsfCircuitBreakerRibbonConfiguration.class)
public class TsfCircuitBreakerFilterAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(TsfCircuitBreakerFilterAutoConfiguration.class);

    /**
     * Bound from the enabled configuration properties. Its rule list is passed into
     * CircuitBreakerService.init.
     */
    @Autowired
    CircuitBreakerRuleProperties circuitBreakerRuleProperties;

    @Autowired
    private CircuitBreakerEventCollector eventCollector;

    @Autowired
    private FileCacheClient fileCacheClient;


    /**
     * Injected from tsf.circuit-breaker.republish, defaulting to true when the property is absent,
     * and passed to CircuitBreakerService.init unchanged.
     */
    @Value("${tsf.circuit-breaker.republish:true}")
    private boolean republish = true;

    /**
     * Created only when Feign is on the classpath. It needs CachingSpringLoadBalancerFactory and
     * SpringClientFactory beans to exist in the context.
     */
    @Bean
    @ConditionalOnClass(Feign.class)
    TsfCircuitFeignContextBeanPostProcessor tsfCircuitFeignContextBeanPostProcessor(CachingSpringLoadBalancerFactory cachingFactory, SpringClientFactory clientFactory) {
        return new TsfCircuitFeignContextBeanPostProcessor(cachingFactory, clientFactory);
    }

    /**
     * ConditionalOnMissingBean lets an application define its own
     * TsfRibbonCircuitBreakerLoadbalancer bean in place of this one.
     */
    @Bean
    @ConditionalOnMissingBean
    TsfRibbonCircuitBreakerLoadbalancer tsfRibbonCircuitBreakerLoadbalancer() {
        return new TsfRibbonCircuitBreakerLoadbalancer();
    }

    /**
     * Casts the factory to DefaultListableBeanFactory to list every StateTransmitEventConsumer
     * bean by type; a factory of another type would make the cast throw ClassCastException. init
     * runs on the shared singleton, and that same instance is returned. The Spring bean and direct
     * CircuitBreakerService.getInstance() callers therefore see one initialized object.
     */
    @Bean
    CircuitBreakerService circuitBreakerService(BeanFactory beanFactory) {

        DefaultListableBeanFactory defaultListableBeanFactory=(DefaultListableBeanFactory)beanFactory;
        final Map<String, StateTransmitEventConsumer> consumerMap =  defaultListableBeanFactory.getBeansOfType(StateTransmitEventConsumer.class);
        CircuitBreakerService.getInstance().init(consumerMap.values(), circuitBreakerRuleProperties.getRules(), fileCacheClient, eventCollector, republish);
        return CircuitBreakerService.getInstance();
    }

    /**
     * Applies only when RestTemplate is on the classpath. It implements ApplicationContextAware so
     * the post-processor bean method can look up RestTemplate beans through the stored context.
     */
    @Configuration
    @ConditionalOnClass(RestTemplate.class)
    static class TsfCircuitBreakerRestTemplateConfig implements ApplicationContextAware {

        private ApplicationContext context;

        @Bean
        public TsfCircuitBreakerRestTemplateInterceptor tsfCircuitBreakerRestTemplateInterceptor() {
            return new TsfCircuitBreakerRestTemplateInterceptor();
        }

        /**
         * Covers two paths. RestTemplate beans found in the context now get the interceptor
         * appended here. Templates initialized after the returned post-processor is registered get
         * it in postProcessAfterInitialization. If no templates are found, only the second path
         * remains.
         */
        @Bean
        BeanPostProcessor tsfCircuitBreakerRestTemplateInterceptorPostProcessor(TsfCircuitBreakerRestTemplateInterceptor tsfCircuitBreakerRestTemplateInterceptor) {
            Map<String, RestTemplate> beans = context.getBeansOfType(RestTemplate.class);

            if (null == beans || beans.isEmpty()) {
                return new TsfCircuitBreakerInterceptorPostProcessor(tsfCircuitBreakerRestTemplateInterceptor);
            }

            for (RestTemplate restTemplate : beans.values()) {
                List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                // The contains check stops the same interceptor instance from being added twice to
                // a template that already carries it, whichever path added it.
                if (null != interceptors && !interceptors.contains(tsfCircuitBreakerRestTemplateInterceptor)) {
                    interceptors.add(tsfCircuitBreakerRestTemplateInterceptor);
                }

                // Runs for every template found, including ones whose list was left unchanged.
                restTemplate.setInterceptors(interceptors);
            }

            return new TsfCircuitBreakerInterceptorPostProcessor(tsfCircuitBreakerRestTemplateInterceptor);
        }

        /**
         * Adds the shared interceptor to each RestTemplate after that bean's initialization and
         * returns the same bean. Beans of any other type pass through untouched.
         */
        private static class TsfCircuitBreakerInterceptorPostProcessor implements BeanPostProcessor {

            private TsfCircuitBreakerRestTemplateInterceptor tsfCircuitBreakerRestTemplateInterceptor;

            TsfCircuitBreakerInterceptorPostProcessor(TsfCircuitBreakerRestTemplateInterceptor tsfCircuitBreakerRestTemplateInterceptor) {
                this.tsfCircuitBreakerRestTemplateInterceptor = tsfCircuitBreakerRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if (bean instanceof RestTemplate) {
                    RestTemplate restTemplate = (RestTemplate) bean;
                    List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfCircuitBreakerRestTemplateInterceptor)) {
                        interceptors.add(tsfCircuitBreakerRestTemplateInterceptor);
                        restTemplate.setInterceptors(interceptors);
                    }
                }

                return bean;
            }
        }

        /**
         * Spring calls this while initializing the configuration instance, which sets the context
         * read by the post-processor bean method.
         */
        @Override
        public void setApplicationContext(ApplicationContext context) throws BeansException {
            this.context = context;
        }

    }

    @Deprecated
    @Configuration
    @ConditionalOnClass(AsyncRestTemplate.class)
    static class TsfCircuitBreakerAsyncRestTemplateConfig implements ApplicationContextAware {

        private ApplicationContext context;

        @Bean
        public TsfCircuitBreakerAsyncRestTemplateInterceptor tsfCircuitBreakerAsyncRestTemplateInterceptor() {
            return new TsfCircuitBreakerAsyncRestTemplateInterceptor();
        }

        @Bean
        BeanPostProcessor tsfCircuitBreakerAsyncRestTemplateInterceptorPostProcessor(TsfCircuitBreakerAsyncRestTemplateInterceptor tsfCircuitBreakerAsyncRestTemplateInterceptor) {
            Map<String, AsyncRestTemplate> beans = context.getBeansOfType(AsyncRestTemplate.class);

            if (null == beans || beans.isEmpty()) {
                return new TsfCircuitBreakerAsyncRestTemplatePostProcessor(tsfCircuitBreakerAsyncRestTemplateInterceptor);
            }

            for (AsyncRestTemplate asyncRestTemplate : beans.values()) {
                List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                // Unlike the RestTemplate path, the list is sorted and set back only when the
                // interceptor was actually added, so templates already carrying it are left alone.
                if (null != interceptors && !interceptors.contains(tsfCircuitBreakerAsyncRestTemplateInterceptor)) {
                    interceptors.add(tsfCircuitBreakerAsyncRestTemplateInterceptor);
                    AnnotationAwareOrderComparator.sort(interceptors);
                    asyncRestTemplate.setInterceptors(interceptors);
                }

            }

            return new TsfCircuitBreakerAsyncRestTemplatePostProcessor(tsfCircuitBreakerAsyncRestTemplateInterceptor);
        }

        private static class TsfCircuitBreakerAsyncRestTemplatePostProcessor implements BeanPostProcessor {

            private TsfCircuitBreakerAsyncRestTemplateInterceptor tsfCircuitBreakerAsyncRestTemplateInterceptor;

            TsfCircuitBreakerAsyncRestTemplatePostProcessor(TsfCircuitBreakerAsyncRestTemplateInterceptor tsfCircuitBreakerAsyncRestTemplateInterceptor) {
                this.tsfCircuitBreakerAsyncRestTemplateInterceptor = tsfCircuitBreakerAsyncRestTemplateInterceptor;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                // Templates initialized after this post-processor is registered go through the
                // same check, append, sort and set sequence as the existing ones above.
                if (bean instanceof AsyncRestTemplate) {
                    AsyncRestTemplate asyncRestTemplate = (AsyncRestTemplate) bean;
                    List<AsyncClientHttpRequestInterceptor> interceptors = asyncRestTemplate.getInterceptors();
                    if (null != interceptors && !interceptors.contains(tsfCircuitBreakerAsyncRestTemplateInterceptor)) {
                        interceptors.add(tsfCircuitBreakerAsyncRestTemplateInterceptor);
                        AnnotationAwareOrderComparator.sort(interceptors);
                        asyncRestTemplate.setInterceptors(interceptors);
                    }
                }

                return bean;
            }
        }

        @Override
        public void setApplicationContext(ApplicationContext context) throws BeansException {
            this.context = context;
        }

    }

    /**
     * Registered only when Zuul's ZuulFilter class is on the classpath. The pre-route, post-route
     * and error filters each back off if the application defines its own bean of that type.
     */
    @Configuration
    @ConditionalOnClass(name = "com.netflix.zuul.ZuulFilter")
    static class TsfZuulFilterConfig {

        @Bean
        @ConditionalOnMissingBean
        public TsfGatewayCircuitBreakerPreRouteFilter tsfGatewayCircuitBreakerPreRouteFilter() {
            return new TsfGatewayCircuitBreakerPreRouteFilter();
        }

        @Bean
        @ConditionalOnMissingBean
        public TsfGatewayCircuitBreakerPostRouteFilter tsfGatewayCircuitBreakerPostRouteFilter() {
            return new TsfGatewayCircuitBreakerPostRouteFilter();
        }

        @Bean
        @ConditionalOnMissingBean
        public TsfGatewayCircuitBreakerErrorFilter tsfGatewayCircuitBreakerErrorFilter() {
            return new TsfGatewayCircuitBreakerErrorFilter();
        }

    }

    /**
     * Registered only when Spring Cloud Gateway's GlobalFilter class is on the classpath. Each
     * filter here can be replaced by an application-defined bean of its type.
     */
    @Configuration
    @ConditionalOnClass(name = "org.springframework.cloud.gateway.filter.GlobalFilter")
    static class TsfScgFilterConfig {

        @Bean
        @ConditionalOnMissingBean
        public TsfGatewayCircuitBreakerFilter tsfGatewayCircuitBreakerFilter() {
            return new TsfGatewayCircuitBreakerFilter();
        }

        @Bean
        @ConditionalOnMissingBean
        public TsfGatewayCircuitBreakerStatusRecordFilter tsfGatewayCircuitBreakerStatusRecordFilter() {
            return new TsfGatewayCircuitBreakerStatusRecordFilter();
        }
    }

}
