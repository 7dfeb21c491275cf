/*
 * Presents two grids of tiles, one for travel entries and one for service entries, plus buttons
 * that open other screens. onCreate creates both adapters and grids, then starts two Downloader
 * threads. Their replies reach the shared BoxHandler under codes 4001 and 4002, which decide which
 * list is filled. Tapping a tile acts on its type: it opens a web page screen, launches an
 * activity named by the tile's action, or returns the action to the caller and closes.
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
import android.widget.AdapterView;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.plugin.view.FixGridView;
import com.ralleno.xche.adapter.BoxAdapter;
import com.ralleno.xche.data.BoxItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String TAG = BoxActivity.class.getSimpleName();
	
	private TjxApp app;
	private FixGridView fgvTravel;
	private FixGridView fgvService;
	
	private List<BoxItem> datTravel = new ArrayList<BoxItem>();
	private List<BoxItem> datService = new ArrayList<BoxItem>();
	
	private BoxAdapter adpTravel;
	private BoxAdapter adpService;
	private BoxHandler handler = new BoxHandler();
	private Thread taskTravel;
	private Thread taskService;
	
	/**
	 * Each of these handlers takes a View, the signature Android requires for layout onClick
	 * methods. The four that start for a result use distinct request codes, though this class does
	 * not override onActivityResult.
	 */
	public void onScanClick(View view){
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, Constants.SRV_CODE_CAPTURE);
	}
	
	public void onAlarmClick(View view){
		Intent intent = new Intent(this, AlarmActivity.class);
		startActivityForResult(intent, Constants.SRV_CODE_ALARM);
	}
	
	public void onRescueClick(View view){
		Intent intent = new Intent(this, RescueActivity.class);
		startActivityForResult(intent, Constants.SRV_CODE_RESCUE);
	}
	
	public void onInsuranceClick(View view){
		Intent intent = new Intent(this, InsuranceActivity.class);
		startActivityForResult(intent, Constants.SRV_CODE_INSURANCE);
	}
	
	public void onTopicClick(View view){
		Intent intent = new Intent(this, TopicActivity.class);
		startActivity(intent);
	}
	
	private class BoxHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// These codes must match the ones passed to the Downloaders in onLoadTravelData and
			// onLoadServiceData; this value alone routes a reply to the parser for its grid.
			case 4001:
				parseTravel((String) msg.obj);
				break;
			case 4002:
				parseService((String) msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	
		private void parseTravel(String json){
			if(json != null){
				try{
					JSONObject obj = new JSONObject(json);
					// A reply without a code counts as a failure and only logs the message,
					// leaving the grid unchanged.
					int code = 500; String msg = "ko";
					if(obj.has("code")) { code = obj.getInt("code"); }
					if(obj.has("msg")) { msg = obj.getString("msg"); }
					if(code != 200){
						Log.e(TAG, msg);
					} else {
						JSONArray data = null;
						if(obj.has("data")) { data = obj.getJSONArray("data"); }
						if(data != null){
							for(int i=0; i<data.length(); i++){
								JSONObject item = data.getJSONObject(i);
								BoxItem box = new BoxItem();
								if(item.has("id")) { box.setItemID(item.getString("id")); }
								if(item.has("title")) { box.setTitle(item.getString("title")); }
								if(item.has("type")) { box.setType(item.getInt("type")); }
								if(item.has("action")) { box.setAction(item.getString("action")); }
								if(item.has("thumb")) { 
									String val = item.getString("thumb");
									if(val != null && val.length() > 0){
										// Thumbnail paths arrive relative to the server, so the
										// host is prepended; an empty path leaves the thumbnail
										// unset.
										box.setThumb("http://api.example" + val);
									}
								}
								if(item.has("url")) { box.setUrl(item.getString("url")); }
								// Items are placed in reply order, and the adapter receives the
								// whole list once the loop ends.
								datTravel.add(i, box);
							}
							adpTravel.setItems(datTravel);
						}
					}
				}catch(JSONException e){
					// The check skips logging when the exception carries no message.
					if(e != null && e.getLocalizedMessage() != null){
						Log.e(TAG, e.getLocalizedMessage());
					}
				}
			}
		}
	
		/**
		 * Mirrors parseTravel field for field but fills datService and adpService, so any change
		 * to the tile format must be made in both.
		 */
		private void parseService(String json){
			if(json != null){
				try{
					JSONObject obj = new JSONObject(json);
					int code = 500; String msg = "ko";
					if(obj.has("code")) { code = obj.getInt("code"); }
					if(obj.has("msg")) { msg = obj.getString("msg"); }
					if(code != 200){
						Log.e(TAG, msg);
					} else {
						JSONArray data = null;
						if(obj.has("data")) { data = obj.getJSONArray("data"); }
						if(data != null){
							for(int i=0; i<data.length(); i++){
								JSONObject item = data.getJSONObject(i);
								BoxItem box = new BoxItem();
								if(item.has("id")) { box.setItemID(item.getString("id")); }
								if(item.has("title")) { box.setTitle(item.getString("title")); }
								if(item.has("type")) { box.setType(item.getInt("type")); }
								if(item.has("action")) { box.setAction(item.getString("action")); }
								if(item.has("thumb")) { 
									String val = item.getString("thumb");
									if(val != null && val.length() > 0){
										box.setThumb("http://api.example" + val);
									}
								}
								if(item.has("url")) { box.setUrl(item.getString("url")); }
								datService.add(i, box);
							}
							adpService.setItems(datService);
						}
					}
				}catch(JSONException e){
					if(e != null && e.getLocalizedMessage() != null){
						Log.e(TAG, e.getLocalizedMessage());
					}
				}
			}
		}
		
	}

	private void onLoadTravelData(){
		String url = String.format("http://api.example/index.php?m=app&c=box&a=index&type=%d", Constants.BOX_TYPE_TRAVEL);
		Downloader loader = new Downloader(url, handler, 4001);
		// Each grid has its own thread field, so the two loads run side by side and a reload of
		// one passes only that grid's previous thread to app.onStopTask.
		taskTravel = app.onStopTask(taskTravel);
		taskTravel = new Thread(loader);
		taskTravel.start();
	}
	
	private void onLoadServiceData(){
		String url = String.format("http://api.example/index.php?m=app&c=box&a=index&type=%d", Constants.BOX_TYPE_SERVICE);
		Downloader loader = new Downloader(url, handler, 4002);
		taskService = app.onStopTask(taskService);
		taskService = new Thread(loader);
		taskService.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_box);
		
		app = (TjxApp) this.getApplication();
		
		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		adpTravel = new BoxAdapter(this);
		fgvTravel = (FixGridView) findViewById(R.id.fgvTravel);
		fgvTravel.setAdapter(adpTravel);
		fgvTravel.setOnItemClickListener(this);
		
		adpService = new BoxAdapter(this);
		fgvService = (FixGridView) findViewById(R.id.fgvService);
		fgvService.setAdapter(adpService);
		fgvService.setOnItemClickListener(this);
		
		onLoadTravelData();
		onLoadServiceData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BoxItem box = null;
		// Both grids share this listener, so the grid's view id decides which list the position
		// indexes.
		int vid = parent.getId();
		if(vid == R.id.fgvTravel) {
			box = datTravel.get(position);
		} else if(vid == R.id.fgvService){
			box = datService.get(position);
		}
		
		if(box != null){
			int type = box.getType();
			// Passes the tile's title and url to PageActivity in a "bun" bundle, each only when it
			// is set.
			if(type == Constants.BOX_WND_PAGE) {
				Intent intent = new Intent(this, PageActivity.class);
				Bundle bun = new Bundle();
				String val = box.getTitle();
				if(val != null) { bun.putString("title", val); }
				val = box.getUrl();
				if(val != null) { bun.putString("url", val); }
				intent.putExtra("bun", bun);
				startActivity(intent);
			} else if(type == Constants.BOX_WND_ACT){
				// the action names an activity class in this package
				String val = box.getAction();
				// isSimpleName admits only identifier characters, so the built name stays in this
				// package: "Rescue" becomes com.ralleno.xche.RescueActivity, while "x.Y" is
				// refused before any lookup.
				if(isSimpleName(val)){
					try {
						String clsName = "com.ralleno.xche." + val + "Activity";
						Class<?> cls = Class.forName(clsName);
						// A class that exists but is not an activity is ignored, and a missing
						// class only prints a stack trace, so tapping such a tile does nothing.
						if(Activity.class.isAssignableFrom(cls)){
							Intent intent = new Intent(this, cls);
							startActivity(intent);
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else if(type == 2){
				// the action names a kind of place to search near the user
				setResult(RESULT_OK, new Intent().putExtra("poi", box.getAction()));
				// Closing here returns the "poi" extra only to a caller that started this screen
				// for a result.
				finish();
			}
		}
	}
	
	/**
	 * Returns false for null or empty text and for any character Java does not allow inside an
	 * identifier, such as '.', '/' or a space. For example, "Alarm" passes and "a/b" fails.
	 */
	private static boolean isSimpleName(String val){
		if(val == null || val.length() == 0) { return false; }
		for(int i=0; i<val.length(); i++){
			if(!Character.isJavaIdentifierPart(val.charAt(i))) { return false; }
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		if(item.getItemId() == android.R.id.home) {
			this.finish();
			done = true;
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}
	
}
