package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

/**
 * Stand-in for the AMap SDK class PoiSearch, written here because the real SDK asks AMap's
 * servers, which cannot be reached from here. With no map data, a search gives up to five places
 * named after the keyword (or the category when there is no keyword), "keyword 1" to "keyword 5",
 * 100 m, 200 m... from the centre in different directions. The centre is the device's last GPS
 * fix, or 0,0 without one. The answer comes on the main thread with code 1000 (success).
 */
public class PoiSearch {
	static final int CODE_SUCCESS = 1000;
	static final int MAX_ITEMS = 5;
	static final double STEP_METRES = 100;
	static final double EARTH_RADIUS = 6371000;

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemSearched(PoiItem item, int rCode);
	}

	public static class Query {
		private final String keyword;
		private final String category;
		private int pageSize = 20;

		/** The search here knows no cities, so city is not used. */
		public Query(String keyword, String category, String city) {
			this.keyword = keyword;
			this.category = category;
		}

		public String getQueryString() {
			return keyword;
		}

		public String getCategory() {
			return category;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public int getPageSize() {
			return pageSize;
		}

		/** Every page holds the same places here, so the page number is not used. */
		public void setPageNum(int pageNum) {
		}
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Query query;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.context = context.getApplicationContext();
		this.query = query;
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		final PoiResult result = new PoiResult(query, search(query, centre()));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPoiSearched(result, CODE_SUCCESS);
				}
			}
		});
	}

	private LatLonPoint centre() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (fix != null) {
				return new LatLonPoint(fix.getLatitude(), fix.getLongitude());
			}
		} catch (SecurityException | IllegalArgumentException e) {
			// No permission or no GPS: no centre is known.
		}
		return new LatLonPoint(0, 0);
	}

	private static ArrayList<PoiItem> search(Query query, LatLonPoint centre) {
		String name = query.getQueryString();
		if (name == null || name.length() == 0) {
			name = query.getCategory() == null ? "" : query.getCategory();
		}
		ArrayList<PoiItem> items = new ArrayList<PoiItem>();
		int count = Math.min(MAX_ITEMS, query.getPageSize());
		for (int i = 1; i <= count; i++) {
			double distance = STEP_METRES * i;
			LatLonPoint point = offset(centre, distance, 2 * Math.PI * (i - 1) / MAX_ITEMS);
			PoiItem item = new PoiItem(point, (name + " " + i).trim(), point.toString());
			item.setDistance((int) distance);
			items.add(item);
		}
		return items;
	}

	/** The point distance metres from start along bearing (radians from north). */
	private static LatLonPoint offset(LatLonPoint start, double distance, double bearing) {
		double lat = Math.toRadians(start.getLatitude());
		double lng = Math.toRadians(start.getLongitude());
		double angle = distance / EARTH_RADIUS;
		double lat2 = Math.asin(Math.sin(lat) * Math.cos(angle)
				+ Math.cos(lat) * Math.sin(angle) * Math.cos(bearing));
		double lng2 = lng + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat),
				Math.cos(angle) - Math.sin(lat) * Math.sin(lat2));
		return new LatLonPoint(Math.toDegrees(lat2), Math.toDegrees(lng2));
	}
}
