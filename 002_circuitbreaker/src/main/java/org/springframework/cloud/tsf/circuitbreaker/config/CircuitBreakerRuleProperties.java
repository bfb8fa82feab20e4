package org.springframework.cloud.tsf.circuitbreaker.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;

/**
 * Circuit breaker rules from the application's properties, under tsf.circuit-breaker.rules.
 */
@ConfigurationProperties("tsf.circuit-breaker")
public class CircuitBreakerRuleProperties {

    private List<CircuitBreakerRule> rules = new ArrayList<>();

    public List<CircuitBreakerRule> getRules() {
        return rules;
    }

    /**
     * The rules are taken in now, as the Consul loader does for its rules.
     */
    public void setRules(List<CircuitBreakerRule> rules) {
        long effectTime = System.currentTimeMillis();
        rules.forEach(rule -> rule.setEffectTime(effectTime));
        this.rules = rules;
    }
}
