package org.springframework.cloud.tsf.circuitbreaker.event;

import java.util.List;

/**
 * One event of a report to the event master. occurTime is in seconds since the epoch; status is
 * {@link CircuitBreakerEventCollector#STATUS_TRIGGER} or {@link CircuitBreakerEventCollector#STATUS_RECOVER}.
 */
public class TsfEventData {

	private Long occurTime;
	private String eventName;
	private Byte status;
	private String instanceId;
	private List<TsfEventDataPair> dimensions;
	private List<TsfEventDataPair> additionalMsg;

	public void setOccurTime(Long occurTime) {
		this.occurTime = occurTime;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setStatus(Byte status) {
		this.status = status;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public void setDimensions(List<TsfEventDataPair> dimensions) {
		this.dimensions = dimensions;
	}

	public void setAdditionalMsg(List<TsfEventDataPair> additionalMsg) {
		this.additionalMsg = additionalMsg;
	}
}
