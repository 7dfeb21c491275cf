package com.amap.api.maps.model;

import java.util.List;

/**
 * Stand-in for the AMap SDK class Marker, written here because the real SDK cannot run off a
 * device. A marker held by an AMap until it is removed or the map is cleared.
 */
public class Marker {
	private final List<Marker> owner;
	private final LatLng position;
	private final String title;
	private Object object;

	/** Called by AMap.addMarker; owner is the map's list of markers. */
	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		this.position = options.position;
		this.title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public void setClickable(boolean clickable) {
	}

	public void remove() {
		owner.remove(this);
	}
}
