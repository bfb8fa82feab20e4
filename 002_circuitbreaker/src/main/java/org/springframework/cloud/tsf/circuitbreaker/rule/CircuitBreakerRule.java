/*
 * Holds one circuit breaker rule: target namespace and service, isolation level and a list of
 * strategies, plus an update time and an effect time that tell versions apart. validate() decides
 * whether a bound rule is usable. Equality covers every field, so any change, including a new
 * effect time, makes two rules differ. NamespaceCircuitBreakerService builds breakers from a rule
 * according to its isolation level.
 */
package org.springframework.cloud.tsf.circuitbreaker.rule;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.TsfCircuitBreakerIsolationLevelEnum;

/**
 * 熔断规则：一个命名空间下一个目标服务的熔断配置。Bound from application properties or from the YAML in
 * Consul KV.
 */
public class CircuitBreakerRule {

    private String targetNamespaceId;
    private String targetServiceName;
    private String microserviceId;
    private TsfCircuitBreakerIsolationLevelEnum isolationLevel;
    private List<CircuitBreakerStrategy> strategyList;
    /**
     * Changes only when the rule is edited; the Consul loader compares it to find updated rules.
     */
    private String updateTime;
    /**
     * When this process took the rule in, in milliseconds, so a rule recorded open by an earlier run
     * differs from the same rule taken in by this one.
     */
    private Long effectTime;

    /**
     * Returns false for a blank target namespace or service, a null isolation level, or a null or
     * empty strategy list; microserviceId and the two times are not checked.
     */
    public boolean validate() {
        if (StringUtils.isBlank(targetNamespaceId) || StringUtils.isBlank(targetServiceName) || isolationLevel == null
                || strategyList == null || strategyList.isEmpty()) {
            return false;
        }
        for (CircuitBreakerStrategy strategy : strategyList) {
            // strategy.validate() runs first and rejects a null apiList, which keeps the
            // getApiList().isEmpty() call below from failing on null.
            if (strategy == null || !strategy.validate()) {
                return false;
            }
            // Under API isolation every strategy must name at least one API. For example, an
            // API-level rule whose single strategy has an empty apiList is invalid, while the same
            // strategy passes under SERVICE or INSTANCE.
            if (isolationLevel == TsfCircuitBreakerIsolationLevelEnum.API && strategy.getApiList().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public String getTargetNamespaceId() {
        return targetNamespaceId;
    }

    public void setTargetNamespaceId(String targetNamespaceId) {
        this.targetNamespaceId = targetNamespaceId;
    }

    public String getTargetServiceName() {
        return targetServiceName;
    }

    public void setTargetServiceName(String targetServiceName) {
        this.targetServiceName = targetServiceName;
    }

    public String getMicroserviceId() {
        return microserviceId;
    }

    public void setMicroserviceId(String microserviceId) {
        this.microserviceId = microserviceId;
    }

    public TsfCircuitBreakerIsolationLevelEnum getIsolationLevel() {
        return isolationLevel;
    }

    public void setIsolationLevel(TsfCircuitBreakerIsolationLevelEnum isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    public List<CircuitBreakerStrategy> getStrategyList() {
        return strategyList;
    }

    public void setStrategyList(List<CircuitBreakerStrategy> strategyList) {
        this.strategyList = strategyList;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public Long getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(Long effectTime) {
        this.effectTime = effectTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CircuitBreakerRule)) {
            return false;
        }
        CircuitBreakerRule that = (CircuitBreakerRule) o;
        // Includes updateTime and effectTime, so the same settings taken in at two different times
        // are not equal.
        return Objects.equals(targetNamespaceId, that.targetNamespaceId) && Objects.equals(targetServiceName, that.targetServiceName)
                && Objects.equals(microserviceId, that.microserviceId) && isolationLevel == that.isolationLevel
                && Objects.equals(strategyList, that.strategyList) && Objects.equals(updateTime, that.updateTime)
                && Objects.equals(effectTime, that.effectTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping the two consistent.
        return Objects.hash(targetNamespaceId, targetServiceName, microserviceId, isolationLevel, strategyList, updateTime, effectTime);
    }

    @Override
    public String toString() {
        // A short form for logs that leaves out microserviceId, strategies and effectTime;
        // toFullString below prints every field.
        return "CircuitBreakerRule{targetNamespaceId='" + targetNamespaceId + "', targetServiceName='" + targetServiceName
                + "', isolationLevel=" + isolationLevel + ", updateTime='" + updateTime + "'}";
    }

    public String toFullString() {
        return "CircuitBreakerRule{targetNamespaceId='" + targetNamespaceId + "', targetServiceName='" + targetServiceName
                + "', microserviceId='" + microserviceId + "', isolationLevel=" + isolationLevel + ", strategyList=" + strategyList
                + ", updateTime='" + updateTime + "', effectTime=" + effectTime + '}';
    }
}
