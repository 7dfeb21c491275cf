package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK class PolylineOptions, written here because the real SDK cannot run
 * off a device. Describes a line before AMap.addPolyline draws it.
 */
public class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	boolean dottedLine;
	int dottedLineType;

	public PolylineOptions add(LatLng... points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions visible(boolean visible) {
		return this;
	}

	public PolylineOptions setDottedLine(boolean dottedLine) {
		this.dottedLine = dottedLine;
		return this;
	}

	public PolylineOptions setDottedLineType(int type) {
		this.dottedLineType = type;
		return this;
	}
}
