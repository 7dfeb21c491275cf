package com.amap.api.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK class LBSTraceClient, written here because the real SDK corrects
 * tracks on AMap's servers, which cannot be reached from here. With no road data, a processed
 * trace is the given points unchanged, with the sum of the distances between them. Answers come on
 * the main thread.
 */
public class LBSTraceClient {
	private static LBSTraceClient instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private TraceStatusListener statusListener;

	private LBSTraceClient() {
	}

	public static synchronized LBSTraceClient getInstance(Context context) {
		if (instance == null) {
			instance = new LBSTraceClient();
		}
		return instance;
	}

	/** Live tracing has no server to correct its fixes here, so the listener is only kept. */
	public void startTrace(TraceStatusListener listener) {
		statusListener = listener;
	}

	public void stopTrace() {
		statusListener = null;
	}

	/** Hands back locations as points with their summed distance in metres; coordType is not used. */
	public void queryProcessedTrace(final int lineID, List<TraceLocation> locations, int coordType,
			final TraceListener listener) {
		final List<LatLng> points = new ArrayList<LatLng>();
		float distance = 0;
		for (TraceLocation location : locations) {
			LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
			if (!points.isEmpty()) {
				distance += AMapUtils.calculateLineDistance(points.get(points.size() - 1), point);
			}
			points.add(point);
		}
		final int metres = Math.round(distance);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onTraceProcessing(lineID, 0, points);
				listener.onFinished(lineID, points, metres, 0);
			}
		});
	}
}
