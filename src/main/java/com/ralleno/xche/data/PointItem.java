/*
 * Track point holding a latitude, longitude, speed, bearing, timestamp, address and tag, with
 * helpers that wrap its coordinates in the two AMap point types.
 */
package com.ralleno.xche.data;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.ralleno.data.BaseItem;

public class PointItem extends BaseItem {

	private double lat = 0.0f;
	private double lng = 0.0f;
	private double speed = 0.0f;
	private double bearing = 0.0f;
	private long dateline = 0;
	private String address = null;	
	private String tag = null;
	
	public PointItem() {
		
	}
	
	/**
	 * Sets only the coordinates; speed, bearing and dateline stay 0, and address and tag stay
	 * null.
	 */
	public PointItem(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}
	
	/**
	 * Stored and returned exactly as given, with no unit conversion on read.
	 */
	public void setDateline(long val) {
		this.dateline = val;
	}

	public long getDateline() {
		return this.dateline;
	}
	
	public void setBearing(double val) {
		this.bearing = val;
	}

	public double getBearing() {
		return this.bearing;
	}
	
	public void setSpeed(double val) {
		this.speed = val;
	}

	public double getSpeed() {
		return this.speed;
	}
	
	public void setTag(String value) {
		this.tag = value;
	}
	
	public String getTag() {
		return this.tag;
	}
	
	public void setAddress(String val) {
		this.address = val;
	}
	
	public String getAddress() {
		return this.address;
	}
	
	public void setLatitude(double val) {
		this.lat = val;
	}
	
	public double getLatitude() {
		return this.lat;
	}
	
	public void setLongtitude(double val) {
		this.lng = val;
	}
	
	public double getLongtitude() {
		return this.lng;
	}
	
	/**
	 * Each call builds a new point from the current fields, so setter calls made later are not
	 * reflected in points already returned.
	 */
	public LatLng getLatLng() {
		return new LatLng(this.lat, this.lng);
	}
	
	public LatLonPoint getLatLngPoint() {
		return new LatLonPoint(this.lat, this.lng);
	}
}
