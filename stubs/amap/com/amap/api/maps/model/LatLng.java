package com.amap.api.maps.model;

import java.io.Serializable;

/**
 * Stand-in for the AMap SDK class LatLng, written here because the real SDK cannot run off a
 * device. A point in degrees. It is Serializable because the app passes lists of points inside
 * Serializable items between screens.
 */
public class LatLng implements Serializable {
	private static final long serialVersionUID = 1L;

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
