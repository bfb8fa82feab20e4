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

	public Long getOccurTime() {
		return occurTime;
	}

	public void setOccurTime(Long occurTime) {
		this.occurTime = occurTime;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public Byte getStatus() {
		return status;
	}

	public void setStatus(Byte status) {
		this.status = status;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public List<TsfEventDataPair> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<TsfEventDataPair> dimensions) {
		this.dimensions = dimensions;
	}

	public List<TsfEventDataPair> getAdditionalMsg() {
		return additionalMsg;
	}

	public void setAdditionalMsg(List<TsfEventDataPair> additionalMsg) {
		this.additionalMsg = additionalMsg;
	}
}
