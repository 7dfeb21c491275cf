/*
 * Shows a list of tags fetched from the server and returns the one the user taps to whoever
 * started this screen. onCreate sets up the list and calls onLoadData, which runs a Downloader on
 * a new thread. The CategoryHandler receives the response under message code 4000, parses it into
 * datTags and hands that list to the adapter. Tapping a row puts the matching TagItem in a result
 * Intent and closes the screen.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.adapter.TipAdapter;
import com.ralleno.xche.data.TagItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends Activity implements OnItemClickListener {

	private static final String TAG = CategoryActivity.class.getSimpleName();
	
	private TjxApp app;
	
	/**
	 * Parsed tags, in the order given to the adapter, so a list position indexes straight into
	 * this list.
	 */
	private ArrayList<TagItem> datTags = new ArrayList<TagItem>();
	
	/**
	 * Created while the activity is built on the main thread, so the handler is bound to the main
	 * looper and can update the adapter from handleMessage.
	 */
	private CategoryHandler handler = new CategoryHandler();
	private Thread taskLoader;
	
	private TipAdapter adpTip;
	
	private ListView lvTags;
	
	private void onLoadData() {
		// The code 4000 passed here must match the case in CategoryHandler.handleMessage, or the
		// response is never parsed.
		Downloader loader = new Downloader("http://api.example/index.php?m=app&c=tag&a=tags", handler, 4000);
		// The previous loader thread goes through the application's onStopTask, and its return
		// value replaces the field before a new thread is started.
		taskLoader = app.onStopTask(taskLoader);
		
		taskLoader = new Thread(loader);
		taskLoader.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		
		app = (TjxApp) getApplication();
		
		final ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		lvTags = (ListView) findViewById(R.id.lvTags);
		adpTip = new TipAdapter(this);

		lvTags.setAdapter(adpTip);
		lvTags.setOnItemClickListener(this);
		
		onLoadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The TagItem is returned under "tag" inside a Bundle stored as the "bun" extra, together
		// with RESULT_OK.
		TagItem item = datTags.get(position);
		if (item != null) {
			Intent data = new Intent();
			Bundle bun = new Bundle();
			bun.putSerializable("tag", item);
			
			data.putExtra("bun", bun);
			
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
	
	private class CategoryHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 4000:
				parseCategory((String) msg.obj);
				break;
			default :
				super.handleMessage(msg);
				break;
			}
		}

		/**
		 * A missing "code" keeps the default 500, so it counts as a failure and only the message
		 * (default "KO") is logged. For example, {"code":200,"data":[{"id":"3","title":"A"}]} adds
		 * one TagItem with id "3", title "A" and no note. If parsing throws, the error is logged
		 * only when it has a message.
		 */
		private void parseCategory(String response) {
			if (response == null) {
				return;
			}
			
			try {
				JSONObject jobj = new JSONObject(response);
				
				int code = 500;
				String msg = "KO";
				
				if (jobj.has("code")) {
					code = jobj.getInt("code");
				}
				
				if (jobj.has("msg")) {
					msg = jobj.getString("msg");
				}
				
				if (code != 200) {
					Log.e(TAG, msg);
				} else {
					JSONArray data = null;
					
					if (jobj.has("data")) {
						data = jobj.getJSONArray("data");
					}
					
					if (data != null) {
						JSONObject item;
						TagItem tag;
						
						for (int i = 0; i < data.length(); i++) {
							item = data.getJSONObject(i);
							tag = new TagItem();
							
							if (item.has("id")) {
								tag.setItemID(item.getString("id"));
							}
							
							if (item.has("title")) {
								tag.setTitle(item.getString("title"));
							}
							
							if (item.has("note")) {
								tag.setNote(item.getString("note"));
							}
							
							// Each tag is inserted at index i, so the parsed tags go to the front
							// of datTags in the same order as the response.
							datTags.add(i, tag);
						}
						
						adpTip.setItems(datTags);
					}
				}
			} catch ( JSONException e ) {
				if (e != null && e.getLocalizedMessage() != null) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
	}
}
