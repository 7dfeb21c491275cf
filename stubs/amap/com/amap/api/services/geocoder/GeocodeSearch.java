package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

/**
 * Stand-in for the AMap SDK class GeocodeSearch, written here because the real SDK asks AMap's
 * servers, which cannot be reached from here. With no map data, reverse geocoding names a point by
 * its coordinates ("30.12345,120.12345"), as its address and as the one POI found there, with no
 * province. The answer comes on the main thread with code 1000 (success).
 */
public class GeocodeSearch {
	public static final String AMAP = "amap";

	static final int CODE_SUCCESS = 1000;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
		pois.add(new PoiItem(query.getPoint(), query.getPoint().toString(), ""));
		final RegeocodeAddress address = new RegeocodeAddress(query.getPoint().toString(), "", pois);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(new RegeocodeResult(address), CODE_SUCCESS);
				}
			}
		});
	}
}
