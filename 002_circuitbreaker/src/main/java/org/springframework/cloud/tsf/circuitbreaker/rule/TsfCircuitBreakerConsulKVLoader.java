/*
 * Polls Consul KV for circuit breaker rules stored as YAML values under a key prefix built from
 * the namespace id and the application name. Each round issues a blocking query; only when the
 * returned Consul index differs from the last one seen does it parse every value into a
 * CircuitBreakerRule and build a map keyed by target namespace plus target service. That map is
 * compared with the previous round's map. Keys that have disappeared get their breaker disabled,
 * while new rules and rules whose update time changed are stamped with an effect time and pushed
 * to CircuitBreakerService. The stored map is then refilled with the new contents. Any error in a
 * round is logged, and the scheduling thread sleeps before the next run.
 */
package org.springframework.cloud.tsf.circuitbreaker.rule;

import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.tsf.consul.TsfConsulClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.tsf.circuitbreaker.config.TsfCircuitBreakerAutoConfiguration;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;
import org.springframework.cloud.tsf.circuitbreaker.util.CircuitBreakerUtil;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;
import org.springframework.util.CollectionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Retrieve TSF Circuit Breaker YAML string from Consul KV.
 * This loader will check the Consul KV string every second and update the {@link CircuitBreakerRule}s in {@link CircuitBreakerService}
 */
@EnableTsfScheduling
public class TsfCircuitBreakerConsulKVLoader {
    private static final Logger logger = LoggerFactory.getLogger(TsfCircuitBreakerConsulKVLoader.class);
    /**
     * Starts at -1 so that the first response's index differs from it and the first round always
     * loads the rules.
     */
    private Long circuitBreakerRuleIndex = -1L;
    private TsfConsulClient consulClient;
    /**
     * Passed as the wait time of a Consul blocking query, so a call can hold for up to this long
     * until the index changes.
     */
    private Integer watchTime = 55;
    /**
     * Holds the rules applied in the last changed round, keyed by target namespace plus service;
     * the getter exposes this same instance.
     */
    Map<String, CircuitBreakerRule> circuitBreakerRuleMap = new HashMap<String, CircuitBreakerRule>();

    public TsfCircuitBreakerConsulKVLoader(TsfConsulClient consulClient) {
        this.consulClient = consulClient;
    }

