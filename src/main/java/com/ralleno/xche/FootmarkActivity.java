/*
 * Shows the user's stored trip records in a list, one page at a time. onLoadData downloads the
 * current page on a worker thread, and FootmarkHandler parses the JSON reply on the handler's
 * thread, appends TravelItem objects to dataRecords, advances page and refreshes the adapter. When
 * scrolling stops, the scroll listener asks for another page, but only while the server's total
 * count exceeds the loaded rows and no load is pending. Tapping a row opens TraceActivity with
 * that TravelItem.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.adapter.TravelAdapter;
import com.ralleno.xche.data.TravelItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FootmarkActivity extends Activity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	public static final String TAG = FootmarkActivity.class.getSimpleName();
	
	protected TjxApp app;
	protected ListView lvRecords;
	protected FootmarkHandler handler = new FootmarkHandler();
	protected Thread taskLoader;
	protected TravelAdapter adapter;
	/**
	 * Shared by the adapter and onItemClick; rows are only ever appended, so list positions stay
	 * stable across pages.
	 */
	protected ArrayList<TravelItem> dataRecords = new ArrayList<TravelItem>();
	/**
	 * The next page to request; it is advanced only after a successful reply that contains a data
	 * array.
	 */
	protected int page = 1;
	/**
	 * The total row count reported by the server, 0 until the first reply, which keeps
	 * scroll-triggered loads from firing before then.
	 */
	protected int count =0;
	
	private void onLoadData() {
		// Any earlier loader thread goes through app.onStopTask before the field is replaced.
		taskLoader = app.onStopTask(taskLoader);
		// The user key from app.getUserItem() is sent as auid together with the current page
		// number.
		String url = String.format("http://server.example/index.php?m=app&c=travel&a=index&auid=%s&page=%d", 
				app.getUserItem().getUserKey(),
				page);
		Downloader downloader = new Downloader(url, handler, Constants.TRANS_CODE_TRAVEL_ALL);
		taskLoader = new Thread(downloader);
		taskLoader.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_footmark);
		app = (TjxApp)getApplication();
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		lvRecords = (ListView)findViewById(R.id.lvRecords);
		lvRecords.setOnScrollListener(this);
		lvRecords.setOnItemClickListener(this);
		adapter = new TravelAdapter(this);
		lvRecords.setAdapter(adapter);
		onLoadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch(id) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position is used directly as an index into dataRecords, the same list handed
		// to adapter.setItems.
		TravelItem item = dataRecords.get(position);
		Intent intent = new Intent(FootmarkActivity.this, TraceActivity.class);
		Bundle bun = new Bundle();
		// putSerializable needs TravelItem to be Serializable; TraceActivity receives it inside
		// the bundle stored under "bun".
		bun.putSerializable("travel", item);
		intent.putExtra("bun", bun);
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next page loads only when the list is idle, the server total exceeds what is loaded,
		// and no load is running or waiting in the queue. For example, with count 25 and 20 rows
		// loaded, a load starts; with 25 rows loaded, it does not.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& this.count>this.dataRecords.size()
				&& (taskLoader == null || (!taskLoader.isAlive() && !handler.hasMessages(Constants.TRANS_CODE_TRAVEL_ALL)))) {
			onLoadData();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	private class FootmarkHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case Constants.TRANS_CODE_TRAVEL_ALL:
				// Clearing taskLoader before parsing lets the next idle scroll start a new page
				// even if this reply fails to parse.
				taskLoader = null;
				parseTravels((String)msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
		private void parseTravels(String str) {
			if(str==null) return;
			try {
				// A missing code field leaves state at 500, so such a reply toasts "KO" (or its
				// msg) and nothing is added.
				JSONObject json = new JSONObject(str);
				//消息处理结果
				int state = 500;
				//错误描述信息
				String reason = "KO";
				if(json.has("code")) state = json.getInt("code");
				if(json.has("msg")) reason = json.getString("msg");
				if(state != 200) {
					Toast.makeText(FootmarkActivity.this, reason, Toast.LENGTH_LONG).show();
					return;
				}
				//总行数
				if(json.has("count")) count = json.getInt("count");
				JSONArray array = null;
				if(json.has("data")) array = json.getJSONArray("data");
				if(array == null) return;
				// Each item is inserted at index+i, which is always the current end of the list,
				// so new rows follow the earlier pages.
				int index = dataRecords.size();
				for(int i=0; i<array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					TravelItem item = new TravelItem();
					//行车记录Id
					if(obj.has("id")) item.setItemID(obj.getString("id"));
					//行驶记录文本
					if(obj.has("points")) item.setPoints(obj.getString("points"));
					//行驶记录轨迹截图
					if(obj.has("pictures")) item.setPictures(obj.getString("pictures"));
					//最大速度
					if(obj.has("xspeed")) {
						// Speeds are kept as text with one decimal: an xspeed of 57.36 is stored
						// as "57.4".
						Double speed = obj.getDouble("xspeed");
						item.setMaxSpeed(String.format("%.1f", speed));
					}
					//平均车速
					if(obj.has("mspeed")) {
						Double speed = obj.getDouble("mspeed");
						item.setMeanSpeed(String.format("%.1f", speed));
					}
					//开始行程
					if(obj.has("stime")) {
						item.setStartTime(obj.getLong("stime"));
					}
					//结束行程
					if(obj.has("etime")) {
						item.setEndTime(obj.getLong("etime"));
					}
					//开始坐标
					if(obj.has("spoint")) {
						item.setPointStart(obj.getString("spoint"));
					}
					//结束坐标
					if(obj.has("epoint")) {
						item.setPointEnd(obj.getString("epoint"));
					}
					//记录更新时间
					if(obj.has("stamp")) {
						item.setDateline(obj.getString("stamp"));
					}
					if(obj.has("distance")) {
						item.setDistance(obj.getLong("distance"));
					}
					dataRecords.add((index+i), item);
				}
				// Reaching here needs a 200 reply with a data array, so a failed reply retries the
				// same page on the next idle scroll; an empty array still advances the page.
				page++;
				adapter.setItems(dataRecords);
			} catch (JSONException e) {
				// Parse errors are only logged; rows added before the failing item stay in
				// dataRecords, but page is not advanced.
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}
	
}
