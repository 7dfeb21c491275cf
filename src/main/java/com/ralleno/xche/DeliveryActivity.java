/*
 * Form for creating or editing a delivery address. If the starting Intent's "bun" bundle holds an
 * "address", the fields are prefilled and the save button posts to the edit endpoint with that
 * address's id; otherwise it posts to the add endpoint. Tapping the district field opens
 * DistrictActivity. Its result, a map of DistrictItems keyed by level, fills the field and sets
 * districtID. Saving runs a Poster thread, and DeliveryHandler closes the screen with RESULT_OK
 * when the server answers code 200.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Poster;
import com.ralleno.xche.data.AddressItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends Activity implements OnClickListener {

	public static final String TAG = DeliveryActivity.class.getSimpleName();
	
	protected TjxApp app;
	
	/**
	 * Null means a new address. When set, it chooses the edit URL and adds the "id" parameter in
	 * onClick.
	 */
	private AddressItem address = null;
	
	private EditText etUser;
	private EditText etMobile;
	private EditText etAddress;
	
	private EditText etDistrict;
	
	private Button btnPoster;
	
	/**
	 * District id sent as "district_id". It comes from the prefilled address or from the level-4
	 * entry picked in DistrictActivity.
	 */
	private String districtID;
	
	private DeliveryHandler handler = new DeliveryHandler();
	private Thread taskPoster;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery);
		
		app = (TjxApp) getApplication();
		final ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		Intent data = this.getIntent();
		
		Bundle bun = data.getBundleExtra("bun");
		
		if (bun != null && bun.containsKey("address")) {
			address = (AddressItem) bun.getSerializable("address");
			// Taking the id from the existing address lets an edit be saved without picking a
			// district again.
			districtID = address.getDistrictID();
		}
		
		btnPoster = (Button) findViewById(R.id.btnDelivery);
		btnPoster.setOnClickListener(this);
		
		etUser = (EditText) findViewById(R.id.etDeliveryUser);
		etMobile = (EditText) findViewById(R.id.etDeliveryMobile);
		etDistrict = (EditText) findViewById(R.id.etDeliveryDistrict);
		etDistrict.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bun = new Bundle();
				
				// Starts DistrictActivity at its top level; the same value is its default when no
				// parent is given.
				bun.putString("parent", "100000");
				
				Intent intent = new Intent(DeliveryActivity.this, DistrictActivity.class);
				intent.putExtra("bun", bun);
				startActivityForResult(intent, Constants.CODE_POST_DIST);
			}
		});
		
		etAddress = (EditText) findViewById(R.id.etDeliveryAddress);
		
		if (address != null) {
			String val = address.getUName();
			
			if (val != null) {
				etUser.setText(val);
			}
			
			val = address.getMobile();
			
			if (val != null) {
				etMobile.setText(val);
			}
			
			ArrayList<String> dist = address.getDistrict();
			
			if (dist != null) {
				// District names are joined with a trailing space and null names are skipped. For
				// example, ["A", null, "B"] displays as "A B ".
				val = "";
				String item;
				
				for (int i = 0; i < dist.size(); i++) {
					item = dist.get(i);
					
					if (item != null) {
						val += item + " ";
					}
				}
				
				etDistrict.setText(val);
			}
			
			val = address.getAddress();
			
			if (val != null) {
				etAddress.setText(val);
			}
		}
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.CODE_POST_DIST && resultCode == Activity.RESULT_OK) {
			Bundle bun = data.getBundleExtra("bun");
			
			if (bun != null && bun.containsKey("dist")) {
				// The unchecked cast relies on DistrictActivity storing a HashMap<Integer,
				// DistrictItem> under "dist".
				HashMap<Integer, DistrictItem> dist = (HashMap<Integer, DistrictItem>) bun.getSerializable("dist");
				
				if (dist != null) {
					String val = "";
					DistrictItem item;
					
					// Titles are collected in level order 1 to 4, and missing levels are skipped.
					// For example, {1:P, 2:C, 4:D} shows "P C D ".
					for (int i = 1; i <= 4; i++) {
						if (dist.containsKey(i)) {
							item = dist.get(i);
							
							val += item.getTitle() + " ";
						}
					}
					
					// The district id to post is taken from the level-4 entry, so the map must
					// contain key 4 at this point.
					districtID = dist.get(4).getItemID();
					etDistrict.setText(val);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the save button uses this listener; the district field has its own. The previous
		// post thread goes through onStopTask before a new one starts.
		taskPoster = app.onStopTask(taskPoster);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String url;
		
		if (address == null) {
			url = String.format("https://api.example/index.php?m=app&c=address&a=add&auid=%s", app.getUserItem().getUserKey());
		} else {
			url = String.format("https://api.example/index.php?m=app&c=address&a=edit&auid=%s", app.getUserItem().getUserKey());
			params.add(new BasicNameValuePair("id", address.getItemID()));
		}
		
		params.add(new BasicNameValuePair("name", etUser.getText().toString()));
		params.add(new BasicNameValuePair("mobile", etMobile.getText().toString()));
		params.add(new BasicNameValuePair("district_id", districtID));
		params.add(new BasicNameValuePair("address", etAddress.getText().toString()));
		
		// Constants.CODE_POST_ADDR_ADD is the code DeliveryHandler checks for both add and edit
		// responses.
		Poster poster = new Poster(url, params, handler, Constants.CODE_POST_ADDR_ADD);
		
		taskPoster = new Thread(poster);
		taskPoster.start();
	}
	
	private class DeliveryHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case Constants.CODE_POST_ADDR_ADD :
				parseAddAddress((String) msg.obj);
				break;
			default :
				super.handleMessage(msg);
				break;
			}
		}

		/**
		 * A missing "code" counts as a failure (500) and shows "msg" or "KO" in a Toast. Code 200
		 * returns RESULT_OK without data, so the caller only learns that the save succeeded.
		 */
		private void parseAddAddress(String response) {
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
					Toast.makeText(DeliveryActivity.this, msg, Toast.LENGTH_LONG).show();
				} else {
					setResult(Activity.RESULT_OK);
					finish();
				}
			} catch ( JSONException e ) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}
}
