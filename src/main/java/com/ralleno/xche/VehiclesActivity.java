/*
 * Lists the user's vehicles. onCreate requests page 1 from the server on a Downloader thread, and
 * VehicleHandler appends the parsed VehicleItems to dataVehicle and hands the list to the adapter.
 * Tapping a row opens VehicleActivity with the item and its index, and the add menu opens
 * PlateActivity. Both use SRV_CODE_VEHICLE, so onActivityResult replaces the item at the returned
 * "pos", or appends it when "pos" is -1.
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
import android.widget.ListView;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.adapter.VehicleAdapter;
import com.ralleno.xche.data.VehicleItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehiclesActivity extends Activity implements AdapterView.OnItemClickListener
{
	public static final String TAG = VehiclesActivity.class.getSimpleName();
	
	private TjxApp app;
	private ListView lvVehicle;
	private VehicleAdapter adapter;
	
	private Thread taskLoader;
	private VehicleHandler handler = new VehicleHandler();

	/**
	 * Backing list for the adapter; its order matches the row positions, so onItemClick can index
	 * it directly.
	 */
	private List<VehicleItem> dataVehicle = new ArrayList<VehicleItem>();
	/**
	 * Page number sent as the server's paging parameter; it starts at 1.
	 */
	private int page = 1;
	/**
	 * Total item count reported by the server's last successful reply.
	 */
	private int count = 0;
	
	public void onLoadData()
	{
		// The user key ties the list to the signed-in account; the reply arrives as
		// TRANS_CODE_VEHICLE.
		String url = String.format("https://app.example/index.php?m=app&c=vehicle&a=index&page=%d&auid=%s", page, app.getUserItem().getUserKey());
		
		// stop running task
		taskLoader = app.onStopTask(taskLoader);
		
		// Process data
		Downloader downloader = new Downloader(url, handler, Constants.TRANS_CODE_VEHICLE);
		taskLoader = new Thread(downloader);
		taskLoader.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicles);
		
		app = (TjxApp) getApplication();
		
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		lvVehicle = (ListView) findViewById(R.id.lvVehicle);
		lvVehicle.setOnItemClickListener(this);
		
		adapter = new VehicleAdapter(this);
		lvVehicle.setAdapter(adapter);
		
		// Load data
		onLoadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both the edit flow and the add flow return here, because they share this request code.
		if (requestCode == Constants.SRV_CODE_VEHICLE && resultCode == RESULT_OK)
		{
			if (data != null && data.hasExtra("bun"))
			{
				Bundle bun = data.getBundleExtra("bun");
				if (bun != null)
				{
					int pos = -1;
					VehicleItem item = null;
						
					if (bun.containsKey("pos"))
					{
						pos = bun.getInt("pos");
					}
						
					if (bun.containsKey("vehicle"))
					{
						item = (VehicleItem) bun.getSerializable("vehicle");
					}
						
					if (item != null)
					{
						// -1 marks a new record from the add flow; any other value is the row
						// index onItemClick passed in, and that entry is overwritten.
						if (pos == -1)
						{
							dataVehicle.add(item);
						}
						else
						{
							dataVehicle.set(pos, item);
						}
					}
						
					// The whole list is handed over again so the adapter reflects the change.
					adapter.setItems(dataVehicle);
				}	
			}	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vehicles, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		
		// Starts the add flow through PlateActivity; a returned record without "pos" is appended.
		if (id == R.id.action_add)
		{
			Intent intent = new Intent(this, PlateActivity.class);
			startActivityForResult(intent, Constants.SRV_CODE_VEHICLE);
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The List View click
	 * */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		VehicleItem item = dataVehicle.get(position);
		
		Intent intent = new Intent(this, VehicleActivity.class);
		Bundle bun = new Bundle();
		
		bun.putSerializable("vehicle", item);
		// The index comes back unchanged from VehicleActivity so the edited record replaces this
		// entry.
		bun.putInt("pos", position);			
		intent.putExtra("bun", bun);
		
		startActivityForResult(intent, Constants.SRV_CODE_VEHICLE);
	}


	private class VehicleHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Other codes reach the base Handler and are ignored.
			if (msg.what == Constants.TRANS_CODE_VEHICLE)
			{
				parseVehicle((String)msg.obj);
			}
			else
			{
				super.handleMessage(msg);
			}
		}

		/**
		 * Parses a page of vehicles and appends it to the list. A missing "code" counts as 500 and
		 * toasts "msg" or "KO". On 200 each element of "data" becomes a VehicleItem carrying only
		 * the keys it has.
		 */
		private void parseVehicle(String json) 
		{
			if (json == null)
			{
				return;
			}
			
			try 
			{
				JSONObject obj = new JSONObject(json);
				
				int code = 500;
				String msg = "KO";
				
				if (obj.has("code"))
				{
					code = obj.getInt("code");
				}
				
				if (obj.has("msg"))
				{
					msg = obj.getString("msg");
				}
				
				if (code != 200)
				{
					Toast.makeText(VehiclesActivity.this, msg, Toast.LENGTH_LONG).show();
				}
				else
				{
					/**
					 * Read the total item count
					 * */
					if (obj.has("count"))
					{
						count = obj.getInt("count");
					}
					
					/**
					 * Read the json array
					 * */					
					JSONArray data = null;
					
					if (obj.has("data"))
					{
						data = obj.getJSONArray("data");
					}
					
					if (data != null)
					{
						// Inserting at cnt+i appends in reply order; for example, 3 existing items
						// and 2 new ones land at indexes 3 and 4.
						int cnt = dataVehicle.size();
						for(int i=0; i<data.length(); i++)
						{
							JSONObject item = data.getJSONObject(i);
							VehicleItem vehicle = new VehicleItem();
							
							if (item.has("id"))
							{
								vehicle.setItemID(item.getString("id"));
							}
							
							if (item.has("plate"))
							{
								// The plate arrives as a nested JSON object and is handed to
								// VehicleItem as is.
								vehicle.setPlate(item.getJSONObject("plate"));
							}
							
							if (item.has("issue_date"))
							{
								vehicle.setIssueDate(item.getString("issue_date"));
							}							
							
							if (item.has("register_date"))
							{
								vehicle.setRegisterDate(item.getString("register_date"));
							}		
							
							// The length check keeps substring(1) from throwing on an empty
							// string. The stored path drops the first character, and
							// VehicleActivity later prefixes the host to what remains.
							if (item.has("picture") && item.getString("picture").length() > 0)
							{
								vehicle.setPicture(item.getString("picture").substring(1));
							}
							
							/**
							 * Add to the data list
							 * */
							dataVehicle.add(cnt+i, vehicle);
						}	
						
						adapter.setItems(dataVehicle);
					}
				}
			}
			catch (JSONException e)
			{
				// Entries parsed before a JSON error stay in the list, but the adapter is not
				// updated for them.
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}	
}
