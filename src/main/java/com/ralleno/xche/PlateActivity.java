/*
 * Lets the user pick a province alias and a letter from lists downloaded from the server, type a
 * plate number, and then post the plate to be created or edited. onCreate picks the mode from an
 * optional serialized PlateItem stored under "plate" in the "bun" bundle extra, fills the labels
 * and starts the parameter download. The download and post threads report back through
 * PlateHandler, whose parse methods fill the picker lists or finish the flow. After a successful
 * post, create mode opens VehicleActivity and passes its result on, while edit mode returns the
 * updated plate.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.data.BaseItem;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.plugin.util.Poster;
import com.ralleno.xche.data.PlateItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlateActivity extends Activity {
	public final static String TAG = PlateActivity.class.getSimpleName();
	private TjxApp app;
	
	/**
	 * Display strings for the province dialog; the entry at position i is meant to match
	 * dataProvince.get(i), which carries the id sent to the server.
	 */
	private List<String> labAlias = new ArrayList<String>();
	private List<BaseItem> dataProvince = new ArrayList<BaseItem>();
	/**
	 * Letter labels, paired by position with dataLetters in the same way as the province lists.
	 */
	private List<String> labLetters = new ArrayList<String>();
	private List<BaseItem> dataLetters = new ArrayList<BaseItem>();
	
	private TextView tvPlateProvince, tvPlateLetter, tvPlateCode;
	private TextView tvProvince, tvLetter, tvCode;
	private Button btnPoster;
	
	private PlateItem dataPlate;
	/**
	 * Chooses the add or edit action in onPlateClick and what parsePlatePost does after a
	 * successful post.
	 */
	private boolean isCreate = true;
	/**
	 * The loader and poster threads are kept in fields so each is passed to app.onStopTask before
	 * a new thread replaces it.
	 */
	private Thread taskLoader;
	private Thread taskPoster;
	/**
	 * Built along with the activity, so messages are handled on the thread that created it and the
	 * parse methods can update views.
	 */
	private PlateHandler handler = new PlateHandler();

	/**
	 * Until the parameter download has been parsed, the list is empty and the dialog shows no
	 * choices.
	 */
	public void onProvinceClick(View view) {
		if (labAlias != null) {
			final String[] province 
				= labAlias.toArray(new String[labAlias.size()]);
			AlertDialog.Builder dlg = new AlertDialog.Builder(this)
				.setTitle("设置省信息")
				.setSingleChoiceItems(province, 0, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the position in the array copied from labAlias, so
								// dataProvince must hold the matching item at the same index. For
								// example, tapping the third entry uses dataProvince.get(2) for
								// the id and province[2] for the text.
								BaseItem item = dataProvince.get(which);
								dataPlate.setProvinceID(item.getItemID());
								String val = province[which];
								dataPlate.setProvince(val);
								tvProvince.setText(val);
								tvPlateProvince.setText(val);
								dialog.dismiss();
							}
						})
				.setNegativeButton("关闭", null);
			dlg.show();
		}
	}

	public void onLetterClick(View view) {
		if (labLetters != null) {
			final String[] letter = labLetters.toArray(new String[labLetters.size()]);
			AlertDialog.Builder dlg = new AlertDialog.Builder(this)
				.setTitle("设置字母信息")
				.setSingleChoiceItems(letter, 0, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String val = letter[which];
								// The chosen letter is upper-cased before it is stored and shown,
								// so "a" becomes "A"; its id comes from dataLetters at the same
								// index.
								val = val.toUpperCase();
								BaseItem item = dataLetters.get(which);
								dataPlate.setLetterID(item.getItemID());
								dataPlate.setLetter(val);
								tvLetter.setText(val);
								tvPlateLetter.setText(val);
								dialog.dismiss();
							}
						})
	            .setNegativeButton("关闭", null);
			dlg.show();
		}
	}
	
	public void onNumberClick(View view) {
		final EditText editNumber = new EditText(this);
	    AlertDialog.Builder dlg = new AlertDialog.Builder(this)
	    	.setTitle("车牌号码") 
	    	.setView(editNumber)
	    	.setPositiveButton("确认", 
	    			new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					// For example, the input " ab123 " is stored and shown in both code
	    					// views as "AB123".
	    					String val = editNumber.getText().toString().toUpperCase();
	    					if (val != null) {
	    						dataPlate.setCode(val.trim());
	    						tvCode.setText(dataPlate.getCode());
	    						tvPlateCode.setText(val.trim());
	    					}
	    				}
	    			})
	    	.setNegativeButton("取消", 
	    			new DialogInterface.OnClickListener() {
	    				@Override    
	    				public void onClick(DialogInterface dialog, int which) {
	                    }
	              });
	    dlg.show();  
	}
	
	public void onPlateClick(View view) {
		// Only fields that are set are sent, so a missing province, letter or code is left out of
		// the form rather than sent empty.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		String val = dataPlate.getProvinceID();
		if (val != null)
			params.add(new BasicNameValuePair("province", val));
		val = dataPlate.getLetterID();
		if (val != null)
			params.add(new BasicNameValuePair("letter", val));
		val = dataPlate.getCode();
		if (val != null)
			params.add(new BasicNameValuePair("code", val));
		val = dataPlate.buildString();
		if (val != null)
			params.add(new BasicNameValuePair("title", val));
		// The previous post thread is handed to app.onStopTask, and the field keeps its return
		// value until the new thread is assigned below.
		taskPoster = app.onStopTask(taskPoster);
		String url;
		// Both actions append the user's key; only the edit action also sends the plate's id.
		if (isCreate) {
			url = String.format("https://plates.example/index.php?m=app&c=plate&a=add&auid=%s",
					   app.getUserItem().getUserKey());
		} else {
			val = dataPlate.getItemID();
			if (val != null)
				params.add(new BasicNameValuePair("id", val));
			url = String.format("https://plates.example/index.php?m=app&c=plate&a=edit&auid=%s",
					   app.getUserItem().getUserKey());
		}
		// The Poster runs on its own thread and returns the response as a PLATE_POSTER message,
		// which parsePlatePost handles.
		Poster poster = new Poster(url, params, 
				handler, PlateHandler.PLATE_POSTER);
		taskPoster = new Thread(poster);
		taskPoster.start();
	}
	
	public void onLoadData() {
		// The response comes back as a PLATE_LOAD message, and parsePlateLoad fills both picker
		// lists from it.
		Downloader loader = new Downloader("http://plates.example/index.php?m=app&c=plate&a=params", 
				handler, PlateHandler.PLATE_LOAD);
		taskLoader = app.onStopTask(taskLoader);
		taskLoader = new Thread(loader);
		taskLoader.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plate);
		app = (TjxApp)getApplication();
		
		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		tvPlateProvince = (TextView)findViewById(R.id.tvPlateProvince);
		tvPlateLetter = (TextView)findViewById(R.id.tvPlateLetter);
		tvPlateCode = (TextView)findViewById(R.id.tvPlateNumber);
		tvProvince = (TextView)findViewById(R.id.tvProvince);
		tvLetter = (TextView)findViewById(R.id.tvLetter);
		tvCode= (TextView)findViewById(R.id.tvNumber);
		btnPoster = (Button)findViewById(R.id.btnPlate);
		
		// An existing plate passed in the "bun" bundle switches to edit mode
		Intent intent = this.getIntent();
		if (intent != null && intent.hasExtra("bun")) {
			Bundle bun = intent.getBundleExtra("bun");
			if (bun != null && bun.containsKey("plate")) {
				dataPlate = (PlateItem)bun.getSerializable("plate");
			}
		}
		// Edit mode: each part that is set is copied into both the plate preview and the matching
		// field label.
		if (dataPlate != null) {
			String val = dataPlate.getProvince();
			if (val != null) {
				tvPlateProvince.setText(val);
				tvProvince.setText(val);
			}
			val = dataPlate.getLetter();
			if (val != null) {
				tvPlateLetter.setText(val);
				tvLetter.setText(val);
			}
			val = dataPlate.getCode();
			if (val != null) {
				tvPlateCode.setText(val);
				tvCode.setText(val);
			}
			isCreate = false;
			btnPoster.setText("更新车牌信息");
		} else {
			dataPlate = new PlateItem();
			isCreate = true;
			btnPoster.setText("创建车牌信息");
		}
		// Runs in both modes, so the pickers are also filled when editing.
		this.onLoadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result of VehicleActivity, which is started after a create, is handled; it is
		// passed on unchanged and this screen closes.
		if (requestCode == Constants.SRV_CODE_VEHICLE) {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class PlateHandler extends Handler {
		/**
		 * The codes tell the two kinds of response apart; in both cases msg.obj holds the response
		 * body as a String.
		 */
		public final static int PLATE_LOAD = 5001;
		public final static int PLATE_POSTER = 3002;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLATE_LOAD:
				parsePlateLoad((String)msg.obj);
				break;
			case PLATE_POSTER:
				parsePlatePost((String)msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
				
		/**
		 * Each array entry becomes a BaseItem with its id and alias, inserted at the same position
		 * i. A JSONException ends the loop and keeps the entries parsed so far.
		 */
		private void onBuildProvince(JSONArray json) {
			if (json != null) {
				dataProvince.clear();
				try {
					for (int i = 0; i < json.length(); i++) {
						JSONObject item = json.getJSONObject(i);			
						BaseItem province = new BaseItem();
						if (item.has("id"))
							province.setItemID(item.getString("id"));
						if (item.has("alias")) {
							String val = item.getString("alias");
							province.setTitle(val);
							labAlias.add(i, val);
						}
						dataProvince.add(i, province);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
		
		private void onBuildLetter(JSONArray json) {
			if (json != null) {
				dataLetters.clear();
				try {
					for (int i = 0; i < json.length(); i++) {
						JSONObject item = json.getJSONObject(i);			
						BaseItem letter = new BaseItem();
						if (item.has("id"))
							letter.setItemID(item.getString("id"));
						if (item.has("letter")) {
							String val = item.getString("letter");
							letter.setTitle(val);
							labLetters.add(i, val);
						}
						dataLetters.add(i, letter);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
		
		private void parsePlateLoad(String json) {
			if (json != null) {
				try {
					JSONObject obj = new JSONObject(json);
					// A response with no "code" field defaults to 500 and is treated as a failure,
					// so it is only logged.
					int code = 500;
					String msg = "数据加载失败";
					if (obj.has("code"))
						code = obj.getInt("code");
					if (obj.has("msg"))
						msg = obj.getString("msg");
					if (code != 200) {
						Log.e(TAG, msg);
					} else {
						JSONObject data = null;
						if (obj.has("data"))
							data = obj.getJSONObject("data");
						// Either array may be missing; its list then keeps whatever it held
						// before.
						if (data != null) {
							if (data.has("province")) {
								onBuildProvince(data.getJSONArray("province"));
							}
							if (data.has("letter")) {
								onBuildLetter(data.getJSONArray("letter"));
							}	
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
		
		private void parsePlatePost(String json) {
			if (json != null) {
				try {
					JSONObject obj = new JSONObject(json);
					int code = 500;
					String msg = "数据加载失败";
					if (obj.has("code"))
						code = obj.getInt("code");
					if (obj.has("msg"))
						msg = obj.getString("msg");
					if (code != 200) {
						Log.e(TAG, msg);
					} else {
						// On success, "data" holds the plate's id, which is stored before the
						// plate is bundled.
						if (obj.has("data")) {
							String val = obj.getString("data");
							dataPlate.setItemID(val);
						}
						Bundle bun = new Bundle();
						bun.putSerializable("plate", dataPlate);
						// Create mode continues to VehicleActivity for a result; edit mode returns
						// the plate under the same "bun"/"plate" keys that onCreate reads.
						if (isCreate) {
							Intent intent = new Intent(PlateActivity.this, 
									VehicleActivity.class);
							intent.putExtra("bun", bun);
							startActivityForResult(intent, Constants.SRV_CODE_VEHICLE);
						} else {
							Intent intent = new Intent();
							intent.putExtra("bun", bun);
							setResult(RESULT_OK, intent);
							PlateActivity.this.finish();
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
	}
}
