/*
 * Searches for points of interest by the typed text, within the city code of the app's current
 * location, and returns the one the user taps. onSearchClick builds the query and starts an
 * asynchronous search; onPoiSearched stores the result list and hands it to the adapter.
 * onItemClick reads the coordinates and title from that same list and returns them with the
 * caller's source value.
 */
package com.ralleno.xche;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.ralleno.app.TjxApp;
import com.ralleno.xche.adapter.PoiAdapter;

import java.util.List;

public class PointActivity extends Activity implements PoiSearch.OnPoiSearchListener,
		AdapterView.OnItemClickListener {
	private TjxApp app;
	private PoiSearch poiSearch;
	private PoiSearch.Query query;
	private List<PoiItem> dataAddress = null;
	private PoiAdapter adapter;
	
	private EditText etQuery;
	private ListView lvResult;

	/**
	 * Read from the starting intent (default 0) and sent back unchanged in the result.
	 */
	private int source = 0;
	/**
	 * Never changes here, so each search requests the first page of 10 results.
	 */
	private int page = 1;

	public void onBackClick(View view) {
		this.finish();
	}

	public void onSearchClick(View view) {
		// The old results are cleared first, so the list is empty while the new search runs.
		if (dataAddress != null && dataAddress.size() > 0) {
			dataAddress.clear();
			adapter.notifyDataSetChanged();
		}
		query = new PoiSearch.Query(etQuery.getText().toString(), "",
				app.getLocation().getCityCode());
		query.setPageSize(10);
		query.setPageNum(page);
		poiSearch.setQuery(query);
		poiSearch.searchPOIAsyn();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point);

		app = (TjxApp) getApplication();
		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);

		Intent intent = this.getIntent();
		if (intent.hasExtra("source")) {
			source = intent.getIntExtra("source", 0);
		}

		etQuery = (EditText) findViewById(R.id.etQuery);
		lvResult = (ListView) findViewById(R.id.lvResult);
		lvResult.setOnItemClickListener(this);
		adapter = new PoiAdapter(this);
		lvResult.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes dataAddress, the same list that onPoiSearched gave to the adapter.
		PoiItem addr = dataAddress.get(position);
		LatLonPoint point = addr.getLatLonPoint();
		Intent intent = new Intent();
		intent.putExtra("lat", point.getLatitude());
		intent.putExtra("lng", point.getLongitude());
		intent.putExtra("address", addr.getTitle());
		intent.putExtra("source", source);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	@Override
	public void onPoiItemSearched(PoiItem item, int err) {
		if (item != null) {
			dataAddress.add(dataAddress.size(), item);
		}
	}

	@Override
	public void onPoiSearched(PoiResult result, int err) {
		if (result != null) {
			dataAddress = result.getPois();
			adapter.setItems(dataAddress);
		}
	}
}
