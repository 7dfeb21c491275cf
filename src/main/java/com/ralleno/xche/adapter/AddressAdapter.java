/*
 * Builds the rows of a list of delivery addresses and handles the network actions each row offers.
 * Each row shows a name, a mobile number, and one line that joins the district names and the
 * street address. It also has a default checkbox and delete and edit buttons. The checkbox starts
 * a background Poster and the delete button a background Downloader, and both report to the
 * adapter's own handler. That handler parses the JSON reply into a new address list, refills items
 * and calls setItems so the list redraws. The edit button opens DeliveryActivity for a result,
 * which requires the context to be an Activity.
 */
package com.ralleno.xche.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.plugin.util.Poster;
import com.ralleno.xche.DeliveryActivity;
import com.ralleno.xche.R;
import com.ralleno.xche.data.AddressItem;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdapter extends BaseAdapter {
	private static final String TAG = AddressAdapter.class.getSimpleName();
	
	/**
	 * setItems swaps this reference for the caller's list, so the handler's clear and add calls
	 * change whichever list was passed in last.
	 */
	private ArrayList<AddressItem> items = new ArrayList<AddressItem>();
	private TjxApp app = null;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * A Handler built with no Looper attaches to the constructing thread's Looper, so the adapter
	 * must be created on a thread that has one (normally the UI thread) for parseAddress and
	 * setItems to run there.
	 */
	private AddressHandler handler = new AddressHandler();

	/**
	 * Holds the most recent request thread: set-default replaces it directly, while delete first
	 * passes it to app.onStopTask.
	 */
	private Thread task = null;

	public AddressAdapter(Context context, TjxApp app) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.app = app;
	}
	
	/**
	 * A null argument empties the current list in place; any other list is kept by reference
	 * rather than copied.
	 */
	public void setItems(ArrayList<AddressItem> data) {
		if (data == null)
			this.items.clear();
		else
			this.items = data;
		
        notifyDataSetChanged();
	}
	
	public ArrayList<AddressItem> getItems() {
		return this.items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the server list is reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AddressItem item = this.items.get(position);
		
		Holder holder;
		
		// Listeners are attached only when a row is inflated; they read the address from the view
		// tag at click time.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.view_cell_address, null);
			
			holder = new Holder();
			
			holder.uname = (TextView) convertView.findViewById(R.id.tvDeliveryName);
	        holder.mobile = (TextView) convertView.findViewById(R.id.tvDeliveryMobile);
			holder.address = (TextView) convertView.findViewById(R.id.tvDeliveryAddress);
			
			holder.isDefault = (CheckBox) convertView.findViewById(R.id.cbDeliveryDefault);
			holder.isDefault.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddressItem addr = (AddressItem) v.getTag();
					if (addr != null) {
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						
						// The address id goes in the POST body, and the user key goes in the query
						// string.
						params.add(new BasicNameValuePair("id", addr.getItemID()));
						
						String url = String.format("https://api.example/index.php?m=app&c=address&a=set_default&auid=%s", app.getUserItem().getUserKey());
							
						// The handler expects the reply as a String in msg.obj, with this code in
						// msg.what.
						Poster poster = new Poster(url, params, handler, Constants.CODE_POST_ADDR_DEFAULT);
						
						task = new Thread(poster);
						
						// The click returns at once, and the checkbox keeps its toggled look until
						// the reply arrives; the reply rebuilds the rows and getView resets the
						// check from item.getDefault().
						task.start();
					}
				}
			});
			
			holder.btnDelete = (Button) convertView.findViewById(R.id.btnDeliveryDelete);
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddressItem addr = (AddressItem) v.getTag();
					if (addr != null) {
						// The id and user key are formatted into the query string as they are,
						// without URL encoding.
						String url = String.format("https://api.example/index.php?m=app&c=address&a=delete&id=%s&auid=%s", addr.getItemID(), app.getUserItem().getUserKey());
						
						// The earlier request thread goes to app.onStopTask, and whatever it
						// returns is stored briefly before the new thread replaces it.
						task = app.onStopTask(task);
						
						Downloader downloader = new Downloader(url, handler, Constants.CODE_POST_ADDR_DEL);
						
						task = new Thread(downloader);
						
						task.start();
					}
				}
			});
			
			holder.btnEdit = (Button) convertView.findViewById(R.id.btnDeliveryEdit);
			holder.btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bun = new Bundle();
					// putSerializable needs AddressItem to be Serializable; DeliveryActivity reads
					// it back from the "bun" bundle under "address".
					bun.putSerializable("address", (AddressItem) v.getTag());
					
					// The cast below fails with ClassCastException unless the adapter was built
					// with an Activity context; the result goes to that Activity with
					// SRV_CODE_DELIVERY.
					Intent intent = new Intent(context, DeliveryActivity.class);
					intent.putExtra("bun", bun);
					
					((Activity) context).startActivityForResult(intent, Constants.SRV_CODE_DELIVERY);
				}
			});
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Recycled rows must act on the item currently shown
		holder.isDefault.setTag(item);
		holder.btnDelete.setTag(item);
		holder.btnEdit.setTag(item);
		
		String val = item.getUName();
		holder.uname.setText(val != null ? val : "");
		
		val = item.getMobile();
		holder.mobile.setText(val != null ? val : "");
		
		// Each non-null district and then the street are added with a leading space, so ["A","B"]
		// and "C" give " A B C"; getDistrict must not return null.
		String addr = "";
		ArrayList<String> districts = item.getDistrict();
		for(int i = 0; i < districts.size(); i++) {
			val = districts.get(i);
			if (val != null)
				addr += " " + val;
		}
		
		val = item.getAddress();
		if (val != null) {
			addr += " " + val;
		}
		holder.address.setText(addr);
		
		// The checked state is reset on every bind, so a recycled row never keeps another
		// address's default mark.
		holder.isDefault.setChecked(item.getDefault());
		
		return convertView;
	}
	
	@SuppressLint("HandlerLeak")
	private class AddressHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Set-default and delete replies take one path, and each is read as a complete
			// replacement address list.
			switch(msg.what) {
			case Constants.CODE_POST_ADDR_DEFAULT:
			case Constants.CODE_POST_ADDR_DEL:
				parseAddress((String) msg.obj);
				break;
			default:
				super.handleMessage(msg);
			}
		}
		
		/**
		 * A null body leaves the current rows unchanged.
		 */
		private void parseAddress(String json) {
			if (json == null)
				return;
			
			try {
				JSONObject resp = new JSONObject(json);
				
				// A missing code counts as 200, so a reply with only data is accepted; msg is used
				// only for the error log.
				int code = 200;
				String msg = "KO";
				JSONArray data = null;
				
				if (resp.has("code"))
					code = resp.getInt("code");
				if (resp.has("msg"))
					msg = resp.getString("msg");
				
				if (code == 200) {
					if (resp.has("data"))
						data = resp.getJSONArray("data");
					// The rows are replaced only when a data array is present; code 200 with no
					// array keeps the current list.
					if (data != null) {
						// If a JSONException hits partway through, the list stays partly refilled
						// and no redraw happens.
						items.clear();
						
						for(int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							
							AddressItem addr = new AddressItem();
							
							if (item.has("id"))
								addr.setItemID(item.getString("id"));
							if (item.has("name"))
								addr.setUName(item.getString("name"));
							if (item.has("mobile"))
								addr.setMobile(item.getString("mobile"));
							if (item.has("district_id"))
								addr.setDistrictID(item.getString("district_id"));
							if (item.has("address"))
								addr.setAddress(item.getString("address"));
							if (item.has("full_district")) {
								JSONArray dist = item.getJSONArray("full_district");
								addr.setDistrict(dist);
							}
							// Values below 1 mean false and anything else true (0 gives false, 2
							// gives true); a missing key leaves AddressItem's own default.
							if (item.has("isdefault")) {
								int isdefault = item.getInt("isdefault");
								if (isdefault < 1)
									addr.setDefault(false);
								else
									addr.setDefault(true);
							}
							
							// Because the list was just cleared, inserting at index i appends,
							// which keeps the server order.
							items.add(i, addr);
						}
						
						// Passing the adapter's own list back only triggers notifyDataSetChanged.
						setItems(items);
					}
				} else {
					Log.e(TAG, msg);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		
	}
	
	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	private class Holder {
		TextView uname;
		TextView mobile;
		TextView address;
		
		CheckBox isDefault;
		Button btnDelete;
		Button btnEdit;
	}

}
