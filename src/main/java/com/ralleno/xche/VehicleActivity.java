/*
 * Edits one vehicle record: it shows the plate, register date, issue date and picture, and lets
 * the user change them through a plate picker, date dialogs and a camera or gallery image. The
 * record comes in the launching intent's "bun" bundle, either as a whole VehicleItem under
 * "vehicle" or as only a PlateItem under "plate", with an optional list index "pos". Network
 * requests run on background threads, and their replies come back to VehicleHandler on the main
 * thread, keyed by message code. An image upload stores the returned picture path in the record. A
 * successful save hands the record and position back to the caller and closes the screen.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.app.Util;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.plugin.util.ImagePoster;
import com.ralleno.plugin.util.Poster;
import com.ralleno.plugin.util.SukeFile;
import com.ralleno.xche.data.PlateItem;
import com.ralleno.xche.data.VehicleItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleActivity extends Activity implements DatePickerDialog.OnDateSetListener 
{
	public static final String TAG = VehicleActivity.class.getSimpleName();
	
	/**
	 * Application object that supplies the user key for request URLs and takes each old worker
	 * thread through onStopTask before a new one is started.
	 */
	private TjxApp app;

	private ImageView ivVehicle;
	private Button btnVehicle;
	private TextView tvPlate;
	private TextView tvRegisterDate;
	private TextView tvIssueDate;
	
	/**
	 * Record being edited. It starts as an empty item so that a launch with only a plate has
	 * somewhere to keep it, and it is replaced when the bundle carries a full "vehicle".
	 */
	private VehicleItem dataVehicle = new VehicleItem();
	/**
	 * Index of this record in the caller's list. It stays -1 when no "pos" was passed, and
	 * VehiclesActivity then appends the returned record instead of replacing one.
	 */
	private int position = -1;
	
	/**
	 * Global image loader singleton, configured in onCreate and torn down in onDestroy.
	 */
	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageOptions;
	protected ImageLoaderConfiguration imageConfig;	
	
	protected Util util = new Util();
	/**
	 * File the camera app writes the photo into. The capture result gives no path back, so
	 * onActivityResult reads this field, and onSaveInstanceState keeps it in case the activity is
	 * recreated while the camera is open.
	 */
	protected Uri uriOutputFile;	
	/**
	 * Decode options with inSampleSize 4, so every captured or picked photo is decoded at a
	 * quarter of its width and height; for example 4000x3000 becomes 1000x750, about a sixteenth
	 * of the pixels.
	 */
	private BitmapFactory.Options opts;	
	
	/**
	 * Each slot holds the latest thread for one kind of request; the starting code passes the old
	 * thread to app.onStopTask before replacing it.
	 */
	private Thread taskLoader;
	private Thread taskPoster;
	private Thread taskImage;
	
	/**
	 * Built during construction on the main thread, so handleMessage runs there and may update
	 * views and toast.
	 */
	private VehicleHandler handler = new VehicleHandler();		
	
	private void onLoadData()
	{
		// A record launched with only a plate has no id, so there is nothing to fetch.
		if (dataVehicle == null || dataVehicle.getItemID() == null)
		{
			return;
		}
		
		String url = String.format("http://app.example/index.php?m=app&c=vehicle&a=intro&id=%s", dataVehicle.getItemID());
		Downloader loader = new Downloader(url, handler, Constants.TRANS_CODE_VEHICLE_INTRO);
		
		taskLoader = app.onStopTask(taskLoader);
		taskLoader = new Thread(loader);
		taskLoader.start();
	}
	
	public void onZoomClick(View view)
	{		
		// Without a stored server picture path there is nothing to enlarge.
		if (dataVehicle == null || 
				dataVehicle.getPicture() == null || 
					dataVehicle.getPicture().length() <= 0)
		{
			return;
		}
		
		Intent intent = new Intent(this, PageActivity.class);
		Bundle bun = new Bundle();
		
		bun.putString("title", "行驶证图片");
		// The picture field holds a path relative to the server, so the host is prefixed to form
		// the full URL.
		bun.putString("url", "http://app.example"+dataVehicle.getPicture());
		
		intent.putExtra("bun", bun);
		startActivity(intent);	
	}	
	
	/**
	 * Post image
	 * */
	public void onPostImage(Bitmap image)
	{
		// decodeStream yields null for unreadable files; such results are dropped here instead of
		// being uploaded.
		if (image == null)
		{
			return;
		}

		// The reply arrives as CODE_POST_VEHICLE_IMAGE, and parseImage copies the returned path
		// into the record so the next save sends it.
		String url = String.format("https://app.example/index.php?m=app&c=vehicle&a=picture&auid=%s", app.getUserItem().getUserKey());
		
		ImagePoster poster = new ImagePoster(url, "vehicle", image, handler, Constants.CODE_POST_VEHICLE_IMAGE);
		
		taskImage = app.onStopTask(taskImage);		
		taskImage = new Thread(poster);
		taskImage.start();
	}
	
	public void onPlateClick(View view)
	{
		// The current plate, which may be null for a blank record, seeds PlateActivity; its choice
		// comes back under SRV_CODE_PLATE in onActivityResult.
		Intent intent = new Intent(this, PlateActivity.class);
		Bundle bun = new Bundle();
		
		bun.putSerializable("plate", dataVehicle.getPlate());
		
		intent.putExtra("bun", bun);
		startActivityForResult(intent, Constants.SRV_CODE_PLATE);
	}
	
	public void onPostImage()
	{
		
	}

	public void onRegisiterDateClick(View view)
	{
		// The dialog opens on today's date.
		Calendar mycalendar = Calendar.getInstance();
		int year = mycalendar.get(Calendar.YEAR);
		int month = mycalendar.get(Calendar.MONTH);
		int day = mycalendar.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog dlg = new DatePickerDialog(this, this, year, month, day);
		// onDateSet is shared by both date dialogs and uses this tag to decide which field
		// receives the value.
		dlg.getDatePicker().setTag("register");
		
		if (!dlg.isShowing())
		{
			dlg.show();
		}
	}
	
	public void onIssueDateClick(View view)
	{
		Calendar mycalendar = Calendar.getInstance();
		int year = mycalendar.get(Calendar.YEAR);
		int month = mycalendar.get(Calendar.MONTH);
		int day = mycalendar.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog dlg = new DatePickerDialog(this, this, year, month, day);
		// Same as the register dialog, but the "issue" tag routes the chosen date to the issue
		// field.
		dlg.getDatePicker().setTag("issue");
		
		if (!dlg.isShowing())
		{
			dlg.show();
		}
	}	
	
	/**
	 * Each choice starts an activity for result and closes the dialog; the image comes back in
	 * onActivityResult under SRV_CODE_CAPTURE or SRV_CODE_ALBUM.
	 */
	public void onImageClick(View view)
	{	
		/**
		 * Open the dialog
		 * */
		final String []items = {"拍照","从相册选择"};
		
		int checked = 0;
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this)
		.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{			
				// Index 1 opens the gallery; any other index, including the preselected 0, opens
				// the camera.
				if (which != 1) // just Camera ONLY
				{
					// The photo file is named "POI_" plus the current date and time, so each
					// capture gets a new file in the SukeFile directory.
					SukeFile dirRoot = new SukeFile("/xche");
						
					DateFormat myfmt = new DateFormat();
					CharSequence curday = myfmt.format("yyyyMMdd_hhmmss.jpg", Calendar.getInstance(Locale.CHINA));
					String title = "POI_" + curday;
						
					File file = new File(dirRoot.getSDPath(), title);
						
					uriOutputFile = Uri.fromFile(file);
						
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutputFile);
					intent.putExtra("orientation", 0);		
						
					startActivityForResult(intent, Constants.SRV_CODE_CAPTURE);
					dialog.dismiss();
				}
				else
				{
					// The gallery picker returns a content URI in the result data, which
					// onActivityResult resolves to a file path.
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, Constants.SRV_CODE_ALBUM);
					dialog.dismiss();
				}	
			}
		})
		.setNegativeButton("关闭", null);
		dlg.show();
	}
	
	public void onDetailClick(View view)
	{
		Intent intent = new Intent(this, VehicleDetailActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Builds form fields from the record and posts them as an edit. Every null value is left out,
	 * so the server receives only the fields that are set. The reply comes back as
	 * CODE_POST_VEHICLE.
	 */
	public void onVehicleClick(View view)
	{
		// The previous save thread is handed off before the new request is built.
		taskPoster = app.onStopTask(taskPoster);
		
		String url = String.format("https://app.example/index.php?m=app&c=vehicle&a=edit&auid=%s", app.getUserItem().getUserKey());
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String val;
		
		if (dataVehicle.getPlate() != null)
		{
			// A plate adds two fields, its id and its text, and each is sent only when it is not
			// null.
			val = dataVehicle.getPlate().getItemID();
			if (val != null)
			{
				params.add(new BasicNameValuePair("plate_id", val));
			}
			val = dataVehicle.getPlate().getString();
			if (val != null)
			{
				params.add(new BasicNameValuePair("plate", val));
			}
		}
		
		// This screen has no control for mode, VIN or engine, so these go out exactly as they
		// arrived in the launching bundle.
		val = dataVehicle.getMode();
		if (val != null)
		{
			params.add(new BasicNameValuePair("mode", val));
		}
		
		val = dataVehicle.getVIN();
		if (val != null)
		{
			params.add(new BasicNameValuePair("vin", val));
		}
		
		val = dataVehicle.getEngine();
		if (val != null)
		{
			params.add(new BasicNameValuePair("engine", val));
		}		

		
		val = dataVehicle.getRegisterDate();
		if (val != null)
		{
			params.add(new BasicNameValuePair("register_date", val));
		}
		
		val = dataVehicle.getIssueDate();
		if (val != null)
		{
			params.add(new BasicNameValuePair("issue_date", val));
		}
		
		// This is either the path from the launch or the one stored by the last successful upload,
		// so uploading a photo before saving links it to the record.
		val = dataVehicle.getPicture();
		if (val != null)
		{
			params.add(new BasicNameValuePair("picture", val));
		}
		
		Poster poster = new Poster(url, params, handler, Constants.CODE_POST_VEHICLE);
		
		taskPoster = new Thread(poster);
		taskPoster.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle);
		
		app = (TjxApp) getApplication();
		
		// Restores the camera target saved in onSaveInstanceState, so a capture that finishes
		// after recreation still finds its file.
		if (savedInstanceState != null)
		{
			uriOutputFile = savedInstanceState.getParcelable("output");
		}
		
		opts = new BitmapFactory.Options();
		opts.inSampleSize = 4;

		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		tvPlate = (TextView) findViewById(R.id.tvPlate);
		tvRegisterDate = (TextView) findViewById(R.id.tvRegisiterDate);
		tvIssueDate = (TextView) findViewById(R.id.tvIssueDate);
		ivVehicle = (ImageView) findViewById(R.id.ivVehicleImage);
		btnVehicle = (Button) findViewById(R.id.btnVehicle);
		
		/**
		 * Setup the image loader
		 * */
		imageLoader = ImageLoader.getInstance();
		// A missing or failed image shows the launcher icon, and loaded images are cached in
		// memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
		// LIFO order loads the most recently requested image first, and disk cache files are named
		// by MD5 hash.
		imageConfig = new ImageLoaderConfiguration.Builder(this)
		.defaultDisplayImageOptions(imageOptions)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		// Because onDestroy destroys the singleton, each new instance of this screen initializes
		// it again here.
		imageLoader.init(imageConfig);
		
		/**
		 * Setup the data content
		 * */
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("bun"))
		{
			Bundle bun = intent.getBundleExtra("bun");
			// "plate" takes priority over "vehicle": a bundle holding both yields a blank record
			// with only that plate.
			if (bun != null && bun.containsKey("plate"))
			{
				dataVehicle.setPlate((PlateItem)bun.getSerializable("plate"));
			}
			else if (bun != null && bun.containsKey("vehicle"))
			{
				dataVehicle = (VehicleItem) bun.getSerializable("vehicle");
			}
			
			// Without "pos" the field stays -1, which the caller treats as a new record.
			if (bun != null && bun.containsKey("pos"))
			{
				position = bun.getInt("pos");
			}			
		}
		
		// Only non-null values are shown; the others keep the layout's default text.
		PlateItem plate = dataVehicle.getPlate();		
		if (plate != null && plate.getString() != null)
		{
			tvPlate.setText(plate.getString());
		}
		
		String val = dataVehicle.getIssueDate();
		if (val != null)
		{
			tvIssueDate.setText(val);
		}
		
		val = dataVehicle.getRegisterDate();
		if (val != null)
		{
			tvRegisterDate.setText(val);
		}

		val = dataVehicle.getPicture();
		if (val != null)
		{
			// Prefixes the host to the relative picture path, the same way onZoomClick does.
			imageLoader.displayImage("http://app.example"+val, ivVehicle, imageOptions);
		}		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Persists the camera target so it survives the process being killed while the camera app
		// is in front.
		outState.putParcelable("output", uriOutputFile);
	}
	
	@Override
	protected void onDestroy()
	{
		// ImageLoader throws when its methods are called before init, so it is initialized if
		// needed before the caches are cleared and it is destroyed.
		if (!imageLoader.isInited())
		{
			imageLoader.init(imageConfig);
		}
		
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		imageLoader.destroy();
		
		super.onDestroy();
	}
	
	/**
	 * Looks up the DATA column for a content URI and returns the first row's value as a file path.
	 * The finally block closes the cursor on every exit, including exceptions.
	 */
	public String getRealPathFromUri(Context context, Uri contentUri) 
	{
	  Cursor cursor = null;
	  try { 
	    String[] proj = { MediaStore.Images.Media.DATA };
	    cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	  } finally {
	    if (cursor != null) {
	      cursor.close();
	    }
	  }
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == Constants.SRV_CODE_CAPTURE)
		{
    		if(resultCode == RESULT_OK)
    		{
            	try
            	{
            		// insertImage copies the captured file into the media store and returns its
            		// URI string, or null on failure, in which case nothing is shown or uploaded.
            		String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), uriOutputFile.getPath(), null, null);
            		Uri uri = inserted == null ? null : Uri.parse(inserted);
            		if(uri != null )
            		{
            			String path = getRealPathFromUri(VehicleActivity.this, uri);
                		
                		InputStream imgIS = new FileInputStream(path);
                		
                		// The bitmap is decoded at quarter size through opts, shown at once and
                		// uploaded right away.
                		Bitmap bitmap = BitmapFactory.decodeStream(imgIS, null, opts);
                		imgIS.close();
                		ivVehicle.setImageBitmap(bitmap);	
                		                		
                		// post image
    					onPostImage(bitmap);
            		}
    			}
            	catch (FileNotFoundException e) 
            	{
    				e.printStackTrace();
    			} 
            	catch (IOException e)
            	{
    				e.printStackTrace();
    			}
    		}
		}
		else if(requestCode == Constants.SRV_CODE_ALBUM)
		{		
			if(resultCode == RESULT_OK)
	    	{
				if(data != null)
				{
					Uri selectedImage = data.getData();
					
					String[] filePathColumn = {MediaStore.Images.Media.DATA};

					// The DATA column of the picked URI gives the file path to decode from.
					Cursor cursor = getContentResolver().query(
		               selectedImage, filePathColumn, null, null, null);
					if (cursor == null)
					{
						return;
					}
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();      
					
					// A null or empty path skips decoding, so nothing changes.
					if(picturePath != null && !picturePath.equals("") )
	            	{
						try
						{
							InputStream imgIS = new FileInputStream(picturePath);							
							Bitmap bitmap = BitmapFactory.decodeStream(imgIS, null, opts);
							imgIS.close();
							ivVehicle.setImageBitmap(bitmap);	
							
							// post image
							onPostImage(bitmap);
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
	            	}	
				}
	    	}
		}
		else if (requestCode == Constants.SRV_CODE_PLATE && resultCode == RESULT_OK)
		{
			// PlateActivity returns its plate inside "bun"; it replaces the record's plate and
			// refreshes the label.
			dataVehicle.setPlate((PlateItem) data.getBundleExtra("bun").getSerializable("plate"));
			tvPlate.setText(dataVehicle.getPlate().getString());
		}
	}	

	// override item click listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle presses on the action bar items
		boolean pressed = false;
		
		int id = item.getItemId();
		
		// Up finishes without saving, discarding unsaved edits; other items go to the default
		// handling.
		if (id == android.R.id.home)
		{
			pressed = true;
			finish();
		}
		
		if (!pressed)
		{
			pressed = super.onOptionsItemSelected(item);
		}
		
		return pressed;
	}	

	/**
	 * Routes server replies by msg.what and treats msg.obj as the response text. Codes not listed
	 * reach the base Handler, whose handleMessage does nothing.
	 */
	private class VehicleHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == Constants.CODE_POST_VEHICLE)
			{
				parseVehicle((String)msg.obj);
			}
			else if (msg.what == Constants.CODE_POST_VEHICLE_IMAGE)
			{
				parseImage((String)msg.obj);
			}
			else
			{
				super.handleMessage(msg);
			}
		}
	
		/**
		 * Reads a JSON reply with "code", "msg" and "data". When "code" is missing it is taken as
		 * 500, so the reply counts as failed and the message is toasted. On 200 the "data" string
		 * becomes the record's picture path.
		 */
		private void parseImage(String json)
		{
			if (json != null)
			{	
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
						Toast.makeText(VehicleActivity.this, msg, Toast.LENGTH_LONG).show();
					}
					else
					{	
						/**
						 * Store the picture path returned by the server
						 * 200(OK.)
						 * */
						String data = null;								
						if (obj.has("data"))
						{
							data = obj.getString("data");
						}
						
						if (data != null)
						{
							dataVehicle.setPicture(data);
						}
					}
				}
				catch(JSONException e) 
				{
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}			
		
		/**
		 * On code 200 the locally edited record and its position go back to the caller in "bun"
		 * and the screen closes. Any other code toasts the server message, or "KO" when there is
		 * none, and leaves the screen open.
		 */
		private void parseVehicle(String json)
		{
			if (json != null)
			{
				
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
						Toast.makeText(VehicleActivity.this, msg, Toast.LENGTH_LONG).show();
					}
					else
					{	
						/**
						 * return main page
						 * */
						Intent intent = new Intent();
						Bundle bun = new Bundle();	
						
						// The record sent back is the local copy as edited, not data parsed from
						// the reply.
						bun.putSerializable("vehicle", dataVehicle);
						bun.putInt("pos", position);
						
						intent.putExtra("bun", bun);
						setResult(RESULT_OK, intent);
						
						finish();
					}
				}
				catch(JSONException e) 
				{
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}	
	}

	/**
	 * The date picker
	 * */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	{
		// monthOfYear is zero-based, hence the +1, and no zero padding is added; for example,
		// month index 2 and day 5 end in "/3/5".
		String val = String.format("%d/%d/%d", year, (monthOfYear+1), dayOfMonth);
		
		if (view.getTag().equals("register"))
		{
			dataVehicle.setRegisterDate(val);
			tvRegisterDate.setText(val);
		}
		else if (view.getTag().equals("issue"))
		{
			dataVehicle.setIssueDate(val);
			tvIssueDate.setText(val);
		}
	}
}
