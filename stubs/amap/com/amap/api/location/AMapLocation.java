package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap SDK class AMapLocation, written here because the real SDK cannot run off a
 * device. A fix from the device's own location provider. AMap's servers name the place in the real
 * SDK; nothing can here, so the place fields are empty.
 */
public class AMapLocation extends Location {
	private int errorCode;
	private String errorInfo = "";

	public AMapLocation(Location fix) {
		super(fix);
	}

	/** A failed fix: errorCode is not 0 and errorInfo says why. */
	AMapLocation(String provider, int errorCode, String errorInfo) {
		super(provider);
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public String getAddress() {
		return "";
	}

	public String getCity() {
		return "";
	}

	public String getCityCode() {
		return "";
	}

	public String getDistrict() {
		return "";
	}

	public String getStreet() {
		return "";
	}

	public String getPoiName() {
		return "";
	}

	public String getAoiName() {
		return "";
	}
}
