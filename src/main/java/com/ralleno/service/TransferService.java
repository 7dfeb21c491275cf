/*
 * Stores trips in a local provider and uploads them to a server one at a time. TravelRunnable runs
 * on TransferHandler's looper: it reads the first row marked upload=1, maps its columns to request
 * parameters and starts a Poster thread. The CODE_POST_TREVEL reply goes to parseTravel, which
 * deletes the row named by the returned start time and schedules the next run 30 seconds later;
 * when no row is pending the runnable reschedules itself. createTravel and updateTravel write rows
 * keyed by start time and fill start and end place names through asynchronous reverse geocoding,
 * and marking a trip complete sets upload=1 so it becomes eligible for upload.
 */
package com.ralleno.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.data.TravelProvider;
import com.ralleno.data.UserProvider;
import com.ralleno.plugin.util.Poster;
import com.ralleno.xche.data.PointItem;
import com.ralleno.xche.data.TravelItem;
import com.ralleno.xche.data.UserItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferService extends Service {

	private static final String TAG = TransferService.class.getSimpleName();
	public TransferBinder binder = new TransferBinder();
	private TransferHandler handler = new TransferHandler();
	private TjxApp app;
	private UserProvider userProvider = new UserProvider();
	private TravelProvider travelProvider = new TravelProvider();
	/**
	 * Starts empty and is replaced only by non-null values passed to setUserItem.
	 */
	private UserItem userItem = new UserItem();
	/**
	 * A single instance, so each reschedule reposts the same runnable along with its params list.
	 */
	private TravelRunnable taskTravel = new TravelRunnable();

	public class TransferBinder extends Binder {
		public TransferService getService() {
			// Reloads the user stored under the current item's mobile number; when none is found
			// the current item stays.
			UserItem user = userProvider.getUserData(userItem.getMobile());
			if (user != null) {
				setUserItem(user);
			}
			return TransferService.this;
		}
	}

	private class TravelRunnable implements Runnable {
		/**
		 * Cleared and refilled by run, then read by the Poster started in postTravelData.
		 */
		private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		private void postTravelData() {
			// The user key comes from the application's user item, not from this service's
			// userItem.
			String url = String.format("https://app-server.example/index.php?m=app&c=travel&a=update&&auid=%s",
					app.getUserItem().getUserKey());
			Poster poster = new Poster(url, params, handler, Constants.CODE_POST_TREVEL);
			Thread task = new Thread(poster);
			task.start();
		}

		private LatLonPoint buildPoint(String json) {
			// Missing lat or lng default to 0, while malformed JSON returns null.
			LatLonPoint point = null;
			try {
				JSONObject obj = new JSONObject(json);
				double lat = 0d;
				double lng = 0d;
				if (obj.has("lat")) {
					lat = obj.getDouble("lat");
				}
				if (obj.has("lng")) {
					lng = obj.getDouble("lng");
				}
				point = new LatLonPoint(lat, lng);
			} catch (JSONException e) {
			}

			return point;
		}

		@Override
		public void run() {
			// colProjection and paramsKey are parallel: column i is sent under key i, so start
			// becomes start_time, src becomes point_start and max_speed becomes xspeed, and both
			// arrays must change together.
			String[] colProjection = new String[] { "start", "src", "end",
					"dist", "points", "pictures", "locations", "max_speed",
					"distance", "token", "upload" };
			String[] paramsKey = new String[] { "start_time", "point_start",
					"end", "point_end", "points", "pictures", "locations",
					"xspeed", "distance", "token", "upload" };
			String where = "upload=?";
			String[] args = new String[] { "1" };

			Cursor cursor = travelProvider.query(
					TravelProvider.CONTENT_ALL_URI, colProjection, where, args,
					null);
			// Only the first pending row is sent per run; further rows wait for later cycles.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				params.clear();
				for (int i = 0; i < colProjection.length; i++) {
					String key = colProjection[i];
					int idx = cursor.getColumnIndex(key);
					String value = cursor.getString(idx);
					params.add(new BasicNameValuePair(paramsKey[i], value));
				}
				// No reschedule here, because parseTravel posts the next run when the reply
				// arrives.
				postTravelData();
			} else {
				// Nothing to upload, so poll again in 30 seconds.
				handler.postDelayed(this, 30000L);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private class TransferHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.CODE_POST_TREVEL:
				parseTravel((String) msg.obj);
				break;
			default:
				super.handleMessage(msg);
			}
		}

		private void parseTravel(String json) {
			if (null == json) {
				// A null reply still keeps the polling chain alive.
				handler.postDelayed(taskTravel, 30000L);
			} else {
				try {
					JSONObject obj = new JSONObject(json);
					int code = 500;
					String start = null;
					if (obj.has("code")) {
						code = obj.getInt("code");
					}
					if (obj.has("msg")) {
						obj.getString("msg");
					}
					// Any code other than 200, including the default 500 when none is sent, keeps
					// the row and retries in 30 seconds.
					if (code != 200) {
						handler.postDelayed(taskTravel, 30000L);
						return;
					} else {
						if (obj.has("start")) {
							start = obj.getString("start");
						}
						// The returned start value picks the uploaded row; without it nothing is
						// deleted and the same row is sent again next cycle.
						if (start != null) {
							String where = "start=?";
							String[] args = new String[] { start };
							travelProvider.delete(
									TravelProvider.CONTENT_ONE_URI, where, args);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached after a success or a JSON error, so the chain continues either way.
				handler.postDelayed(taskTravel, 30000L);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (TjxApp) getApplication();
		// Starts the upload loop at once on the handler's thread.
		handler.post(taskTravel);
	}

	@Override
	public void onDestroy() {
		// Passing null drops every pending runnable and message, which ends the loop.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public UserItem getUserItem() {
		return userItem;
	}

	public void setUserItem(UserItem userData) {
		// Null is ignored; otherwise the item is cached here and also saved through the user
		// provider.
		if (userData != null) {
			userItem = userData;
			userProvider.setUserData(userData);
		}
	}

	public Uri createTravel(final TravelItem travel) {
		Uri uri = null;

		// Trips with no start time are not stored, and null is returned.
		if (travel != null && travel.getStartTime() != 0) {
			final ContentValues values = new ContentValues();
			values.put("start", travel.getStartTime());

			uri = travelProvider.insert(TravelProvider.CONTENT_ONE_URI, values);
			if (uri != null) {
				final Uri rowUri = uri;
				GeocodeSearch geocoderSearch = new GeocodeSearch(getApplicationContext());
				geocoderSearch
						.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

							@Override
							public void onRegeocodeSearched(
									RegeocodeResult result, int rCode) {
								// Code 1000 takes the first nearby POI title plus a suffix as the
								// start name, and any other code stores a fixed placeholder. An
								// empty POI list leaves src unset. The update also rewrites start
								// with the same value, since values still holds it.
								if (rCode == 1000) {
									List<PoiItem> list = result
											.getRegeocodeAddress().getPois();
									if (list.size() > 0) {
										PoiItem pi = list.get(0);
										values.put("src",
												new StringBuilder().append(
														pi.getTitle()).append(
														"附近").toString());
									}
								} else {
									values.put("src", "未知地点");
								}
								String where = "start=?";
								String[] args = new String[] { String
										.valueOf(travel.getStartTime()) };
								travelProvider.update(rowUri, values, where, args);
							}

							@Override
							public void onGeocodeSearched(
									GeocodeResult result, int rCode) {
							}
						});
				// Without a start POI no query is sent and the row keeps only its start time.
				PointItem point = travel.getStartPOI();
				if (point != null) {
					LatLonPoint lpoint = new LatLonPoint(point.getLatitude(),
							point.getLongtitude());
					// Searches within a radius of 500 around the point, using AMap coordinates.
					RegeocodeQuery query = new RegeocodeQuery(lpoint, 500,
							GeocodeSearch.AMAP);
					geocoderSearch.getFromLocationAsyn(query);
				}
			}
		}

		return uri;
	}

	public void updateTravel(Uri uri, final TravelItem travel, boolean complete) {
		if (travel != null && travel.getStartTime() != 0) {
			// A null uri falls back to the provider's single-row uri, and rows are still selected
			// by start time.
			Uri travelUri = uri;
			if (travelUri == null) {
				travelUri = TravelProvider.CONTENT_ONE_URI;
			}

			final ContentValues values = new ContentValues();
			// Locations, points, pictures and max speed are written only when non-null, so earlier
			// values in those columns survive; distance and end are always written.
			if (travel.getLocations() != null) {
				values.put("locations", travel.getLocationsJSON());
			}
			if (travel.getPoints() != null) {
				values.put("points", travel.getPointsJSON());
			}
			if (travel.getPictures() != null) {
				values.put("pictures", travel.getPictureJSON());
			}
			if (travel.getMaxSpeed() != null) {
				values.put("max_speed", travel.getMaxSpeed());
			}
			values.put("distance", travel.getDistance());
			values.put("end", String.valueOf(travel.getEndTime()));

			if (complete) {
				// Marks the row for upload, so TravelRunnable picks it up once this update is
				// applied.
				values.put("upload", 1);

				final Uri rowUri = travelUri;
				GeocodeSearch geocoderSearch = new GeocodeSearch(getApplicationContext());
				geocoderSearch
						.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

							@Override
							public void onRegeocodeSearched(
									RegeocodeResult result, int rCode) {
								// Same naming rule as createTravel, but for the dist column; a
								// failed update is only logged.
								if (rCode == 1000) {
									List<PoiItem> list = result
											.getRegeocodeAddress().getPois();
									if (list.size() > 0) {
										PoiItem pi = list.get(0);
										values.put("dist",
												new StringBuilder().append(
														pi.getTitle()).append(
														"附近").toString());
									}
								} else {
									values.put("dist", "未知地点");
								}
								String where = "start=?";
								String[] args = new String[] { String
										.valueOf(travel.getStartTime()) };
								int ret = travelProvider.update(rowUri, values,
										where, args);
								if (ret <= 0) {
									Log.e("updateTravel",
											"Update Travel Error");
								}
							}

							@Override
							public void onGeocodeSearched(
									GeocodeResult result, int rCode) {
							}
						});
				// With an end POI the row is written only in the geocode callback after the search
				// completes; without one the values are written at once with no dist name.
				PointItem point = travel.getEndPOI();
				if (point != null) {
					LatLonPoint lpoint = new LatLonPoint(point.getLatitude(),
							point.getLongtitude());
					RegeocodeQuery query = new RegeocodeQuery(lpoint, 500,
							GeocodeSearch.AMAP);
					geocoderSearch.getFromLocationAsyn(query);
				} else {
					travelProvider.update(rowUri, values, "start=?",
							new String[] { String.valueOf(travel.getStartTime()) });
				}
			} else {
				// An incomplete trip is saved without touching upload or dist.
				String where = "start=?";
				String[] args = new String[] { String.valueOf(travel
						.getStartTime()) };
				int ret = travelProvider.update(travelUri, values, where, args);
				if (ret <= 0) {
					Log.e("updateTravel", "Update Travel Error");
				}
			}
		}
	}
}
