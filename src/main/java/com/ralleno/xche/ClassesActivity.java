/*
 * Shows a list of classes loaded from the server and returns the one the user taps. onLoadData
 * runs a Downloader on its own thread. The Downloader reports back to ClassHandler under
 * Constants.TRANS_CODE_CLASS. ClassHandler parses the JSON into dataClass and passes it to the
 * adapter. onItemClick puts the ClassItem at the tapped position into a result Intent and
 * finishes.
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
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.adapter.ClassAdapter;
import com.ralleno.xche.data.ClassItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassesActivity extends Activity implements OnItemClickListener {
	
	private static final String TAG = ClassesActivity.class.getSimpleName();
	
	/**
	 * Built on the main thread along with the activity, so parsing and the adapter update happen
	 * on the UI thread.
	 */
	private ClassHandler handler = new ClassHandler();
	private Thread taskLoader;
	
	private TjxApp app;
	
	private ArrayList<ClassItem> dataClass = new ArrayList<ClassItem>();
	
	private ListView lvClass;
	private ClassAdapter adapter;
	
	private void onLoadData() {
		// The old thread goes through onStopTask first, and its return value is stored before the
		// new loader thread replaces it.
		taskLoader = app.onStopTask(taskLoader);
		
		// Constants.TRANS_CODE_CLASS links this download to the branch in
		// ClassHandler.handleMessage.
		Downloader loader = new Downloader("http://api.example/index.php?m=app&c=license&a=classes", handler, Constants.TRANS_CODE_CLASS);
		
		taskLoader = new Thread(loader);
		taskLoader.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classes);
		
		app = (TjxApp) getApplication();
		
		final ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		lvClass = (ListView) findViewById(R.id.lvClasses);
		lvClass.setOnItemClickListener(this);
		
		adapter = new ClassAdapter(this);
		lvClass.setAdapter(adapter);
		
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
		// The position is used directly as an index into dataClass, so the list must be in the
		// same order as the adapter's rows. The item is returned under "classes" in the "bun"
		// bundle.
		ClassItem item = dataClass.get(position);
		
		Intent data = new Intent();
		Bundle bun = new Bundle();
		bun.putSerializable("classes", item);
		data.putExtra("bun", bun);
		
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	private class ClassHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constants.TRANS_CODE_CLASS) {
				parseClass((String) msg.obj);
			} else {
				super.handleMessage(msg);
			}
		}

		/**
		 * Without a "code" field the default 500 applies, and the user sees a Toast with the
		 * server's "msg" or "KO". On code 200, each element of "data" becomes a ClassItem; id,
		 * title, alias and note are set only when present. For example, [{"id":"1","alias":"C1"}]
		 * gives one item with no title or note.
		 */
		private void parseClass(String response) {
			if (response == null) {
				return;
			}
			
			try {
				JSONObject obj = new JSONObject(response);
				
				int code = 500;
				String msg = "KO";
				
				if (obj.has("code")) {
					code = obj.getInt("code");
				}
				
				if (obj.has("msg")) {
					msg = obj.getString("msg");
				}
				
				if (code != 200) {
					Toast.makeText(ClassesActivity.this, msg, Toast.LENGTH_LONG).show();
				} else {
					JSONArray data = null;
					
					if (obj.has("data")) {
						data = obj.getJSONArray("data");
					}
					
					if (data != null) {
						JSONObject item;
						ClassItem value;
						for (int i = 0; i < data.length(); i++) {
							item = data.getJSONObject(i);
							
							value = new ClassItem();
							
							if (item.has("id")) {
								value.setItemID(item.getString("id"));
							}
							
							if (item.has("title")) {
								value.setTitle(item.getString("title"));
							}
							
							if (item.has("alias")) {
								value.setAlias(item.getString("alias"));
							}
							
							if (item.has("note")) {
								value.setNote(item.getString("note"));
							}
							
							// Inserting at index i puts this batch at the front of dataClass,
							// keeping the response order.
							dataClass.add(i, value);
						}
						
						adapter.setItems(dataClass);
					}
				}
			} catch ( JSONException e ) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}
}
