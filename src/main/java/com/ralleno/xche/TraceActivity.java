/*
 * Shows a recorded trip on an AMap map. The trip passed in the intent fills the summary views,
 * then a background Downloader fetches the trip detail and posts the JSON reply to TraceHandler on
 * the main thread. TraceHandler stores pictures, locations and points into the shared dataTravel,
 * then draws the raw track as a blue line and adds the picture pins. The track's TraceLocation
 * list goes to LBSTraceClient, whose onFinished callback adds the corrected route as a red dotted
 * line. initMap runs before initData because the drawing steps use aMap and lbsTraceClient.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.amap.api.trace.TraceStatusListener;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.data.PictureItem;
import com.ralleno.xche.data.TravelItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for marker clicks and trace-client callbacks; of these, only onMarkerClick and
 * onFinished do any work.
 */
public class TraceActivity extends Activity implements AMap.OnMarkerClickListener, TraceStatusListener,
		TraceListener {

	public static final String TAG = TraceActivity.class.getSimpleName();

	private MapView mapView;
	private UiSettings mUiSettings;
	private AMap aMap;

	private TjxApp app;
	/**
	 * Thread running the detail download; app.onStopTask is given it before a new one starts and
	 * again on destroy.
	 */
	private Thread taskLoader;
	/**
	 * Main-thread handler that receives the Downloader reply; onCreate creates it before initData
	 * passes it to the loader.
	 */
	private TraceHandler handler;

	/**
	 * Trip read from the launching intent; while it is null nothing is loaded or drawn.
	 */
	private TravelItem dataTravel;
	private ArrayList<LatLng> dataPoints;
	private List<PictureItem> dataPictures;

	private int page = 1;
	private int count = 0;

	private TextView tvPointStart;
	private TextView tvPointEnd;
	private TextView tvMaxSpeed;
	private TextView tvMeanSpeed;
	private TextView tvDistance;
	
	private Polyline polyline;
	private LBSTraceClient lbsTraceClient;
	
	/**
	 * Also starts the trace client with this activity as its status listener; onDestroy stops it.
	 */
	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		aMap.setOnMarkerClickListener(this);
		
		lbsTraceClient = LBSTraceClient.getInstance(getApplicationContext());
		lbsTraceClient.startTrace(this);
	}

	/**
	 * Reads the TravelItem under key "travel" in the "bun" bundle, fills the summary views and
	 * starts the detail download. Speeds are reformatted to one decimal, e.g. "12.345" becomes
	 * "12.3", so those strings must parse as doubles.
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent.hasExtra("bun")) {
			String val = null;
			Bundle bun = intent.getBundleExtra("bun");
			if (bun != null) {
				if (bun.containsKey("travel")) {
					dataTravel = (TravelItem) bun.getSerializable("travel");
				}
			}
			if (dataTravel != null) {
				val = dataTravel.getDistanceValue();
				tvDistance.setText(val);
				
				val = dataTravel.getMaxSpeed();
				val = String.format("%.1f", Double.valueOf(val));
				tvMaxSpeed.setText(val);

				val = dataTravel.getMeanSpeed();
				val = String.format("%.1f", Double.valueOf(val));
				tvMeanSpeed.setText(val);

				val = dataTravel.getPointStart();
				if (val != null) {
					tvPointStart.setText(val);
				}
				val = dataTravel.getPointEnd();
				if (val != null) {
					tvPointEnd.setText(val);
				}

				// Any earlier loader thread goes through app.onStopTask first, and the returned
				// value replaces it.
				taskLoader = app.onStopTask(taskLoader);
				
				String tid = dataTravel.getItemID();
				// A trip without an ID is requested as tid 0.
				if (tid == null) {
					tid = "0";
				}
				String url = String.format("https://travel.example/index.php?m=app&c=travel&a=detail&tid=%s", tid);
				// TRANS_CODE_TRAVEL must match the case in TraceHandler.handleMessage, or the reply is passed
				// to the default handler and dropped.
				Downloader loader = new Downloader(url, handler, Constants.TRANS_CODE_TRAVEL);
				taskLoader = new Thread(loader);
				taskLoader.start();
			}
		}
	}

	/**
	 * The text views must be found before initData writes to them, and handler must exist before
	 * the Downloader is given it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trace);

		app = (TjxApp) getApplication();
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);

		tvPointStart = (TextView) findViewById(R.id.tvPointStart);
		tvPointEnd = (TextView) findViewById(R.id.tvPointEnd);
		tvMaxSpeed = (TextView)findViewById(R.id.tvMaxSpeed);
		tvMeanSpeed = (TextView)findViewById(R.id.tvMeanSpeed);
		tvDistance = (TextView)findViewById(R.id.tvDistance);

		mapView = (MapView) findViewById(R.id.map);
		// The MapView needs each lifecycle call forwarded to it; onCreate comes before initMap
		// calls getMap.
		mapView.onCreate(savedInstanceState);

		handler = new TraceHandler();
		
		initMap();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	/**
	 * Stops the trace client and the loader thread, and removes any queued detail reply so it is
	 * not parsed after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		lbsTraceClient.stopTrace();
		taskLoader = app.onStopTask(taskLoader);
		handler.removeMessages(Constants.TRANS_CODE_TRAVEL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			status = true;
		} else {
			status = super.onOptionsItemSelected(item);
		}
		return status;
	}
	
	/**
	 * Opens PhotoActivity only for a marker whose object is a PictureItem with a non-null ID;
	 * returning false leaves the click unconsumed.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		PictureItem picture = (PictureItem)marker.getObject();
		if (picture != null) {
			if (picture.getItemID() != null) {
				Intent intent = new Intent(this, PhotoActivity.class);
				Bundle bun = new Bundle();
				bun.putSerializable("picture", picture);
				intent.putExtra("bun", bun);
				startActivity(intent);
			}
		}
		return false;
	}
	
	/**
	 * Draws the downloaded points as a 10-wide blue line, with the camera on the first point at
	 * zoom 18, tilt 30 and bearing 0, then asks the trace client to correct the raw locations. The
	 * corrected line arrives in onFinished. Nothing is drawn without points, and no query is made
	 * without locations.
	 */
	public void onPaintLine() {
		if (dataTravel != null) {
			List<LatLng> points = dataTravel.getPoints();
			if (points != null && points.size() > 0) {
				// Center the camera on the first point of the track
				LatLng point = points.get(0);
				aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(point, 18, 30, 0)));

				aMap.addPolyline(new PolylineOptions().addAll(points).width(10).color(Color.BLUE).visible(true));
				List<TraceLocation> locations = dataTravel.getLocations();
				if (locations != null && locations.size() > 0) {
					lbsTraceClient.queryProcessedTrace(0, locations, 1, this);
				}
			}
		}
	}
	
	/**
	 * Adds a flat car marker for each picture whose latitude and longitude are both non-zero; a
	 * picture at 0 on either axis is skipped. Each marker carries its PictureItem as its object.
	 */
	public void onPaintPin() {
		if (dataTravel != null) {
			List<PictureItem> pics = dataTravel.getPictures();
			for (int i = 0; i < pics.size(); i++) {
				PictureItem pic = pics.get(i);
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
					// This replaces the listener set in initMap, so clicks on these markers open
					// PhotoActivity here without the ID check in onMarkerClick.
					aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
						@Override
						public boolean onMarkerClick(Marker marker) {
							PictureItem pic = (PictureItem)marker.getObject();
							Intent intent = new Intent(TraceActivity.this, PhotoActivity.class);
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
	
	@Override
	public void onTraceStatus(List<TraceLocation> locations, List<LatLng> rectifications, String errorInfo) {

	}

	/**
	 * Receives the route corrected by queryProcessedTrace and draws it as a 5-wide red dotted line
	 * over the blue raw track; distance and waiting time are not used.
	 */
	@Override
	public void onFinished(int lineID, List<LatLng> linepoints, int distance, int waitingtime) {
		aMap.addPolyline(new PolylineOptions().addAll(linepoints).width(5).color(Color.RED).setDottedLine(true)
				.setDottedLineType(0).visible(true));
	}

	@Override
	public void onRequestFailed(int lineID, String errorInfo) {

	}

	@Override
	public void onTraceProcessing(int lineID, int index, List<LatLng> segments) {

	}
	
	/**
	 * Created on the main thread, so parseTravel can touch views and the map directly.
	 */
	private class TraceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.TRANS_CODE_TRAVEL:
				parseTravel((String) msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

		/**
		 * A null reply is ignored. Any code other than 200, or malformed JSON, shows a
		 * load-failure toast. On success, each of pictures, locations and points is stored into
		 * dataTravel only if present, then the line and pins are drawn from whatever dataTravel
		 * now holds.
		 */
		private void parseTravel(String json) {
			JSONObject obj = null;
			JSONObject data = null;
			// The default code makes a reply without "code" count as a failure, because only 200
			// is accepted below.
			int code = 500;

			if (json == null) {
				return;
			}

			try {
				obj = new JSONObject(json);
				if (obj.has("code")) {
					code = obj.getInt("code");
				}
				if (obj.has("msg")) {
					String msg = obj.getString("msg");
				}
				if (code != 200) {
					Toast.makeText(TraceActivity.this, "数据加载失败....", Toast.LENGTH_LONG).show();
					return;
				}
				if (obj.has("data")) {
					data = obj.getJSONObject("data");
				}
				// Without a data object nothing is drawn and no toast is shown.
				if (data != null) {
					if (data.has("pictures")) {
						dataTravel.setPictures(data.getString("pictures"));
					}
					if (data.has("locations")) {
						dataTravel.setLocations(data.getString("locations"));
					}
					if (data.has("points")) {
						dataTravel.setPoints(data.getString("points"));
					}
					onPaintLine();
					onPaintPin();
				}
			} catch (JSONException e) {
				if (e != null) {
					String err = e.getLocalizedMessage();
				}
				Toast.makeText(TraceActivity.this, "数据加载失败....", Toast.LENGTH_LONG).show();
			}
		}
	}
}
