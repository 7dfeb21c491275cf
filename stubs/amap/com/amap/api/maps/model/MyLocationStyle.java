package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK class MyLocationStyle, written here because the real SDK cannot run
 * off a device. How the map shows the device's own position.
 */
public class MyLocationStyle {
	public MyLocationStyle myLocationType(int type) {
		return this;
	}

	public MyLocationStyle interval(long interval) {
		return this;
	}
}
