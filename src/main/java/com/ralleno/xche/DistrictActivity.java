/*
 * Lets the user pick a district by drilling down through up to four levels. Each instance loads
 * the children of the "parent" id from its "bun" extra into a list. Tapping a row records it in
 * the result map under its level. Below level 4, the tap opens another DistrictActivity for the
 * row's children and passes the map along; at level 4 it returns the map. When a nested instance
 * returns RESULT_OK, this one forwards the same Intent and finishes, so the whole chain closes
 * back to the first caller.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.adapter.DistrictAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictActivity extends Activity implements OnItemClickListener {
	
	public static final String TAG = DistrictActivity.class.getSimpleName();

	protected TjxApp app;
	
	protected Thread taskLoader;
	protected Thread taskPoster;
	
	protected DistrictAdapter adapter;
	
	/**
	 * Rows for the current parent, filled by parseDistrict; positions from the list index into it.
	 */
	protected ArrayList<DistrictItem> dataDistrict = new ArrayList<DistrictItem>();
	/**
	 * Level of the last tapped item. onCreateOptionsMenu inflates the district menu only when this
	 * is 4 at the time the menu is created.
	 */
	protected int level = 1;
	
	/**
	 * Choices so far, keyed by level 1 to 4. The map is passed to each nested instance so it can
	 * extend it, and it is returned as "dist".
	 */
	private HashMap<Integer, DistrictItem> result = new HashMap<Integer, DistrictItem>();
	
	private ListView lvDistrict;
	protected DistrictHandler handler = new DistrictHandler();
	
	private void onLoadData(String parent) {
		if (parent == null) {
			// A null parent falls back to the same top-level id that DeliveryActivity sends.
			parent = "100000";
		}
		
		String url = String.format("http://api.example/index.php?m=app&c=address&a=get_district&id=%s", parent);
		
		taskLoader = app.onStopTask(taskLoader);
		
		Downloader loader = new Downloader(url, handler, Constants.TRANS_CODE_DIST);
		
		taskLoader = new Thread(loader);
		taskLoader.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_district);
		
		app = (TjxApp) getApplication();
		
		final ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		lvDistrict = (ListView) findViewById(R.id.lvDistrict);
		
		adapter = new DistrictAdapter(this);
		
		lvDistrict.setAdapter(adapter);
		lvDistrict.setOnItemClickListener(this);
		
		Intent data = this.getIntent();
		Bundle bun = data.getBundleExtra("bun");
		
		if (bun != null && bun.containsKey("dist")) {
			result = (HashMap<Integer, DistrictItem>) bun.getSerializable("dist");
		}

		// The "bun" extra must be present here; both callers shown always supply it.
		String parent = bun.getString("parent");
		
		onLoadData(parent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (level == 4) {
			getMenuInflater().inflate(R.menu.district, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		final int id = item.getItemId();
		
		if (id == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if ( id == R.id.action_post) {
			Bundle bun = new Bundle();
			
			bun.putSerializable("dist", result);
			
			Intent data = new Intent();
			data.putExtra("bun", bun);
			
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// CODE_POST_DIST is the request code for nested instances. The child's Intent already
		// holds the full map, so it is passed up unchanged.
		if (requestCode == Constants.CODE_POST_DIST && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DistrictItem item = dataDistrict.get(position);

		level = item.getLevel();
		// Putting an item replaces any earlier choice at the same level. For example, choosing a
		// different level-2 row overwrites key 2.
		result.put(level, item);
		
		if (level < 4) {
			Bundle bun = new Bundle();
			
			bun.putString("parent", item.getItemID());
			bun.putSerializable("dist", result);
			
			Intent intent = new Intent(this, DistrictActivity.class);
			intent.putExtra("bun", bun);
			
			startActivityForResult(intent, Constants.CODE_POST_DIST);
		} else {
			Bundle bun = new Bundle();
			bun.putSerializable("dist", result);
			
			Intent intent = new Intent();
			intent.putExtra("bun", bun);
			
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	
	private class DistrictHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case Constants.TRANS_CODE_DIST :
				parseDistrict((String) msg.obj);
				break;
			// CODE_POST_DIST is also the request code used with startActivityForResult. As a
			// message code, its response is only checked for a failure message.
			case Constants.CODE_POST_DIST :
				parseAddDistrict((String) msg.obj);
				break;
			default :
				super.handleMessage(msg);
				break;
			}
		}
		/**
		 * On code 200, each element of "data" becomes a DistrictItem; JSON "name" becomes the
		 * title. Items without "level" keep DistrictItem's default of 1, so a tap on them opens a
		 * nested instance. Any other code shows the server's "msg", or the built-in default
		 * message, in a Toast.
		 */
		private void parseDistrict(String response) {
			if (response == null) {
				return;
			}
			try {
				JSONObject obj = new JSONObject(response);
				JSONArray data = null;
				
				int code = 500;
				String msg = "数据加载失败";
				
				if (obj.has("code")) {
					code = obj.getInt("code");
				}
				
				if (obj.has("msg")) {
					msg = obj.getString("msg");
				}
				
				if (code == 200) {
					if (obj.has("data")) {
						data = obj.getJSONArray("data");
					}
					
					JSONObject item;
					DistrictItem value;
					
					for (int i = 0; i < data.length(); i++) {
						item = data.getJSONObject(i);
						
						value = new DistrictItem();
						
						if (item.has("id")) {
							value.setItemID(item.getString("id"));
						}
						
						if (item.has("parent_id")) {
							value.setParent(item.getString("parent_id"));
						}
						
						if (item.has("name")) {
							value.setTitle(item.getString("name"));
						}
						
						if (item.has("zipcode")) {
							value.setZipcode(item.getString("zipcode"));
						}
						
						if (item.has("level")) {
							value.setLevel(item.getInt("level"));
						}
						// Inserting at index i puts this page of rows at the front of
						// dataDistrict, in response order.
						dataDistrict.add(i, value);
					}
					
					adapter.setItems(dataDistrict);
				} else {
					Toast.makeText(DistrictActivity.this, msg, Toast.LENGTH_LONG).show();
				}
			} catch ( JSONException e ) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		
		/**
		 * Only reports failures: a code other than 200, including a missing code, shows a Toast,
		 * and success changes nothing.
		 */
		private void parseAddDistrict(String response) {
			if (response == null) {
				return;
			}

			try {
				JSONObject obj = new JSONObject(response);
				
				int code = 500;
				String msg = "数据加载失败";
				
				if (obj.has("code")) {
					code = obj.getInt("code");
				}
				
				if (obj.has("msg")) {
					msg = obj.getString("msg");
				}
				
				if (code != 200) {
					Toast.makeText(DistrictActivity.this, msg, Toast.LENGTH_LONG).show();
				}
			} catch ( JSONException e ) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}
}
