package org.springframework.cloud.tsf.circuitbreaker.event;

/**
 * The event master's answer to a report; a retCode of 0 means it was taken.
 */
public class EventResponse {

	private int retCode;

	public int getRetCode() {
		return retCode;
	}
}
