/*
 * Lists articles fetched from the server and opens the chosen one in PageActivity. onCreate wires
 * up the list and adapter and calls onLoadData, which downloads the page numbered by page on a
 * worker thread. InsuranceHandler parses the JSON reply on the handler's thread, appends
 * InsuranceItem objects to dataInsurance and hands the list to the adapter. A tap passes the row's
 * url, title and thumb to PageActivity in a bundle.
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
import android.widget.ListView;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.adapter.InsuranceAdapter;
import com.ralleno.xche.data.InsuranceItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = InsuranceActivity.class.getSimpleName();
	
	private InsuranceAdapter adapter;
	private List<InsuranceItem> dataInsurance = new ArrayList<InsuranceItem>();
	private TjxApp app;
	private Thread taskLoader;
	/**
	 * Starts at 1 and goes into the request URL; in this class only onCreate calls onLoadData, so
	 * one page is requested.
	 */
	private int page = 1;	//获取的页面页号
	/**
	 * Taken from the reply's count field when present.
	 */
	private int count = 0;	//数据总条数
	private ListView lvInsurance;
	private InsuranceHandler handler = new InsuranceHandler();
	
	private void onLoadData() {
		String url = String.format("http://server.example/index.php?m=app&c=blog&a=index&page=%d", page);
		// Any earlier loader thread goes through app.onStopTask before the field is replaced.
		taskLoader = app.onStopTask(taskLoader);
		Downloader downloader = new Downloader(url, handler, Constants.TRANS_CODE_INSURANCE);
		taskLoader = new Thread(downloader);
		taskLoader.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insurance);
		app = (TjxApp)getApplication();
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
		lvInsurance = (ListView)findViewById(R.id.lvInsurance);
		lvInsurance.setOnItemClickListener(this);
		adapter =  new InsuranceAdapter(this);
		lvInsurance.setAdapter(adapter);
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
		// The position indexes dataInsurance directly, the list last passed to adapter.setItems.
		InsuranceItem item = dataInsurance.get(position);
		Intent intent = new Intent(InsuranceActivity.this, PageActivity.class);
		Bundle bun = new Bundle();
		bun.putString("url", item.getUrl());
		bun.putString("title", item.getTitle());
		bun.putString("thumb", item.getThumb());
		intent.putExtra("bun", bun);
		startActivity(intent);
	}

	private class InsuranceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {	
			// msg.obj is cast to the reply text; a null reply is ignored by parseInsurance.
			if(msg.what==Constants.TRANS_CODE_INSURANCE) parseInsurance((String)msg.obj);
			else super.handleMessage(msg);
		}
		
		private void parseInsurance(String response) {
			if(response == null) return;
			try {
				JSONObject json = new JSONObject(response);
				// Without a code field the reply counts as failed and the toast shows "数据加载失败!" or
				// the server's msg.
				int state = 500;
				String reason = "数据加载失败!";
				if(json.has("code")) {
					state = json.getInt("code");
				}
				if(json.has("msg")) {
					reason = json.getString("msg");
				}
				if(state != 200) {
					Toast.makeText(InsuranceActivity.this, reason, Toast.LENGTH_LONG).show();
					return;
				}
				if(json.has("count")) {
					count = json.getInt("count");
				}
				JSONArray array = null;
				if(json.has("data")) {
					array = json.getJSONArray("data");
				}
				if(array == null) return;
				// Inserting at i+index always lands at the end of the list, so new items follow
				// any already loaded.
				int index = dataInsurance.size();
				for(int i=0; i<array.length(); i++) {
					InsuranceItem item = new InsuranceItem();
					JSONObject obj = array.getJSONObject(i);
					if(obj.has("id")) item.setItemID(obj.getString("id"));
					if(obj.has("title")) item.setTitle(obj.getString("title"));
					if(obj.has("url")) item.setUrl(obj.getString("url"));
					if(obj.has("thumb")) {
						String value = obj.getString("thumb");
						if(value!=null && value.length()>0) {
							value = "http://server.example"+value.substring(1);
							item.setThumb(value);
						}
					}
					dataInsurance.add((i+index), item);
				}
				// Parse errors are logged only; items added before a failing entry stay in the
				// list but are not handed to the adapter.
				adapter.setItems(dataInsurance);
			} catch (JSONException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}			
		}
	}
}
