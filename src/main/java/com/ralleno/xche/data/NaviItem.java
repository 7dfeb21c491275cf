/*
 * Wraps a list of AMap navigation coordinates. getNaviPoints returns null until setNaviPoints
 * stores a list, which is kept by reference.
 */
package com.ralleno.xche.data;

import com.amap.api.navi.model.NaviLatLng;
import com.ralleno.data.BaseItem;

import java.util.List;

public class NaviItem extends BaseItem {
	
	private List<NaviLatLng> naviPoints = null;
	
	public NaviItem() {
		
	}

	public void setNaviPoints(List<NaviLatLng> list) {
		this.naviPoints = list;
	}
	
	public List<NaviLatLng> getNaviPoints() {
		return this.naviPoints;
	}
}
