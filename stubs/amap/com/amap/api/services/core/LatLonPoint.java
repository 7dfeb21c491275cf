package com.amap.api.services.core;

import java.util.Locale;

/**
 * Stand-in for the AMap SDK class LatLonPoint, written here because the real SDK cannot reach
 * AMap's servers from here. A point in degrees, as the search services take and give it.
 */
public class LatLonPoint {
	private final double latitude;
	private final double longitude;

	public LatLonPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** "lat,lng" with five decimals, e.g. "30.12345,120.12345". */
	@Override
	public String toString() {
		return String.format(Locale.US, "%.5f,%.5f", latitude, longitude);
	}
}
