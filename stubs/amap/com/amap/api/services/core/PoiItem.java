package com.amap.api.services.core;

/**
 * Stand-in for the AMap SDK class PoiItem, written here because the real SDK cannot reach AMap's
 * servers from here. One place found by a search.
 */
public class PoiItem {
	private final LatLonPoint point;
	private final String title;
	private final String snippet;
	private int distance;

	public PoiItem(LatLonPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Metres from the centre of the search. */
	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
}
