package com.amap.api.location;

/**
 * Stand-in for the AMap SDK interface AMapLocationListener, written here because the real SDK
 * cannot run off a device.
 */
public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
