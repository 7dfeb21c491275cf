package com.amap.api.trace;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/**
 * Stand-in for the AMap SDK interface TraceStatusListener, written here because the real SDK cannot
 * run off a device. Given to LBSTraceClient.startTrace.
 */
public interface TraceStatusListener {
	void onTraceStatus(List<TraceLocation> locations, List<LatLng> rectifications, String errorInfo);
}