    /**
     * The fixed delay counts from the end of the previous run. Together with the blocking query,
     * this makes the loader a long poll rather than a strict once-per-second check.
     */
    @TsfScheduled(fixedDelay = 1000)
    public void syncCircuitBreakerRule() {
        try {

            logger.debug("[TSF CIRCUIT BREAKER] tsf circuit breaker rule, consul kv namespace, getKey: {}", getCircuitBreakerRuleKey());

            // Reads every value under the key prefix in a single request; the ACL token comes from
            // the auto-configuration.
            Response<List<GetValue>> response = consulClient.consulClient().getKVValues(getCircuitBreakerRuleKey(),
                    TsfCircuitBreakerAutoConfiguration.getAclToken(),
                    new QueryParams(watchTime, circuitBreakerRuleIndex));

            logger.debug("[TSF CIRCUIT BREAKER] tsf circuit breaker rule, consul kv namespace, response: {}", response);

            // An unchanged index means a blocking-query timeout with no edits, so the whole
            // comparison is skipped.
            if (!circuitBreakerRuleIndex.equals(response.getConsulIndex())) { // The yaml string is updated

                circuitBreakerRuleIndex = response.getConsulIndex();
                logger.debug("[TSF CIRCUIT BREAKER LOADER] TSF circuit breaker loader start NEW round, circuitBreakerRuleIndex: {}", circuitBreakerRuleIndex);

                List<GetValue> getValues = response.getValue();
                Map<String, CircuitBreakerRule> newCircuitBreakerRuleMap = new HashMap<String, CircuitBreakerRule>();
                // SafeConstructor limits YAML loading to standard types, so documents cannot
                // instantiate arbitrary classes.
                Yaml yaml = new Yaml(new SafeConstructor());
                ObjectMapper mapper = new ObjectMapper();
                // Extra fields in the YAML are ignored rather than failing the whole rule.
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                if (!CollectionUtils.isEmpty(getValues)) { // The yaml string is not empty
                    for (GetValue circuitBreakerConsulValue : getValues) {
                        if (circuitBreakerConsulValue != null) {
                            // Get the consul KV string value
                            String decodedValue = circuitBreakerConsulValue.getDecodedValue();
                            logger.info("[TSF CIRCUIT BREAKER LOADER] tsf circuit breaker rule, consul kv service, value: {}", decodedValue);
                            // Empty values produce no rule, so they count as absent in the
                            // comparison below.
                            if (StringUtils.isEmpty(decodedValue)) {
                                continue;
                            }
                            // Each value is parsed independently. If two values map to the same
                            // target key, the later one in the list replaces the earlier.
                            try {
                                // Convert and validate
                                String circuitBreakerJsonString = mapper.writeValueAsString(yaml.load(decodedValue));
                                CircuitBreakerRule circuitBreakerRule = mapper.readValue(circuitBreakerJsonString, new TypeReference<CircuitBreakerRule>() {
                                });
                                // A rule that fails validation is left out of the new map, so a
                                // previously valid rule that becomes invalid is disabled below.
                                if (!circuitBreakerRule.validate()) {
                                    logger.info("[TSF CIRCUIT BREAKER LOADER WARN] Validate circuit breaker rule failed. rule: {}", circuitBreakerRule);
                                    continue;
                                }
                                // Save the relation <targetNamespaceId + targetServiceName, rule>
                                newCircuitBreakerRuleMap.put(CircuitBreakerUtil.append(circuitBreakerRule.getTargetNamespaceId(), circuitBreakerRule.getTargetServiceName()), circuitBreakerRule);
                            } catch (Exception ex) {
                                // Catching errors per value keeps one bad entry from discarding
                                // the rest of the round.
                                logger.error("[TSF CIRCUIT BREAKER LOADER ERROR] tsf circuit breaker rule load error. Key path:" + circuitBreakerConsulValue.getKey(), ex);
                            }
                        }
                    }
                }


                logger.debug("[TSF CIRCUIT BREAKER LOADER] Index = {}, Start compare old and new rule.", circuitBreakerRuleIndex);
                // rules that are new or updated in this round
                List<CircuitBreakerRule> newRules = new ArrayList<CircuitBreakerRule>();

                // 1. find the updated rule and the deleted rule
                for (Map.Entry<String, CircuitBreakerRule> entry : circuitBreakerRuleMap.entrySet()) {
                    String cbKey = entry.getKey();
                    String targetServiceName = entry.getValue().getTargetServiceName();
                    String targetNamespaceId = entry.getValue().getTargetNamespaceId();
                    CircuitBreakerRule oldRule = entry.getValue();
                    CircuitBreakerRule newRule = newCircuitBreakerRuleMap.get(cbKey);
                    logger.info("[TSF CIRCUIT BREAKER LOADER] Index = {}, Old rule : {},  new rule {}.", circuitBreakerRuleIndex, oldRule, newRule);
                    // A key with no entry in the new map has been deleted or invalidated, so its
                    // breaker is disabled and it gets no further comparison.
                    if (newRule == null) {
                        //CircuitBreakerRule not exists
                        logger.info("[TSF CIRCUIT BREAKER LOADER] Ready to disable rule. targetNamespaceId: {}, targetServiceName: {}", targetNamespaceId, targetServiceName);
                        CircuitBreakerService.getInstance().disableCircuitBreaker(targetNamespaceId, targetServiceName);
                        continue;
                    }

                    // Only a changed update time counts as an edit; other field changes that keep
                    // the same update time are not pushed.
                    if (!newRule.getUpdateTime().equals(oldRule.getUpdateTime())) {
                        //CircuitBreakerRule updated
                        newRule.setEffectTime(System.currentTimeMillis());
                        // The effect time is set to the moment this round detected the change.
                        newRules.add(newRule);
                    }
                }

                //2. find the new rule
                for (Map.Entry<String, CircuitBreakerRule> entry : newCircuitBreakerRuleMap.entrySet()) {
                    String cbKey = entry.getKey();
                    CircuitBreakerRule newRule = entry.getValue();
                    CircuitBreakerRule oldRule = circuitBreakerRuleMap.get(cbKey);
                    // Keys missing from the old map are new rules; keys present in both were
                    // already handled by the first loop.
                    if (oldRule == null) {
                        //new rule create
                        newRule.setEffectTime(System.currentTimeMillis());
                        newRules.add(newRule);
                    }
                }

                //3. update the CircuitBreakerService
                CircuitBreakerService.getInstance().updateCircuitBreakerRule(newRules);

                //4. assignment to the field
                circuitBreakerRuleMap.clear();
                // The map is cleared and refilled in place, so a reference obtained from the
                // getter sees the new rules.
                circuitBreakerRuleMap.putAll(newCircuitBreakerRuleMap);
            }

        } catch (Exception e) {
            logger.error("[TSF CIRCUIT BREAKER LOADER ERROR] tsf circuit breaker rule load error. Key path:" + getCircuitBreakerRuleKey(), e);
            try {
                // The sleep defaults to 60000 ms and can be set with the consulErrorSleep system
                // property. Because the delay counts from the end of a run, it postpones the next
                // poll.
                String value = System.getProperty("consulErrorSleep", "60000");
                Thread.sleep(Long.valueOf(value));
            } catch (Exception e1) {
                // A non-numeric consulErrorSleep value also lands here, so the loader then retries
                // after the normal one-second delay without sleeping.
                logger.error("error in sleep, msg: " + e1.getMessage());
            }
        }

    }

    private String getCircuitBreakerRuleKey() {
        // For namespace ns-a and application demo, this gives circuitbreaker/ns-a/demo/; the
        // trailing slash makes it a prefix for every rule value.
        return String.format("circuitbreaker/%s/%s/", TsfCircuitBreakerAutoConfiguration.getNamespaceId(), TsfCircuitBreakerAutoConfiguration.getApplicationName());
    }

    public Map<String, CircuitBreakerRule> getCircuitBreakerRuleMap() {
        // Returns the live map rather than a copy, so its contents change after each changed
        // round.
        return circuitBreakerRuleMap;
    }
}
