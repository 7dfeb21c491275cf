/*
 * Shows a traffic-enabled AMap centred on the app's stored position and overlays car pins fetched
 * from the server near the user or near the map centre. Location fixes arrive every 30 seconds,
 * and a fix starts a fetch only after a move of 50 m or more; each finished camera move clears the
 * map, redraws any POI overlay and fetches pins for the new centre. Each fetch runs a Downloader
 * on its own thread, which hands the JSON to MainHandler; MainHandler fills datPins and adds
 * markers while bShow is set. A POI type returned by BoxActivity starts an asynchronous keyword
 * search whose results replace the map contents. onCreate must run init before initLocation, and
 * the MapView and location client follow the activity lifecycle.
 */
package com.ralleno.xche;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.amap.PoiOverlay;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.service.DaemonService;
import com.ralleno.xche.data.PictureItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements PoiSearch.OnPoiSearchListener, AMapLocationListener, AMap.OnCameraChangeListener {
	private TjxApp app;
	private DaemonService srvDaemon;
	private ProgressDialog dlgWaiting;
	private MapView mapView;
	private AMap aMap;
	private UiSettings mUiSettings;
	private Marker locationMarker;
	private MyLocationStyle myLocationStyle;
	/**
	 * Holds the last successful POI result, kept alongside the query that produced it.
	 */
	private PoiResult poiResult;
	/**
	 * The latest POI query; onPoiSearched compares each result's query against it, so replies to
	 * older searches are dropped.
	 */
	private PoiSearch.Query query;
	/**
	 * Kept so onCameraChangeFinish can put the POI overlay back after aMap.clear() wipes the map.
	 */
	private PoiOverlay poiOverlay;
	public AMapLocationClient mLocationClient = null;
	public AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
	/**
	 * At most one pin download is tracked; onLoadPin hands the previous thread to app.onStopTask
	 * before starting the next.
	 */
	private Thread taskPicture;
	/**
	 * Position of the last fetch triggered by location, not of the last fix, so small drifts add
	 * up until they reach 50 m.
	 */
	private LatLng lastPoint;
	/**
	 * Whether car markers are drawn; onVedioClick toggles it, and parsePicture still stores pins
	 * while it is false.
	 */
	private boolean bShow = true;

	/**
	 * Pins keyed by server id; items without an id all share the null key, so each replaces the
	 * one before.
	 */
	private HashMap<String, PictureItem> datPins = new HashMap<String, PictureItem>();
	private MainHandler handler = new MainHandler();
	/**
	 * Decode options shared by both marker-building paths; they are set in onCreate.
	 */
	private BitmapFactory.Options opts;

	private void onLoadUserActivity() {
		Intent intent = new Intent(MainActivity.this, MineActivity.class);
		startActivityForResult(intent, Constants.SRV_CODE_USER);
	}

	public void onSearchClick(View view) {
		Intent intent = new Intent(MainActivity.this, SearchActivity.class);
		startActivity(intent);
	}

	@SuppressWarnings("unused")
	public void onVedioClick(View view) {
		if (aMap != null) {
			// Turning display on rebuilds a marker for every stored pin; turning it off clears the
			// whole map, including any POI overlay, while datPins is kept.
			bShow = !bShow;
			if (bShow) {
				if (datPins != null) {
					Iterator<PictureItem> items = datPins.values().iterator();
					while (items.hasNext()) {

						final PictureItem pic = items.next();
						final LatLng point = pic.buildLatLng();

						MarkerOptions markerOption = new MarkerOptions();
						markerOption.position(point);
						markerOption.draggable(false);
						markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.car, opts)));
						markerOption.setFlat(true);
						final Marker marker = aMap.addMarker(markerOption);
						marker.setObject(pic);
						marker.setClickable(true);

						// The listener belongs to the map, not the marker, so each call replaces
						// the last one; that single listener serves every marker by reading the
						// PictureItem attached to it. Returning false keeps the map's default
						// click handling.
						aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(Marker marker) {
								PictureItem pic = (PictureItem) marker.getObject();
								Intent intent = new Intent(MainActivity.this,
										PicturesActivity.class);
								Bundle bun = new Bundle();
								bun.putSerializable("picture", pic);
								intent.putExtra("bun", bun);
								startActivity(intent);
								return false;
							}
						});
					}
				}
			} else {
				aMap.clear();
			}
		}
	}

	public void onTravelClick(View view) {
		Intent intent = new Intent(MainActivity.this, TravelActivity.class);
		startActivityForResult(intent, Constants.SRV_CODE_TRAVEL);
	}

	@SuppressWarnings("unused")
	public void onTexiClick(View view) {
		Intent intent = new Intent(MainActivity.this, PicturesActivity.class);
		startActivity(intent);
	}

	public void onMineClick(View view) {
		// A null user key means nobody is signed in; a successful sign-in opens the user page from
		// onActivityResult.
		if (app.getUserItem().getUserKey() != null) {
			onLoadUserActivity();
		} else {
			Intent intent = new Intent(MainActivity.this, SigninActivity.class);
			startActivityForResult(intent, Constants.SRV_CODE_SIGNIN);
		}
	}

	public void onLocClick(View view) {
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				app.getLatLng(), 16.0f));
	}

	public void onBoxClick(View view) {
		Intent intent = new Intent(MainActivity.this, BoxActivity.class);
		startActivityForResult(intent, Constants.SRV_CODE_BOX);
	}

	private void initLocation() {

		// The client and its options are created only once: high accuracy, one fix every 30000 ms
		// (30 s). The options and listener are applied again on every call.
		if (mLocationClient == null) {
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationOption.setInterval(30000);
			mLocationClient = new AMapLocationClient(this);
		}
		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.setLocationListener(this);
	}

	@SuppressWarnings("ConstantConditions")
	private void init() {
		// Map settings are applied only when the map is first obtained; the camera and location
		// style below are set on every call.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.setOnCameraChangeListener(this);
			aMap.setTrafficEnabled(true);
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setZoomControlsEnabled(true);
			mUiSettings.setZoomPosition(1);
			mUiSettings.setMyLocationButtonEnabled(false);
			mUiSettings.setCompassEnabled(false);
		}
		// Jumps without animation to the app's stored position at zoom 16, the same zoom
		// onLocClick uses.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				app.getLatLng(), 16.0f));

		myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationType(6);
		myLocationStyle.interval(Constants.DELAY_MILLIS_LOCATION);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.SRV_CODE_SIGNIN) {
			if (resultCode == Activity.RESULT_OK)
				onLoadUserActivity();

		} else if(requestCode == Constants.SRV_CODE_BOX ){
			// The box screen returns a POI type under "poi". The search uses an empty keyword,
			// that type and the current city, and asks for page 1 of 20 results; the answer
			// arrives in onPoiSearched.
			if(resultCode == Activity.RESULT_OK && data != null){
				if(data.hasExtra("poi")){
					String poi = data.getStringExtra("poi");
					query = new PoiSearch.Query("", poi, app.getLocation().getCityCode());
					query.setPageSize(20);
					query.setPageNum(1);
					PoiSearch poiSearch = new PoiSearch(this, query);
					poiSearch.setOnPoiSearchListener(this);
					poiSearch.searchPOIAsyn();
				}
			}
		} else if(requestCode == Constants.SRV_CODE_VEDIO){
			// Returning from the video request closes the waiting dialog.
			dlgWaiting.dismiss();
		}
	}

	private void onLoadPin(LatLng location) {
		// Only one download runs at a time, so moving quickly does not stack up requests.
		taskPicture = app.onStopTask(taskPicture);

		// %f writes six decimals, e.g. latitude 31.2 becomes 31.200000.
		String url = String.format("http://api.example/index.php?m=app&c=tche&a=test&lat=%f&lng=%f",
				location.latitude,
				location.longitude
				);
		// MainHandler dispatches TRANS_CODE_PICTURE to parsePicture, so the reply is parsed on the
		// thread that created the handler.
		Downloader loader = new Downloader(url, handler, Constants.TRANS_CODE_PICTURE);
		taskPicture = new Thread(loader);
		taskPicture.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		app = (TjxApp) getApplication();
		opts = new BitmapFactory.Options();
		// A 100 KB scratch buffer for decoding; RGB_565 uses 2 bytes per pixel, and a sample size
		// of 1 keeps the icon at full size.
		opts.inTempStorage = new byte[100 * 1024];
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inSampleSize = 1;
		opts.inInputShareable = true;

		srvDaemon = app.getDaemonService();

		mapView = (MapView) findViewById(R.id.map);
		// The MapView needs each lifecycle call forwarded to it; onResume, onPause,
		// onSaveInstanceState and onDestroy do the same below.
		mapView.onCreate(savedInstanceState);

		dlgWaiting = new ProgressDialog(this);
		dlgWaiting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlgWaiting.setCancelable(false);
		dlgWaiting.setCanceledOnTouchOutside(false);
		dlgWaiting.setIcon(R.drawable.ic_launcher);
		dlgWaiting.setMessage("正在加载请稍后......");

		// init reads mapView and app, so it must come after both are set; initLocation registers
		// this activity for fixes.
		init();
		initLocation();
	}

	@Override
	protected void onStart() {
		super.onStart();
		aMap.setMyLocationEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// Location runs only while the screen is in the foreground; onPause stops it.
		mLocationClient.startLocation();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		mLocationClient.stopLocation();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		mLocationClient.onDestroy();
		taskPicture = app.onStopTask(taskPicture);
	}

	@Override
	public void onPoiItemSearched(PoiItem poiItem, int errno) {

	}

	@Override
	public void onPoiSearched(PoiResult result, int errno) {

		// Only errno 1000 counts as success; every other path shows the same "no data" toast.
		if (errno == 1000) {
			if (result != null && result.getQuery() != null) {
				if (result.getQuery().equals(query)) {
					poiResult = result;
					List<PoiItem> poiItems = poiResult.getPois();
					poiResult.getSearchSuggestionCitys();

					if (poiItems != null && poiItems.size() > 0) {
						// Clearing removes the car markers as well, though datPins keeps them.
						// removeFromMap is called before addToMap, and zoomToSpan then fits the
						// camera to the results.
						aMap.clear();
						poiOverlay = new PoiOverlay(aMap, poiItems);
						poiOverlay.removeFromMap();
						poiOverlay.addToMap();
						poiOverlay.zoomToSpan();
					} else {
						Toast.makeText(this, "未找到数据", Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, "未找到数据", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "未找到数据", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLocationChanged(AMapLocation loc) {
		// Fixes with a nonzero error code are ignored.
		if (loc.getErrorCode() != 0) return;
		LatLng point = new LatLng(loc.getLatitude(), loc.getLongitude());
		// Fetches on the first fix or once the fix is at least 50 m from lastPoint; e.g. 30 m away
		// does nothing, while 80 m away fetches and moves lastPoint.
		if (lastPoint == null || (AMapUtils.calculateLineDistance(lastPoint, point) < 50.0F) == false) {
			lastPoint = point;
			onLoadPin(new LatLng(loc.getLatitude(), loc.getLongitude()));
		}

	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {

	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		LatLng point = cameraPosition.target;
		// The map is emptied, the POI overlay put back and datPins reset, so the next reply
		// redraws every pin for the new centre.
		aMap.clear();
		if (poiOverlay != null) poiOverlay.addToMap();
		datPins.clear();
		onLoadPin(point);
	}

	/**
	 * Created as a field while the activity is built, so messages are handled on the main thread,
	 * where touching the map is allowed.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Constants.TRANS_CODE_PICTURE:
					parsePicture((String) msg.obj);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}

		private void parsePicture(String json) {
			if (json != null) {
				try {
					JSONObject obj = new JSONObject(json);
					// A missing "code" counts as failure (500); non-200 replies are only logged.
					int code = 500;
					String msg = "";
					JSONArray data = null;

					if (obj.has("code")) code = obj.getInt("code");
					if (obj.has("msg")) msg = obj.getString("msg");

					if (code != 200) {
						Log.e("MainActivitty", msg);
					} else {

						if (obj.has("data")) data = obj.getJSONArray("data");
						if (data != null) {
							// A reply replaces the stored pins, so the duplicate check below only
							// skips a repeated id within the same reply, e.g. a second item with
							// id "7".
							if (datPins.size() > 0) {
								datPins.clear();
							}

							for (int i = 0; i < data.length(); ++i) {
								final JSONObject item = data.getJSONObject(i);
								PictureItem pic = new PictureItem();

								String pid = null;
								if (item.has("id")) {
									pid = item.getString("id");
									pic.setItemID(pid);
								}

								// A missing lat or lng leaves that coordinate at PictureItem's
								// default.
								if (item.has("lat")) pic.setLatitude(item.getDouble("lat"));
								if (item.has("lng")) pic.setLongitude(item.getDouble("lng"));

								if (pid == null || datPins.containsKey(pid) == false) {
									datPins.put(pid, pic);

									// Pins are stored even while hidden, so onVedioClick can draw
									// them later.
									if (bShow) {
										final LatLng point = pic.buildLatLng();
										MarkerOptions markerOption = new MarkerOptions();
										markerOption.position(point);
										markerOption.draggable(false);
										markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.car, opts)));
										markerOption.setFlat(true);
										final Marker marker = aMap.addMarker(markerOption);
										marker.setObject(pic);
										marker.setClickable(true);

										aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
											@Override
											public boolean onMarkerClick(Marker marker) {
												PictureItem pic = (PictureItem) marker.getObject();
												Intent intent = new Intent(MainActivity.this,
														PicturesActivity.class);
												Bundle bun = new Bundle();
												bun.putSerializable("picture", pic);
												intent.putExtra("bun", bun);
												startActivity(intent);
												return false;
											}
										});
									}

								}
							}
						}
					}
				} catch (JSONException e) {
					// Pins stored before the failing item stay in datPins and on the map.
					Log.e("MainActivitty", e.getLocalizedMessage());
				}
			}
		}

	}
}
