package com.amap.api.navi.model;

import java.io.Serializable;

/**
 * Stand-in for the AMap SDK class NaviLatLng, written here because the real navigation SDK cannot
 * run off a device. The app names the type only, in a list it never fills.
 */
public class NaviLatLng implements Serializable {
	private static final long serialVersionUID = 1L;
}
