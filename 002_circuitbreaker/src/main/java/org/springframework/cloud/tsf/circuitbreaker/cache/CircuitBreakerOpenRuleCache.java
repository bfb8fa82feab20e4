/*
 * Holds two maps behind plain getters and setters: one from string keys to circuit breaker rules,
 * and one from string keys to booleans. The maps are stored as given, so callers that pass a map
 * in and later change it share those changes.
 */
package org.springframework.cloud.tsf.circuitbreaker.cache;

import java.util.Map;

import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;

public class CircuitBreakerOpenRuleCache {

    /**
     * Stays null under the no-argument constructor until setOpenRules or the two-argument
     * constructor supplies a map. The same holds for the field below with its own setter.
     */
    private Map<String, CircuitBreakerRule> openRules;
    private Map<String, Boolean> pathParamOpenRules;

    public CircuitBreakerOpenRuleCache() {
    }

    public CircuitBreakerOpenRuleCache(Map<String, CircuitBreakerRule> openRules, Map<String, Boolean> pathParamOpenRules) {
        this.openRules = openRules;
        this.pathParamOpenRules = pathParamOpenRules;
    }

    public Map<String, CircuitBreakerRule> getOpenRules() {
        return openRules;
    }

    public void setOpenRules(Map<String, CircuitBreakerRule> openRules) {
        this.openRules = openRules;
    }

    public Map<String, Boolean> getPathParamOpenRules() {
        return pathParamOpenRules;
    }

    public void setPathParamOpenRules(Map<String, Boolean> pathParamOpenRules) {
        this.pathParamOpenRules = pathParamOpenRules;
    }

}
