/*
 * Records a trip live. Each AMap location fix extends a blue polyline, adds to the distance, speed
 * and duration shown, and is saved through app.createTravel on the first fix and app.updateTravel
 * on later ones. onCreate requests a trip token in the background; the reply reaches
 * TravelHandler, which keeps the ID used in the share link. While paused, CacheRunnable reads
 * locations from the app instead of the stopped location client and keeps recording on a repeating
 * timer. Confirming the finish dialog stores the end point and time, saves the trip as finished
 * and closes the activity.
 */
package com.ralleno.xche;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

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
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.trace.TraceLocation;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.data.ShareItem;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.plugin.view.ShareDialog;
import com.ralleno.xche.data.PictureItem;
import com.ralleno.xche.data.TravelItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelActivity extends Activity implements AMapLocationListener {
	
	public static final String TAG = TravelActivity.class.getSimpleName();

	private TjxApp app;
	
	/**
	 * Set by app.createTravel on the first fix; every later save writes through it.
	 */
	private Uri uriTravel;
	private TextView tvDuration;
	private TextView tvSpeed;
	private TextView tvDistance;
	private MapView mapView;
	private AMap aMap;
	private UiSettings mUiSettings;
	private MyLocationStyle myLocationStyle;
	/**
	 * Repeating task, posted on handler only while paused and not finished.
	 */
	private CacheRunnable taskCache;
	/**
	 * Null until the first fix; onUpdateLocation treats that null as the start of the trip.
	 */
	private LatLng lastPoint;
	
	/**
	 * Latest fix: taken from the app in onCreate, then replaced by each valid callback or
	 * CacheRunnable run.
	 */
	private AMapLocation location;
	public AMapLocationClient mLocationClient = null;
	public AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
	
	/**
	 * Trip ID from the token reply; it stays 0 until parseToken gets a 200 code, so a share link
	 * made earlier carries 0.
	 */
	private int idTravel = 0;
	private TravelHandler handler = new TravelHandler();
	private String sDuration = "0";
	/**
	 * Trip duration in whole minutes.
	 */
	private long diffTime = 0;
	/**
	 * Current speed in km/h, converted from the fix's m/s.
	 */
	private Float curSpeed = (float) 0;
	private Float maxSpeed = (float) 0;
	/**
	 * Running sum, in meters, of the straight-line distances between consecutive fixes.
	 */
	private float distance = 0;
	/**
	 * Set by onFinishClick so that onPause does not start the cache task while the activity
	 * closes.
	 */
	private boolean isFinished = false;

	private ArrayList<LatLng> dataPoints;
	private ArrayList<PictureItem> dataPicture;
	private ArrayList<Long> dataTimes;

	private TravelItem dataTravel;

	/**
	 * The start time set here is the base from which onUpdateLocation measures the duration.
	 */
	private void initData() {
		dataPoints = new ArrayList<LatLng>();
		dataPicture = new ArrayList<PictureItem>();
		dataTravel = new TravelItem();
		
		taskCache = new CacheRunnable();
		dataTravel.setStartTime(System.currentTimeMillis());
	}
	
	/**
	 * Options are built only for a new client; the client is started in onResume, not here.
	 */
	private void initLocation() {
		if (mLocationClient == null) {
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mLocationOption.setInterval(Constants.DELAY_MILLIS_LOCATION);
			mLocationClient = new AMapLocationClient(this);
		}
		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.setLocationListener(this);
	}

	/**
	 * Shows the location dot and traffic at zoom 16, with zoom, my-location and compass controls.
	 */
	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		myLocationStyle = new MyLocationStyle();
		myLocationStyle.interval(Constants.DELAY_MILLIS_LOCATION);
		myLocationStyle.myLocationType(2);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationEnabled(true);
		aMap.setTrafficEnabled(true);

		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		mUiSettings = aMap.getUiSettings();
		mUiSettings.setZoomControlsEnabled(true);
		mUiSettings.setZoomPosition(1);
		mUiSettings.setMyLocationButtonEnabled(true);
		mUiSettings.setCompassEnabled(true);
	}
	
	/**
	 * Counts whole minutes by integer division, e.g. 150000 ms gives 2. A negative difference,
	 * when end is before start, leaves the display unchanged.
	 */
	private void onUpdateTime(long start, long end) {
		diffTime = (end - start) / (1000 * 60);
		if (diffTime >= 0) {
			sDuration = String.valueOf(diffTime);
			tvDuration.setText(sDuration);
		}
	}

	/**
	 * Asks before ending the trip; only the confirm button calls onFinishClick.
	 */
	public void onBackClick(View view) {
		AlertDialog dlg = new AlertDialog.Builder(this).setMessage("是否结束本次导航吗？").setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onFinishClick();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		dlg.show();
	}

	/**
	 * Builds a share item with the trip's map link and the app icon, then shows ShareDialog.
	 */
	public void onShareClick(View view) {
		ShareItem share = new ShareItem();
		share.setTitle("您的好友为您分享了他运行的位置");
		share.setDescription("车易行——车行天下，无可惧怕！");
		
		String url = String.format( "https://travel.example/index.php?m=travel&c=mytravel&a=map&token=%d", idTravel);
		share.setUrl(url);
		
		Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.icon_xche);
		share.setImage(image);
		
		ShareDialog dlg = new ShareDialog(this, share);
		dlg.show();
	}

	/**
	 * Opens PicturesActivity in travel-picture mode; the chosen pictures come back in
	 * onActivityResult.
	 */
	public void onCameraClick(View view) {
		Intent intent = new Intent(this, PicturesActivity.class);
		Bundle bun = new Bundle();
		bun.putInt("type", Constants.PIC_TYPE_TRAVEL);
		intent.putExtra("bun", bun);
		// SRV_CODE_CAPTURE must match the check in onActivityResult.
		startActivityForResult(intent, Constants.SRV_CODE_CAPTURE);
	}

	/**
	 * isFinished is set and the cache task removed first, so the onPause that finish triggers does
	 * not restart recording. The end point and time are set only if a fix exists. This save passes
	 * true, while each per-fix save passes false.
	 */
	public void onFinishClick() {
		isFinished = true;
		handler.removeCallbacks(taskCache);

		if (location != null) {
			dataTravel.setEndPOI(location.getLatitude(), location.getLongitude());
			dataTravel.setEndTime(System.currentTimeMillis());
		}
		
		if (mLocationClient.isStarted()) {
			mLocationClient.stopLocation();
		}
		app.updateTravel(uriTravel, dataTravel, true);
		finish();
	}
	
	/**
	 * Sends the start time and user key; the reply comes back to parseToken under
	 * TRANS_CODE_TRAVEL_TOKEN.
	 */
	public void onCreateTravel() {
		String url = String.format("http://api.example/index.php?m=app&c=travel&a=token&start=%s&auid=%s",
				dataTravel.getStartTime(), app.getUserItem().getUserKey());
		new Thread(new Downloader(url, handler, Constants.TRANS_CODE_TRAVEL_TOKEN)).start();
	}

	/**
	 * initMap must come before any fix is drawn on aMap, and initData before onCreateTravel, which
	 * reads the start time.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel);

		app = (TjxApp) getApplication();
		tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvDistance = (TextView) findViewById(R.id.tvMeanSpeed);
		tvDuration = (TextView) findViewById(R.id.tvRunTime);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);

		initMap();
		
		location = app.getLocation();
		initLocation();
		initData();
		onCreateTravel();
	}
	
	/**
	 * Redraws the whole recorded path as one line, then restarts live fixes and removes the cache
	 * task so the two sources do not both record.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();

		if (dataPoints.size() > 0) {
			aMap.addPolyline(new PolylineOptions().addAll(dataPoints).width(10).color(Color.BLUE));
		}

		if (mLocationClient != null) {
			mLocationClient.startLocation();
			handler.removeCallbacks(taskCache);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		
		// Live fixes stop here, and the cache task takes over recording until the activity resumes
		// or finishes.
		if (!isFinished) {
			mLocationClient.stopLocation();
			// Posted to the main-thread handler. It reposts itself every 2 s until onResume,
			// onFinishClick or onDestroy removes it.
			handler.post(taskCache);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		handler.removeCallbacks(taskCache);
		mLocationClient.onDestroy();
	}
	
	/**
	 * Adds a flat car marker for each picture whose latitude and longitude are both non-zero, with
	 * the PictureItem as the marker's object.
	 */
	private void onLoadPin() {
		if (dataTravel.getPictures() != null) {
			for (int i = 0; i < dataTravel.getPictures().size(); i++) {
				PictureItem pic = dataTravel.getPictures().get(i);
				if (pic.getLatitude() != 0 && pic.getLongitude() != 0) {
					LatLng point = pic.buildLatLng();
					MarkerOptions markerOption = new MarkerOptions();
					markerOption.position(point);
					markerOption.draggable(false);
					markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.car)));
					markerOption.setFlat(true);
					Marker marker = aMap.addMarker(markerOption);
					marker.setObject(pic);
					marker.setClickable(true);
					// Replaces the map's marker-click listener with one that opens PhotoActivity
					// for the clicked marker's picture.
					aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
						@Override
						public boolean onMarkerClick(Marker marker) {
							PictureItem pic = (PictureItem) marker.getObject();
							Intent intent = new Intent(TravelActivity.this, PhotoActivity.class);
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

	/**
	 * Handles only a successful capture result carrying "photo"; the pins are drawn again even
	 * when that extra holds null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.SRV_CODE_CAPTURE && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				if (data.hasExtra("photo")) {
					ArrayList<PictureItem> photo = (ArrayList<PictureItem>) data.getSerializableExtra("photo");
					if (photo != null) {
						// The returned pictures are added to those the trip already has.
						dataTravel.getPictures().addAll(photo);
					}
					onLoadPin();
				}
			}
		}
	}

	/**
	 * A first press of Back shows the same confirm dialog as onBackClick; repeats from a held key
	 * do not show it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog dlg = new AlertDialog.Builder(this).setMessage("是否结束本次导航吗？").setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onFinishClick();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
			dlg.show();
		}
		return false;
	}
	
	/**
	 * Does nothing without a fix. The first fix sets the start point, creates the stored trip and
	 * starts the line; each later fix adds the segment from lastPoint and its length to distance.
	 * Every fix is also kept as a TraceLocation, speed is shown in km/h, e.g. 10 m/s shows 36.0,
	 * the max speed changes only when exceeded, and the trip is saved.
	 */
	private void onUpdateLocation() {
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			
			LatLng curPoint = new LatLng(lat, lng);
			if (lastPoint == null) {
				dataTravel.setStartPOI(lat, lng);
				uriTravel = app.createTravel(dataTravel);
				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.width(10);
				polylineOptions.color(Color.BLUE);
				polylineOptions.add(curPoint);
				aMap.addPolyline(polylineOptions);
			} else {
				distance += AMapUtils.calculateLineDistance(lastPoint, curPoint);
				dataTravel.setDistance(distance);
				tvDistance.setText(dataTravel.getDistanceValue());
				aMap.addPolyline(new PolylineOptions().add(lastPoint, curPoint).width(10).color(Color.BLUE));
			}
			lastPoint = curPoint;
			
			TraceLocation trace = new TraceLocation();
			trace.setLatitude(location.getLatitude());
			trace.setLongitude(location.getLongitude());
			trace.setBearing(location.getBearing());
			trace.setSpeed(location.getSpeed());
			trace.setTime(location.getTime());
			dataTravel.putLocation(trace);

			curSpeed = (float) (location.getSpeed() * 3.6);
			tvSpeed.setText(String.format("%.1f", curSpeed));
			if (curSpeed > maxSpeed) {
				maxSpeed = curSpeed;
				dataTravel.setMaxSpeed(String.valueOf(maxSpeed));
			}
			
			// Duration runs from the trip start to the fix's own time, not to the current clock.
			Long locTime = location.getTime();
			onUpdateTime(dataTravel.getStartTime(), locTime);
			
			dataPoints.add(curPoint);
			// The whole point list is set on each fix, so every save holds the full path.
			dataTravel.setPoints(dataPoints);
			app.updateTravel(uriTravel, dataTravel, false);
		}
	}

	/**
	 * A fix with a non-zero error code is dropped, and location keeps the previous fix.
	 */
	@Override
	public void onLocationChanged(AMapLocation loc) {
		if (loc.getErrorCode() != 0) return;
		location = loc;
		onUpdateLocation();
	}

	/**
	 * Created on the main thread, so its cases can update views and the stored trip.
	 */
	private class TravelHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only the first three cases do any work. The last two are accepted and ignored, and
			// other codes go to the default handler.
			case Constants.CODE_POST_TREVEL:
				app.updateTravel(uriTravel, dataTravel, false);
				break;
			case 1006:
				parseLocation((AMapLocation) msg.obj);
				break;
			case Constants.TRANS_CODE_TRAVEL_TOKEN:
				parseToken((String) msg.obj);
				break;
			case Constants.CODE_POST_TREVEL_REPORT:
			case Constants.TRANS_CODE_TRAVEL_PIN:
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

		/**
		 * Only a reply with code 200 sets idTravel; any other code leaves it unchanged, and
		 * malformed JSON is only logged.
		 */
		private void parseToken(String json) {
			try {
				JSONObject obj = new JSONObject(json);
				if (obj.optInt("code") == 200) {
					idTravel = obj.getInt("data");
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		private void parseLocation(AMapLocation loc) {
			curSpeed = (float) (loc.getSpeed() * 3.6);
			tvSpeed.setText(String.format("%.1f", curSpeed));
			if (curSpeed > maxSpeed) {
				maxSpeed = curSpeed;
				dataTravel.setMaxSpeed(String.valueOf(maxSpeed));
			}
			Long locTime = loc.getTime();
			dataTimes.add(dataTimes.size(), locTime);
			onUpdateTime(dataTimes.get(0), locTime);
		}
	}

	/**
	 * Each run rereads the app's location, records it as a fix and reposts itself after
	 * DELAY_MILLIS_LOCATION. If the app's location has not moved, the same point is recorded again
	 * and adds zero distance.
	 */
	private class CacheRunnable implements Runnable {
		@Override
		public void run() {
			location = app.getLocation();
			onUpdateLocation();
			handler.postDelayed(this, Constants.DELAY_MILLIS_LOCATION);
		}
	}
}
