package com.amap.api.trace;

import java.io.Serializable;

/**
 * Stand-in for the AMap SDK class TraceLocation, written here because the real SDK cannot run off a
 * device. One recorded fix of a trip. It is Serializable because the app passes trips holding
 * these between screens.
 */
public class TraceLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private double latitude;
	private double longitude;
	private float speed;
	private float bearing;
	private long time;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
