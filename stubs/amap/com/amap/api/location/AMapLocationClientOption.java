package com.amap.api.location;

/**
 * Stand-in for the AMap SDK class AMapLocationClientOption, written here because the real SDK
 * cannot run off a device.
 */
public class AMapLocationClientOption {
	public enum AMapLocationMode {
		Hight_Accuracy
	}

	private long interval = 2000;

	/** The client reads only the GPS provider, which is the high-accuracy mode. */
	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		return this;
	}

	public AMapLocationClientOption setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
