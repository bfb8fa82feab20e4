package org.springframework.cloud.tsf.circuitbreaker.event;

import java.util.List;

/**
 * The body of one report to the event master: a batch of events of one application.
 */
public class TsfGenericEvent {

	private String appId;
	private String region;
	private List<TsfEventData> eventData;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setEventData(List<TsfEventData> eventData) {
		this.eventData = eventData;
	}
}
