package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap SDK class RegeocodeResult, written here because the real SDK cannot reach
 * AMap's servers from here.
 */
public class RegeocodeResult {
	private final RegeocodeAddress address;

	public RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
