/*
 * Its constructor copies the ACL token, namespace id and application name into static fields, so
 * code outside the context can read them through static getters once this configuration exists. It
 * also provides a file cache client and a Consul client when none is defined, and a rule loader
 * built on that client.
 */
package org.springframework.cloud.tsf.circuitbreaker.config;

import com.tencent.tsf.consul.TsfConsulClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.tsf.circuitbreaker.rule.TsfCircuitBreakerConsulKVLoader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.cache.FileCacheClient;

/**
 * Loads circuit breaker rules from Consul KV, under circuitbreaker/{tsf_namespace_id}/{spring.application.name}/.
 */
@Configuration
@EnableTsfScheduling
public class TsfCircuitBreakerAutoConfiguration {

    /**
     * These are static and rewritten on every construction, so a later context overwrites the
     * values that all readers see; before the first construction they are null.
     */
    private static String aclToken;
    private static String namespaceId;
    private static String applicationName;

    /**
     * The token falls back through tsf_token, consul.token, CONSUL_TOKEN,
     * spring.cloud.consul.token and SPRING_CLOUD_CONSUL_TOKEN, and ends as an empty string when
     * none is set; the namespace id and application name likewise default to empty, not null.
     */
    public TsfCircuitBreakerAutoConfiguration(
            @Value("${tsf_token:${consul.token:${CONSUL_TOKEN:${spring.cloud.consul.token:${SPRING_CLOUD_CONSUL_TOKEN:}}}}}") String token,
            @Value("${tsf_namespace_id:}") String tsfNamespaceId,
            @Value("${spring.application.name:}") String springApplicationName) {
        aclToken = token;
        namespaceId = tsfNamespaceId;
        applicationName = springApplicationName;
    }

    public static String getAclToken() {
        return aclToken;
    }

    public static String getNamespaceId() {
        return namespaceId;
    }

    public static String getApplicationName() {
        return applicationName;
    }

    @Bean
    @ConditionalOnMissingBean
    public FileCacheClient fileCacheClient() {
        return new FileCacheClient();
    }

    /**
     * Defaults to localhost:8500 when the Spring Cloud Consul host and port are unset; an
     * application's own TsfConsulClient bean takes its place.
     */
    @Bean
    @ConditionalOnMissingBean
    public TsfConsulClient tsfConsulClient(@Value("${spring.cloud.consul.host:localhost}") String host,
                                           @Value("${spring.cloud.consul.port:8500}") int port) {
        return new TsfConsulClient(host, port);
    }

    /**
     * Not conditional, so the loader is created whenever this configuration is, using whichever
     * TsfConsulClient the context holds.
     */
    @Bean
    public TsfCircuitBreakerConsulKVLoader tsfCircuitBreakerConsulKVLoader(TsfConsulClient tsfConsulClient) {
        return new TsfCircuitBreakerConsulKVLoader(tsfConsulClient);
    }
}
