/*
 * Writes a log line for each breaker state change, with a reason text built from the rule and
 * strategy. Leaving CLOSED for OPEN also queues a trigger event on the collector and records the
 * open rule in CircuitBreakerService. Any change into CLOSED queues a recovery event and clears
 * that rule, and consume always returns true.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.tsf.circuitbreaker.circuitbreaker.CircuitBreakerState;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerRule;
import org.springframework.cloud.tsf.circuitbreaker.rule.CircuitBreakerStrategy;
import org.springframework.cloud.tsf.circuitbreaker.service.CircuitBreakerService;

public class StateTransmitEventLogConsumer implements StateTransmitEventConsumer {
	private static final Logger logger = LoggerFactory.getLogger(StateTransmitEventLogConsumer.class);

	/**
	 * The first %s takes a rate label, the second a threshold, and %% prints a literal percent
	 * sign, so a threshold of 50.0 appears as "50.0%".
	 */
	private static final String CIRCUIT_BREAKER_OPEN_EVENT_LOG_TEMPLATE = "%s 大于 %s%% 触发熔断器开启";
	private static final String CIRCUIT_BREAKER_CLOSE_EVENT_LOG_TEMPLATE = "触发熔断器关闭";

	private static final String FAIL_RATE = "失败请求比例";
	private static final String SLOW_CALL_RATE = "慢响应请求比例";

	@Autowired
	private CircuitBreakerEventCollector eventCollector;

	@Override
	public boolean consume(TsfCircuitBreakerStateTransmitEvent event, CircuitBreakerRule rule, CircuitBreakerStrategy strategy, CircuitBreaker.Metrics metrics) {
		StringBuilder sb = new StringBuilder("[TSF CIRCUIT BREAKER EVENT LOG]").append("data=");
		Map<String, Object> eventLogMap = new HashMap<>();
		eventLogMap.put("timestamp", System.currentTimeMillis());
		eventLogMap.put("targetServiceName", rule.getTargetServiceName());
		eventLogMap.put("targetNamespaceId", rule.getTargetNamespaceId());
		eventLogMap.put("microserviceId", rule.getMicroserviceId());
		eventLogMap.put("isolationLevel", rule.getIsolationLevel());
		eventLogMap.put("targetName", event.getCircuitBreakerName());
		String reason = "";
		if (event.getFrom() == CircuitBreakerState.CLOSED && event.getTo() == CircuitBreakerState.OPEN) {
			// The slow-call rate is tested first, so when both rates pass their thresholds the
			// reason names the slow-call rate; the failure label is used otherwise, without
			// comparing it.
			if (metrics.getSlowCallRate() >= strategy.getSlowCallRateThreshold()) {
				reason = String.format(CIRCUIT_BREAKER_OPEN_EVENT_LOG_TEMPLATE, SLOW_CALL_RATE, strategy.getSlowCallRateThreshold());
			} else {
				reason = String.format(CIRCUIT_BREAKER_OPEN_EVENT_LOG_TEMPLATE, FAIL_RATE, strategy.getFailureRateThreshold());
			}

			// Trigger events carry the raw metric values, unlike the recovery event below.
			eventCollector.addCircuitBreakerEvent(System.currentTimeMillis() / 1000, CircuitBreakerEventCollector.STATUS_TRIGGER,
					rule.getTargetServiceName(), rule.getTargetNamespaceId(), event.getCircuitBreakerName(),
					String.valueOf(metrics.getFailureRate()), String.valueOf(metrics.getSlowCallRate()));
			CircuitBreakerService.getInstance().recordOpenRule(rule, event);
		}

		// Matches every move into CLOSED, whatever the source state, not only HALF_OPEN to CLOSED.
		if (event.getTo() == CircuitBreakerState.CLOSED) {
			reason = CIRCUIT_BREAKER_CLOSE_EVENT_LOG_TEMPLATE;

			// Rates go through formatRate, so a negative value such as -1.0 (resilience4j reports
			// -1 before enough calls are recorded) is sent as "0.0".
			eventCollector.addCircuitBreakerEvent(System.currentTimeMillis() / 1000, CircuitBreakerEventCollector.STATUS_RECOVER,
					rule.getTargetServiceName(), rule.getTargetNamespaceId(), event.getCircuitBreakerName(),
					String.valueOf(formatRate(metrics.getFailureRate())), String.valueOf(formatRate(metrics.getSlowCallRate())));
			CircuitBreakerService.getInstance().cleanOpenRule(event.getCircuitBreakerName());
		}
		// Transitions matching neither branch, such as OPEN to HALF_OPEN, log an empty reason.
		eventLogMap.put("reason", reason);
		// HashMap's toString gives no fixed key order, so the fields may appear in any order.
		sb.append(eventLogMap);
		logger.info(sb.toString());

		logger.info("[TSF CIRCUIT BREAKER STATE LOG] CircuitBreaker STATE CHANGED {}", event);

		return true;
	}

	@Override
	public int order() {
		return StateTransmitEventConsumer.EVENT_LOG_CONSUMER;
	}

	/**
	 * Clamps negative rates to 0.0 and returns others unchanged, for example -1.0 becomes 0.0 and
	 * 37.5 stays 37.5.
	 */
	private float formatRate(float rate) {
		if (rate < 0) {
			return 0.0f;
		}
		return rate;
	}
}
