package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * Stand-in for the AMap SDK class CameraUpdate, written here because the real SDK cannot run off a
 * device. A camera change made by CameraUpdateFactory; a null target or a NaN value keeps what the
 * camera has.
 */
public class CameraUpdate {
	static final float MIN_ZOOM = 3;
	static final float MAX_ZOOM = 20;

	private final LatLng target;
	private final float zoom;
	private final float tilt;
	private final float bearing;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
		this.bounds = null;
		this.padding = 0;
	}

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.target = null;
		this.zoom = Float.NaN;
		this.tilt = Float.NaN;
		this.bearing = Float.NaN;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this update, on a map of width by height pixels. */
	CameraPosition applyTo(CameraPosition from, int width, int height) {
		if (bounds != null) {
			return fitBounds(from, width, height);
		}
		return new CameraPosition(target != null ? target : from.target,
				Float.isNaN(zoom) ? from.zoom : clampZoom(zoom),
				Float.isNaN(tilt) ? from.tilt : tilt,
				Float.isNaN(bearing) ? from.bearing : bearing);
	}

	/** Centres the bounds and takes the largest zoom at which they fit (Web Mercator, 256 px tiles). */
	private CameraPosition fitBounds(CameraPosition from, int width, int height) {
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		double north = mercatorY(ne.latitude);
		double south = mercatorY(sw.latitude);
		LatLng centre = new LatLng(Math.toDegrees(Math.atan(Math.sinh((north + south) / 2))),
				(sw.longitude + ne.longitude) / 2);
		double w = Math.max(1, (width > 0 ? width : 256) - 2 * padding);
		double h = Math.max(1, (height > 0 ? height : 256) - 2 * padding);
		double xSpan = (ne.longitude - sw.longitude) / 360;
		double ySpan = (north - south) / (2 * Math.PI);
		double zoomX = xSpan > 0 ? log2(w / (256 * xSpan)) : MAX_ZOOM;
		double zoomY = ySpan > 0 ? log2(h / (256 * ySpan)) : MAX_ZOOM;
		return new CameraPosition(centre, clampZoom((float) Math.min(zoomX, zoomY)), from.tilt, from.bearing);
	}

	private static double mercatorY(double latitude) {
		double rad = Math.toRadians(latitude);
		return Math.log(Math.tan(Math.PI / 4 + rad / 2));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
