/*
 * Shows an AMap MapView with one marker at the location of the PictureItem passed in the "bun"
 * bundle, with the camera centred on it at zoom 16. The cancel button, the accept button and the
 * up arrow all simply finish. The activity forwards its lifecycle calls (create, resume, pause,
 * save, destroy) to the MapView, which needs them to run.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.ralleno.xche.data.PictureItem;

/**
 * Shows where a picture was taken: a marker at the lat/lng of the PictureItem under
 * "bun"/"picture". Both buttons close it.
 */
public class MapDialogActivity extends Activity implements View.OnClickListener {

	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_dialog);

		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);

		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnAccept).setOnClickListener(this);

		mapView = (MapView) findViewById(R.id.map);
		// The MapView must receive onCreate with the saved state before getMap is used below.
		mapView.onCreate(savedInstanceState);

		Bundle bun = getIntent().getBundleExtra("bun");
		// Without the bundle or the picture, the map opens with no marker and with its default
		// camera.
		if (bun != null && bun.containsKey("picture")) {
			PictureItem picture = (PictureItem) bun.getSerializable("picture");
			if (picture != null) {
				LatLng point = picture.buildLatLng();
				AMap aMap = mapView.getMap();
				aMap.addMarker(new MarkerOptions().position(point));
				// Zoom 16.0 is a close street-level view centred on the marker.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16.0f));
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Both buttons share this listener, so accept and cancel behave the same.
		finish();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Forwarded so the map can release what it holds when the activity goes away.
		mapView.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			done = true;
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}
}
