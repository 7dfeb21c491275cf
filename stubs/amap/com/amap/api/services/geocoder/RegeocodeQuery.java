package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the AMap SDK class RegeocodeQuery, written here because the real SDK cannot reach
 * AMap's servers from here. Asks what lies at a point, within radius metres.
 */
public class RegeocodeQuery {
	private final LatLonPoint point;

	/** With no map data nothing lies within any radius, so radius and latLonType are not used. */
	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}

	public LatLonPoint getPoint() {
		return point;
	}
}
