/*
 * Holds the thresholds of one circuit breaker strategy and checks them. validate() enforces
 * positive sizes and durations and percentage ranges, and requires each listed API to have a path
 * and a method. Whether the API list may be empty is left to CircuitBreakerRule, which demands
 * entries only under API isolation. Equality compares every threshold and the API list.
 */
package org.springframework.cloud.tsf.circuitbreaker.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * 熔断策略。Rates are percentages, slowCallDurationThreshold is in milliseconds, slidingWindowSize and
 * waitDurationInOpenState are in seconds.
 */
public class CircuitBreakerStrategy {

    /**
     * 统计时间窗口（秒）
     */
    private int slidingWindowSize = 10;
    /**
     * 窗口内最少请求数，少于该数不计算比例
     */
    private int minimumNumberOfCalls = 10;
    /**
     * 失败请求比例阈值（%）
     */
    private int failureRateThreshold = 50;
    /**
     * 慢响应请求比例阈值（%）
     */
    private int slowCallRateThreshold = 50;
    /**
     * 慢响应时间阈值（毫秒）
     */
    private long slowCallDurationThreshold = 60000;
    /**
     * 熔断开启后到半开的等待时间（秒）
     */
    private int waitDurationInOpenState = 60;
    /**
     * 实例熔断时，最多熔断的实例比例（%）
     */
    private int maxEjectionPercent = 50;
    /**
     * API 熔断时生效的 API 列表
     */
    private List<CircuitBreakerApi> apiList = new ArrayList<>();

    /**
     * The defaults pass this check with an empty API list.
     */
    public boolean validate() {
        // Zero counts as invalid here, e.g. slidingWindowSize 0 or waitDurationInOpenState 0
        // fails.
        if (slidingWindowSize <= 0 || minimumNumberOfCalls <= 0 || slowCallDurationThreshold <= 0 || waitDurationInOpenState <= 0) {
            return false;
        }
        // The two rate thresholds must lie in 1..100, while maxEjectionPercent accepts 0..100. So
        // maxEjectionPercent 0 passes but failureRateThreshold 0 does not.
        if (!isPercent(failureRateThreshold) || !isPercent(slowCallRateThreshold) || maxEjectionPercent < 0 || maxEjectionPercent > 100) {
            return false;
        }
        // A null list is invalid, though an empty one passes here.
        if (apiList == null) {
            return false;
        }
        // Each entry needs a non-blank path and method; a single null or blank entry rejects the
        // whole strategy.
        for (CircuitBreakerApi api : apiList) {
            if (api == null || StringUtils.isBlank(api.getPath()) || StringUtils.isBlank(api.getMethod())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for 1 through 100 inclusive.
     */
    private static boolean isPercent(int value) {
        return value > 0 && value <= 100;
    }

    public int getSlidingWindowSize() {
        return slidingWindowSize;
    }

    public void setSlidingWindowSize(int slidingWindowSize) {
        this.slidingWindowSize = slidingWindowSize;
    }

    public int getMinimumNumberOfCalls() {
        return minimumNumberOfCalls;
    }

    public void setMinimumNumberOfCalls(int minimumNumberOfCalls) {
        this.minimumNumberOfCalls = minimumNumberOfCalls;
    }

    public int getFailureRateThreshold() {
        return failureRateThreshold;
    }

    public void setFailureRateThreshold(int failureRateThreshold) {
        this.failureRateThreshold = failureRateThreshold;
    }

    public int getSlowCallRateThreshold() {
        return slowCallRateThreshold;
    }

    public void setSlowCallRateThreshold(int slowCallRateThreshold) {
        this.slowCallRateThreshold = slowCallRateThreshold;
    }

    public long getSlowCallDurationThreshold() {
        return slowCallDurationThreshold;
    }

    public void setSlowCallDurationThreshold(long slowCallDurationThreshold) {
        this.slowCallDurationThreshold = slowCallDurationThreshold;
    }

    public int getWaitDurationInOpenState() {
        return waitDurationInOpenState;
    }

    public void setWaitDurationInOpenState(int waitDurationInOpenState) {
        this.waitDurationInOpenState = waitDurationInOpenState;
    }

    public int getMaxEjectionPercent() {
        return maxEjectionPercent;
    }

    public void setMaxEjectionPercent(int maxEjectionPercent) {
        this.maxEjectionPercent = maxEjectionPercent;
    }

    public List<CircuitBreakerApi> getApiList() {
        return apiList;
    }

    /**
     * Accepts null; validate() then fails.
     */
    public void setApiList(List<CircuitBreakerApi> apiList) {
        this.apiList = apiList;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CircuitBreakerStrategy)) {
            return false;
        }
        CircuitBreakerStrategy that = (CircuitBreakerStrategy) o;
        // apiList is compared with List.equals, so the same APIs in another order make strategies
        // unequal; entries compare by path and method.
        return slidingWindowSize == that.slidingWindowSize && minimumNumberOfCalls == that.minimumNumberOfCalls
                && failureRateThreshold == that.failureRateThreshold && slowCallRateThreshold == that.slowCallRateThreshold
                && slowCallDurationThreshold == that.slowCallDurationThreshold && waitDurationInOpenState == that.waitDurationInOpenState
                && maxEjectionPercent == that.maxEjectionPercent && Objects.equals(apiList, that.apiList);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping hash and equality consistent.
        return Objects.hash(slidingWindowSize, minimumNumberOfCalls, failureRateThreshold, slowCallRateThreshold,
                slowCallDurationThreshold, waitDurationInOpenState, maxEjectionPercent, apiList);
    }

    @Override
    public String toString() {
        // Prints every field, including each API through CircuitBreakerApi.toString.
        return "CircuitBreakerStrategy{slidingWindowSize=" + slidingWindowSize + ", minimumNumberOfCalls=" + minimumNumberOfCalls
                + ", failureRateThreshold=" + failureRateThreshold + ", slowCallRateThreshold=" + slowCallRateThreshold
                + ", slowCallDurationThreshold=" + slowCallDurationThreshold + ", waitDurationInOpenState=" + waitDurationInOpenState
                + ", maxEjectionPercent=" + maxEjectionPercent + ", apiList=" + apiList + '}';
    }
}
