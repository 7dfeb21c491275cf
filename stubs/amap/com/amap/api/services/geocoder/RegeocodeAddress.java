package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * Stand-in for the AMap SDK class RegeocodeAddress, written here because the real SDK cannot reach
 * AMap's servers from here. The address found for a point.
 */
public class RegeocodeAddress {
	private final String formatAddress;
	private final String province;
	private final List<PoiItem> pois;

	public RegeocodeAddress(String formatAddress, String province, List<PoiItem> pois) {
		this.formatAddress = formatAddress;
		this.province = province;
		this.pois = pois;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getProvince() {
		return province;
	}

	public List<PoiItem> getPois() {
		return pois;
	}
}
