/*
 * Lists the user's saved delivery addresses and reloads them after a new one is added. onLoadData
 * starts a Downloader thread for the user's address URL, and the response comes back as a message
 * to AddressHandler. The handler parses it on the main thread and gives the rebuilt dataAddress
 * list to the adapter. Both the options menu item and onNewClick open DeliveryActivity for a
 * result, and onActivityResult reloads the list only when that screen returns RESULT_OK.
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
import android.widget.ListView;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.adapter.AddressAdapter;
import com.ralleno.xche.data.AddressItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends Activity {
	public static final String TAG = AddressActivity.class.getSimpleName();
	
	private TjxApp app;
	private ListView lvAddress;
	
	private ArrayList<AddressItem> dataAddress = new ArrayList<AddressItem>();
	private AddressAdapter adapter;
	
	/**
	 * Created with the activity on the main thread, so it is bound to the main looper and
	 * parseAddress may touch views and show toasts.
	 */
	private AddressHandler handler = new AddressHandler();
	private Thread taskLoader;
	
	private class AddressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.TRANS_CODE_MINE_ADDRESS:
				parseAddress((String) msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}//end-handleMessage
		
		private void parseAddress(String json){
			if(json != null){
				try {
					JSONObject obj = new JSONObject(json);
					// These defaults make a reply without a code count as a failure, so it shows
					// this default message instead of changing the list.
					int code = 500; 
					String msg = "地址信息为空";
					if(obj.has("code")) { code = obj.getInt("code"); }
					if(obj.has("msg")) { msg = obj.getString("msg"); }
					if(code == 200){
						JSONArray data = new JSONArray();
						if(obj.has("data")) { data = obj.getJSONArray("data"); }
						// Clearing first makes each successful load replace the list, so the item
						// inserted at index i is the ith entry of data. A reply with no data key
						// leaves an empty list.
						dataAddress.clear();
						for(int i=0; i<data.length(); i++){
							JSONObject item = data.getJSONObject(i);
							AddressItem addr = new AddressItem();
							if(item.has("id")) { addr.setItemID(item.getString("id")); }
							if(item.has("name")) { addr.setUName(item.getString("name")); }
							if(item.has("mobile")) { addr.setMobile(item.getString("mobile")); }
							if(item.has("district_id")) { addr.setDistrictID(item.getString("district_id")); }
							if(item.has("address")) { addr.setAddress(item.getString("address")); }
							if(item.has("zipcode")) { addr.setZipcode(item.getString("zipcode")); }
							if(item.has("isdefault")) { 
								String defVal = item.getString("isdefault");
								if(defVal != null){
									// The flag arrives as a string: "1" marks a default address,
									// while "0" or a negative value marks a non-default one.
									int selected = Integer.parseInt(defVal);
									if(selected > 0){
										addr.setDefault(true);
									} else {
										addr.setDefault(false);
									}
								}
							}
							if(item.has("full_district")){
								JSONArray dist = item.getJSONArray("full_district");
								addr.setDistrict(dist);
							}
							dataAddress.add(i, addr);
						}//end-for-i
						adapter.setItems(dataAddress);
					} else {
						Toast.makeText(AddressActivity.this, msg, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}//end-parseAddress
	}
	
	private void onLoadData(){
		String url = String.format("https://api.example/index.php?m=app&c=address&a=index&auid=%s",
				app.getUserItem().getUserKey());
		// Passes the previous loader thread to app.onStopTask and keeps what it returns before a
		// new thread replaces it, so repeated reloads share one field.
		taskLoader = app.onStopTask(taskLoader);
		Downloader loader = new Downloader(url, handler, Constants.TRANS_CODE_MINE_ADDRESS);
		taskLoader = new Thread(loader);
		taskLoader.start();
	}
	
	private void onNewClick(){
		Intent intent = new Intent(this, DeliveryActivity.class);
		startActivityForResult(intent, Constants.SRV_CODE_DELIVERY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		app = (TjxApp) getApplication();
		lvAddress = (ListView) findViewById(R.id.lvMyAddress);
		adapter = new AddressAdapter(this, app);
		lvAddress.setAdapter(adapter);
		onLoadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.SRV_CODE_DELIVERY && resultCode == RESULT_OK) {
			onLoadData();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.address, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		int id = item.getItemId();
		if(id == android.R.id.home) {
			this.finish();
			done = true;
		} else {
			// Opens the same screen as onNewClick; a RESULT_OK return triggers a reload in
			// onActivityResult.
			if(id == R.id.action_add_address) {
				Intent intent = new Intent(this, DeliveryActivity.class);
				startActivityForResult(intent, Constants.SRV_CODE_DELIVERY);
			}
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

}
