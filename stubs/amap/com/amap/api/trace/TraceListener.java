package com.amap.api.trace;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/**
 * Stand-in for the AMap SDK interface TraceListener, written here because the real SDK cannot run
 * off a device. Receives the answer to LBSTraceClient.queryProcessedTrace.
 */
public interface TraceListener {
	void onRequestFailed(int lineID, String errorInfo);

	void onTraceProcessing(int lineID, int index, List<LatLng> segments);

	void onFinished(int lineID, List<LatLng> linepoints, int distance, int waitingtime);
}
