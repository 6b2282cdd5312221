/*
 * Holds a retry and an interval value as unparsed strings, with only getters and setters.
 */
package com.synolor.gegw.aoi.protocol.factory;

public class RegRspCnf {
	private String retry;
	private String interval;
	
	public String getInterval() {
		return interval;
	}
	public void setInterval(String interval) {
		this.interval = interval;
	}
	public String getRetry() {
		return retry;
	}
	public void setRetry(String retry) {
		this.retry = retry;
	}
	
}
