package org.springframework.cloud.tsf.circuitbreaker.event;

import java.util.List;

/**
 * The body of one report to the event master: a batch of events of one application.
 */
public class TsfGenericEvent {

	private String appId;
	private String region;
	private List<TsfEventData> eventData;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public List<TsfEventData> getEventData() {
		return eventData;
	}

	public void setEventData(List<TsfEventData> eventData) {
		this.eventData = eventData;
	}
}
