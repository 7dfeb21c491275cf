/*
 * Lists pictures near a place and lets the user shoot and publish a new one. onCreate picks the
 * place and calls onLoadData, which runs a Downloader on a background thread. The Downloader posts
 * the fetched page to PicturesHandler as message 7002. The handler parses the JSON on the main
 * thread into dataPictures and passes that list to the grid adapter. Capturing follows a chain of
 * two request codes. 10009 launches the camera, which writes to uriOutputFile. Its result inserts
 * the photo into the media store and starts PublishActivity with 40000. Each picture that comes
 * back as published is added to dataPublished, and the whole list is set as this screen's result.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.plugin.util.SukeFile;
import com.ralleno.xche.adapter.PictureAdapter;
import com.ralleno.xche.data.PictureItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pictures near a place: the PictureItem under "bun"/"picture", else the current location. The
 * capture action takes a photo and hands it to PublishActivity as a picture of the type under
 * "bun"/"type"; the pictures published that way go back to the caller under "photo".
 */
public class PicturesActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String TAG = PicturesActivity.class.getSimpleName();

	private TjxApp app;
	private GridView gvPictures;
	private PictureAdapter adapter;
	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler
	 * binds to that thread's looper and parsing runs on the UI thread.
	 */
	private PicturesHandler handler = new PicturesHandler();
	/**
	 * Kept so that a new load can stop the previous download thread through app.onStopTask before
	 * starting another.
	 */
	private Thread taskLoader;

	/**
	 * Stays PIC_TYPE_NONE when no bundle is passed in, and is stamped on each captured picture.
	 */
	private int type = Constants.PIC_TYPE_NONE;
	/**
	 * Centre of the search and reference point for each picture's distance; set in onCreate before
	 * the first load.
	 */
	private LatLng place;
	/**
	 * Holds the camera's output file between launching the camera and handling its result.
	 */
	private Uri uriOutputFile;

	private ArrayList<PictureItem> dataPictures = new ArrayList<PictureItem>();
	/**
	 * Collects every picture published during this visit, so the result always carries all of
	 * them.
	 */
	private ArrayList<PictureItem> dataPublished = new ArrayList<PictureItem>();

	private class PicturesHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// 7002 is the code given to the Downloader in onLoadData.
			case 7002:
				parsePictures((String) msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

		private void parsePictures(String page){
			if(page != null){
				try {
					JSONObject obj = new JSONObject(page);
					// The defaults make a reply without "code" count as a failure, shown with the
					// text "KO".
					int code = 500; String msg = "KO";
					if(obj.has("code")) { code = obj.getInt("code"); }
					if(obj.has("msg")) { msg = obj.getString("msg"); }
					if(code != 200){
						Toast.makeText(PicturesActivity.this, msg, Toast.LENGTH_LONG).show();
					} else {
						JSONArray data = null;
						if(obj.has("data")) { data = obj.getJSONArray("data"); }
						if(data != null){
							for(int i = 0; i<data.length(); i++){
								JSONObject item = data.getJSONObject(i);
								PictureItem picture = new PictureItem();
								// the thumb comes as "./path", as in the album list
								if(item.has("thumb")) { 
									String val = item.getString("thumb");
									if(val.trim().length() > 0){
										// Drops the first character, so "./img/a.jpg" becomes
										// "/img/a.jpg". A blank thumb is left unset.
										picture.setThumb(val.substring(1));
									}
								}
								if(item.has("face")) { picture.setFace(item.getString("face")); }
								if(item.has("id")) { picture.setItemID(item.getString("id")); }
								if(item.has("tid")) { picture.setToken(item.getString("tid")); }
								if(item.has("lat")) { picture.setLatitude(item.getDouble("lat")); }
								if(item.has("lng")) { picture.setLongitude(item.getDouble("lng")); }
								if(item.has("dateline")) { picture.setDateline(item.getLong("dateline")); }
								if(item.has("upcount")) { picture.setUpCount(item.getString("upcount")); }
								// Distance is measured from the searched place, which may be a
								// picture's location rather than the user's.
								picture.setDist(place.latitude, place.longitude);
								dataPictures.add(picture);
							}
							// The adapter receives this activity's own list, so grid positions
							// line up with dataPictures in onItemClick.
							adapter.setItems(dataPictures);
						}
					}
				} catch (JSONException e) {
					// A malformed reply is only logged, and no message is shown to the user.
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
	}//end-PicturesHandler

	private void onLoadData(){
		// no tag filter, first page
		String url = String.format(Constants.JSON_DATA_PICTURES, place.latitude, place.longitude, "", 1);
		Downloader loader = new Downloader(url, handler, 7002);
		// Stops any download still running before the new thread starts.
		taskLoader = app.onStopTask(taskLoader);
		taskLoader = new Thread(loader);
		taskLoader.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pictures);

		app = (TjxApp) this.getApplication();
		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);

		gvPictures = (GridView) findViewById(R.id.gvPicutures);
		gvPictures.setOnItemClickListener(this);
		adapter = new PictureAdapter(this);
		gvPictures.setAdapter(adapter);

		// Defaults to the user's current location, and a passed-in picture's location overrides
		// it.
		place = app.getLatLng();
		Bundle bun = getIntent().getBundleExtra("bun");
		if(bun != null){
			type = bun.getInt("type", Constants.PIC_TYPE_NONE);
			PictureItem picture = (PictureItem) bun.getSerializable("picture");
			if(picture != null) {
				place = picture.buildLatLng();
			}
		}

		// Loading starts as soon as the screen is created.
		onLoadData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pictures, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		if(item.getItemId() == android.R.id.home){
			this.finish();
			done = true;
		} else if(item.getItemId() == R.id.action_capture){
			onCaptureClick();
			done = true;
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

	private void onCaptureClick(){
		SukeFile dirRoot = new SukeFile("/xche");
		// The file name comes from the current time, is prefixed "POI_" below, and goes in the
		// app's "/xche" folder on external storage.
		CharSequence cs = DateFormat.format("yyyyMMdd_hhmmss.jpg", Calendar.getInstance(Locale.CHINA));
		File file = new File(dirRoot.getSDPath(), "POI_" + cs);
		uriOutputFile = Uri.fromFile(file);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to this file, so the result intent's
		// data is not needed.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutputFile);
		intent.putExtra("orientation", 0);
		startActivityForResult(intent, 10009);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 10009 && resultCode == RESULT_OK){
			try {
				// PublishActivity reads the photo through a media content uri
				Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), uriOutputFile.getPath(), null, null));

				// the photo is placed where the user is now
				LatLng point = app.getLatLng();
				PictureItem picture = new PictureItem();
				// The type read from the bundle, or PIC_TYPE_NONE, goes with the picture to
				// PublishActivity.
				picture.setType(type);
				picture.setLatitude(point.latitude);
				picture.setLongitude(point.longitude);

				Intent intent = new Intent(this, PublishActivity.class);
				intent.setData(uri);
				Bundle bun = new Bundle();
				bun.putSerializable("picture", picture);
				intent.putExtra("bun", bun);
				// 40000 is the request code whose result is handled in the branch below.
				startActivityForResult(intent, 40000);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else if(requestCode == 40000 && resultCode == RESULT_OK && data != null){
			Bundle bun = data.getBundleExtra("bun");
			if(bun != null && bun.containsKey("picture")){
				dataPublished.add((PictureItem) bun.getSerializable("picture"));
				// every way out of this screen now hands the published pictures back
				Intent result = new Intent();
				// The whole accumulated list is sent each time, so the caller sees every picture
				// published during this visit.
				result.putExtra("photo", dataPublished);
				setResult(RESULT_OK, result);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes dataPictures directly, because the adapter was given that same
		// list.
		PictureItem picture = dataPictures.get(position);
		Intent intent = new Intent(this, PhotoActivity.class);
		Bundle bun = new Bundle();
		bun.putSerializable("picture", picture);
		intent.putExtra("bun", bun);
		startActivity(intent);
	}
}
