/*
 * Shows the user's pictures in a grid that loads more items as the user scrolls. onLoadData starts
 * a Downloader thread for the current page, and AlbumHandler receives the response on the main
 * thread. It records the server's total count and appends the new items to dataAlbum, which the
 * adapter displays. onScrollStateChanged compares that total with the loaded size to request the
 * next page, and tapping a cell opens PhotoActivity with that picture.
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
import android.widget.GridView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.adapter.PictureAdapter;
import com.ralleno.xche.data.PictureItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumActivity extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	public static final String TAG = AlbumActivity.class.getSimpleName();
	
	private TjxApp app;
	private GridView gvAlbum;
	private AlbumHandler handler;
	private Thread taskLoader;
	
	/**
	 * page is the next page number sent to the server, starting at 1; count is the total the
	 * server reports and stays 0 until a reply arrives.
	 */
	private int page = 1;
	private int count = 0;
	
	/**
	 * Read once in onCreate; when present, each parsed picture gets its distance from this point.
	 */
	private AMapLocation loc;
	
	private ArrayList<PictureItem> dataAlbum = new ArrayList<PictureItem>();
	private PictureAdapter adapter;
	
	private class AlbumHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case Constants.TRANS_CODE_ALBUM:
				parseAlbum((String) msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
		private void parseAlbum(String response){
			if(response != null){
				try {
					JSONObject obj = new JSONObject(response);
					int code = 500; String msg = "KO";
					if(obj.has("code")) { code = obj.getInt("code"); }
					if(obj.has("msg")) { msg = obj.getString("msg"); }
					if(code != 200){
						Toast.makeText(AlbumActivity.this, msg, Toast.LENGTH_LONG).show();
					} else {
						if(obj.has("count")) { count = obj.getInt("count"); }
						JSONArray data = null;
						if(obj.has("data")) { data = obj.getJSONArray("data"); }
						if(data != null){
							// New items go after the ones already loaded: with 20 in the list, the
							// fourth item of this page lands at index 23.
							int cnt = dataAlbum.size();
							for(int i = 0; i<data.length(); i++){
								JSONObject item = data.getJSONObject(i);
								PictureItem album = new PictureItem();
								if(item.has("thumb")) { 
									String val = item.getString("thumb");
									// Blank thumbnail values are skipped; otherwise the first
									// character is dropped, so "/up/a.jpg" is stored as
									// "up/a.jpg".
									if(val.trim().length() > 0){
										album.setThumb(val.substring(1));
									}
								}
								if(item.has("id")) { album.setItemID(item.getString("id")); }
								if(item.has("tid")) { album.setToken(item.getString("tid")); }
								if(item.has("lat")) { album.setLatitude(item.getDouble("lat")); }
								if(item.has("lng")) { album.setLongitude(item.getDouble("lng")); }
								if(item.has("dateline")) { album.setDateline(item.getLong("dateline")); }
								if(item.has("upcount")) { album.setUpCount(item.getString("upcount")); }
								if(loc != null){
									album.setDist(loc.getLatitude(), loc.getLongitude());
								}
								dataAlbum.add(cnt + i, album);
							}
							adapter.setItems(dataAlbum);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
	}//end-AlbumHandler
	
	private void onLoadData(){
		String url = String.format("https://api.example/index.php?m=app&c=picture&a=index&auid=%s&page=%d",
				app.getUserItem().getUserKey(), page);
		Downloader loader = new Downloader(url, handler, Constants.TRANS_CODE_ALBUM);
		// Passes any previous loader thread to app.onStopTask and keeps what it returns before the
		// new thread is started.
		taskLoader = app.onStopTask(taskLoader);
		taskLoader = new Thread(loader);
		taskLoader.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		
		app = (TjxApp) this.getApplication();
		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		// Created in onCreate on the main thread, so responses are parsed there and may update the
		// grid directly.
		handler = new AlbumHandler();
		
		gvAlbum = (GridView) findViewById(R.id.gvAlbum);
		gvAlbum.setOnScrollListener(this);
		gvAlbum.setOnItemClickListener(this);
		adapter = new PictureAdapter(this);
		gvAlbum.setAdapter(adapter);
		
		loc = app.getLocation();
		
		onLoadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		if(item.getItemId() == android.R.id.home){
			this.finish();
			done = true;
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(dataAlbum != null){
			// position indexes dataAlbum directly, which works because the adapter was given this
			// same list; PhotoActivity must read the picture from the "bun" bundle under the
			// "picture" key.
			PictureItem picture = dataAlbum.get(position);
			Intent intent = new Intent(this, PhotoActivity.class);
			Bundle bun = new Bundle();
			bun.putSerializable("picture", picture);
			intent.putExtra("bun", bun);
			startActivity(intent);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// load the next page once scrolling stops and more items remain
		if(SCROLL_STATE_IDLE == scrollState) {
			// For example, with count 45 and 40 items loaded, page goes from 2 to 3 and another
			// request starts; once all 45 are in, idle scrolls do nothing.
			if(count > dataAlbum.size()){
				page++;
				onLoadData();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

}
