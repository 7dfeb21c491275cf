package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK class Polyline, written here because the real SDK cannot run off a
 * device. A line held by an AMap until it is removed or the map is cleared.
 */
public class Polyline {
	private final List<Polyline> owner;
	private final List<LatLng> points;
	private final boolean dottedLine;

	/** Called by AMap.addPolyline; owner is the map's list of lines. */
	public Polyline(List<Polyline> owner, PolylineOptions options) {
		this.owner = owner;
		this.points = new ArrayList<LatLng>(options.points);
		this.dottedLine = options.dottedLine;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public boolean isDottedLine() {
		return dottedLine;
	}

	public void remove() {
		owner.remove(this);
	}
}
