package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK class MyLocationStyle, written here because the real SDK cannot run
 * off a device. How the map shows the device's own position.
 */
public class MyLocationStyle {
	private int type;
	private long interval;

	public MyLocationStyle myLocationType(int type) {
		this.type = type;
		return this;
	}

	public MyLocationStyle interval(long interval) {
		this.interval = interval;
		return this;
	}

	public int getMyLocationType() {
		return type;
	}

	public long getInterval() {
		return interval;
	}
}
