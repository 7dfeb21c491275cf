/*
 * Loads the signed-in user's licence record from the server, shows its identity, class, expiry
 * date and picture, and lets the user edit those four values. onCreate binds the views, sets up
 * the shared ImageLoader and calls onLoadData, whose download thread reports back through
 * LicenseHandler; parseLicense then fills dataLicense and the views. Edits come back through child
 * activities, the date picker or the camera and gallery into onActivityResult or onDateSet, and
 * each is sent at once with onPostData or onPostImage. Replies to those posts reach
 * parsePostLicense. dataLicense is the shared state, and it is handed back to the caller when the
 * user presses Up.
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
import com.ralleno.xche.data.ClassItem;
import com.ralleno.xche.data.LicenseItem;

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

/**
 * The activity is its own date listener, so the expiry date chosen in the picker from
 * onValidForClick arrives in onDateSet.
 */
public class LicenseActivity extends Activity implements DatePickerDialog.OnDateSetListener {

	public static final String TAG=LicenseActivity.class.getSimpleName();
	
	protected Util util=new Util();
	protected TjxApp app;
	
	protected TextView tvIdentity;
	protected TextView tvClass;
	protected TextView tvValidFor;
	protected ImageView ivLicense;
	
	/**
	 * Decode settings used only for camera and gallery photos; onCreate fills them before any
	 * result can arrive.
	 */
	private BitmapFactory.Options opts;
	
	/**
	 * File the camera is told to write to; onActivityResult reads the photo back from here, so it
	 * must survive recreation (see onSaveInstanceState).
	 */
	protected Uri uriOutputFile;
	
	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageOptions;
	protected ImageLoaderConfiguration imageConfig;
	
	/**
	 * Model filled by parseLicense, changed by the edit flows, and returned whole to the caller
	 * when Up is pressed.
	 */
	protected LicenseItem dataLicense=new LicenseItem();
	
	protected byte[] imgLicense;
	
	/**
	 * Each field keeps its running thread so that a new request first passes the old one to
	 * app.onStopTask.
	 */
	protected Thread taskLoader;
	protected Thread taskPoster;
	
	/**
	 * Created during construction, on the main thread, so handleMessage runs there and may update
	 * views directly.
	 */
	protected LicenseHandler handler=new LicenseHandler();
	
	/**
	 * Sends one changed field as a single form pair to the update endpoint, keyed by the user's
	 * key; the reply is routed by CODE_POST_LICENSE to parsePostLicense.
	 */
	public void onPostData(String name,String value){
		String url=String.format("https://license-app.example/index.php?m=app&c=license&a=update&auid=%s",app.getUserItem().getUserKey());
		
		// The returned value replaces the field, so only the newest field post is tracked.
		taskPoster=app.onStopTask(taskPoster);
		
		ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(name,value));
		
		Poster poster=new Poster(url, params, handler, Constants.CODE_POST_LICENSE);
		taskPoster=new Thread(poster);
		taskPoster.start();
	}
	
	public void onIdentityClick(View v){
		Intent intent=new Intent(this,IdentityActivity.class);
		startActivityForResult(intent, Constants.SRV_CODE_IDENTITY);
	}
	
	public void onClassClick(View v){
		Intent intent=new Intent(this,ClassesActivity.class);
		startActivityForResult(intent, Constants.SRV_CODE_CLASSES);
	}
	
	/**
	 * The picker always opens on today's date, not on the stored valid_for value.
	 */
	public void onValidForClick(View v){
		Calendar mycalendar = Calendar.getInstance();  
        int year = mycalendar.get(Calendar.YEAR);  
        int month = mycalendar.get(Calendar.MONTH);  
        int day = mycalendar.get(Calendar.DAY_OF_MONTH);  
		DatePickerDialog dlg=new DatePickerDialog(this, this, year, month, day);
		if(!dlg.isShowing()){
			dlg.show();
		}
	}
	
	/**
	 * Does nothing until a picture URL is known; otherwise PageActivity gets a bundle under "bun"
	 * with a title and the picture URL.
	 */
	public void onZoomClick(View v){
		if(dataLicense==null) return;
		if(dataLicense.getPicture()==null || dataLicense.getPicture().length()<=0) return;
		
		Intent intent=new Intent(this,PageActivity.class);
		Bundle bun=new Bundle();
		bun.putString("title", "驾照图片");
		bun.putString("url", dataLicense.getPicture());
		intent.putExtra("bun", bun);
		startActivity(intent);
	}
	
	/**
	 * Item 0 is preselected, and the listener fires as soon as any item is tapped.
	 */
	public void onImageClick(View v){
		String [] items={"拍照","从相册选择"};
		AlertDialog.Builder dlg=new AlertDialog.Builder(this)
		.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any choice other than index 1 starts the camera; index 1 opens the gallery
				// picker.
				if(which!=1){
					SukeFile dirRoot=new SukeFile("/xche");
					String fileName="POI_" + (String) DateFormat.format("yyyyMMdd_hhmmss.jpg", Calendar.getInstance(Locale.CHINA));
					File file=new File(dirRoot.getSDPath(),fileName);
					
					// Saved before launch because the capture branch of onActivityResult reads the
					// file path from this field, not from the result intent.
					uriOutputFile=Uri.fromFile(file);
					
					Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutputFile);
					intent.putExtra("orientation", 0);
					startActivityForResult(intent, Constants.SRV_CODE_CAPTURE);
					
					dialog.dismiss();
				}
				else{
					Intent intent=new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, Constants.SRV_CODE_ALBUM);
					
					dialog.dismiss();
				}
			}
		})
		.setNegativeButton("关闭", null);
		
		dlg.show();
	}
	
	/**
	 * The detail screen gets the whole model; the SRV_CODE_LICENSE branch of onActivityResult
	 * takes back its edited copy.
	 */
	public void onDetailClick(View v){
		Intent intent=new Intent(this,LicenseDetailActivity.class);
		
		Bundle bun=new Bundle();
		bun.putSerializable("license", dataLicense);
		intent.putExtra("bun", bun);
		
		startActivityForResult(intent, Constants.SRV_CODE_LICENSE);
	}
	
	/**
	 * Fetches the record for the current user's key; Downloader is given TRANS_CODE_LICENSE, the
	 * code LicenseHandler routes to parseLicense.
	 */
	protected void onLoadData(){
		taskLoader=app.onStopTask(taskLoader);
		
		String url=String.format("https://license-app.example/index.php?m=app&c=license&a=index&auid=%s",app.getUserItem().getUserKey());
		
		Downloader loader=new Downloader(url, handler, Constants.TRANS_CODE_LICENSE);
		taskLoader=new Thread(loader);
		taskLoader.start();
	}
	
	/**
	 * Routes network replies by msg.what and expects msg.obj to be the response body as a String.
	 */
	private class LicenseHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.TRANS_CODE_LICENSE:
				parseLicense((String)msg.obj);
				break;
			case Constants.CODE_POST_LICENSE:
				parsePostLicense((String)msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
		/**
		 * A successful post is silent. With no code key, code stays 500, so {"msg":"x"} still
		 * shows a toast "x", and {} shows "KO".
		 */
		private void parsePostLicense(String json){
			if(json==null) return;
			
			try {
				JSONObject obj=new JSONObject(json);
				
				int code=500;
				String msg="KO";
				
				if(obj.has("code"))
					code=obj.getInt("code");
				if(obj.has("msg"))
					msg=obj.getString("msg");
				
				if(code!=200){
					Toast.makeText(LicenseActivity.this, msg, Toast.LENGTH_LONG).show();
					return;
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		
		/**
		 * Copies only the keys that are present into dataLicense; absent keys leave the earlier
		 * values and views untouched.
		 */
		private void parseLicense(String json){
			if(json==null) return;
			
			try {
				JSONObject obj=new JSONObject(json);
				
				// Same default as the post reply: a missing or non-200 code shows msg and stops
				// before any field is read.
				int code=500;
				String msg="数据加载失败!";
				
				if(obj.has("code"))
					code=obj.getInt("code");
				if(obj.has("msg"))
					msg=obj.getString("msg");
				
				if(code!=200){
					Toast.makeText(LicenseActivity.this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				
				JSONObject data=null;
				if(obj.has("data"))
					data=obj.getJSONObject("data");
				// A success reply without a data object leaves everything as it was.
				if(data==null) return;
				
				if(data.has("identity")){
					String val=data.getString("identity");
					// A blank identity is stored as an empty string, but the text view keeps its
					// current text.
					if(val.trim().length()>0){
						dataLicense.setIdentity(val);
						tvIdentity.setText(val);
					}else{
						dataLicense.setIdentity("");
					}
				}
				
				if(data.has("username")){
					String val=data.getString("username");
					if(val.trim().length()>0){
						dataLicense.setUserName(val);
					}else{
						dataLicense.setUserName("");
					}
				}

				if(data.has("sex")){
					dataLicense.setSex(data.getInt("sex"));
				}
				
				if(data.has("nationality")){
					dataLicense.setNationality(data.getString("nationality"));
				}
				
				if(data.has("address")){
					dataLicense.setAddress(data.getString("address"));
				}
				if(data.has("birthday")){
					dataLicense.setBirthday(data.getString("birthday"));
				}
				if(data.has("issue_date")){
					dataLicense.setIssueDate(data.getString("issue_date"));
				}
				if(data.has("classes")){
					dataLicense.setClasses(data.getInt("classes"));
				}
				if(data.has("classes_title")){
					// Only identity, class title, valid_for and the picture are shown on this
					// screen; the other fields only feed dataLicense for the detail screen.
					dataLicense.setClassTitle(data.getString("classes_title"));
					tvClass.setText(data.getString("classes_title"));
				}
				if(data.has("valid_from")){
					dataLicense.setValidFrom(data.getString("valid_from"));
				}
				if(data.has("valid_for")){
					dataLicense.setValidFor(data.getString("valid_for"));
					tvValidFor.setText(data.getString("valid_for"));
				}
				if(data.has("archives")){
					dataLicense.setArchives(data.getString("archives"));
				}
				if(data.has("barcode")){
					dataLicense.setBarcode(data.getString("barcode"));
				}
				if(data.has("picture")){
					String val=data.getString("picture");
					if(val.trim().length()>0){
						// The first character of the path is dropped before the server base is
						// added, so "./p.jpg" becomes base + "/p.jpg". The same URL is stored for
						// onZoomClick and shown here.
						dataLicense.setPicture("http://license-app.example"+val.substring(1));
						
						imageLoader.displayImage("http://license-app.example"+val.substring(1), 
								ivLicense, 
								imageOptions);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);
		
		app=(TjxApp) getApplication();
		// Restores the camera target, so a photo taken while the activity was recreated can still
		// be found.
		if(savedInstanceState!=null){
			uriOutputFile=savedInstanceState.getParcelable("output");
		}
		
		ActionBar bar=getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		tvIdentity=(TextView) findViewById(R.id.tvIdentity);
		tvClass=(TextView) findViewById(R.id.tvClass);
		tvValidFor=(TextView) findViewById(R.id.tvValidFor);
		
		ivLicense=(ImageView) findViewById(R.id.ivLicenseImage);
		
		// A 100 KB scratch buffer and RGB_565 (2 bytes per pixel) keep decoding cheap.
		opts = new BitmapFactory.Options(); 
		opts.inTempStorage = new byte[100 * 1024]; 
		opts.inPreferredConfig = Bitmap.Config.RGB_565; 
		opts.inPurgeable = true; 
		// Decodes at a quarter of the width and height: a 4000x3000 photo becomes 1000x750, or
		// 1/16 of the pixels.
		opts.inSampleSize = 4;
		opts.inInputShareable=true;
		
		//初始化imageLoader组件
		imageLoader=ImageLoader.getInstance();
		//图片默认显示设置
		imageOptions=new DisplayImageOptions.Builder()
					//设置当uri为空时，要显示的默认图片			
					.showImageForEmptyUri(R.drawable.ic_launcher)
					//设置当加载图片失败时，要显示的默认图片		
					.showImageOnFail(R.drawable.ic_launcher)
					//启用内存缓存
					.cacheInMemory(true)
					//启用硬盘缓存
					.cacheOnDisk(true)
					//设置图片格式
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					//设置图片大小裁剪方式
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();
		//镜像config
		imageConfig=new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(imageOptions)
				//禁止在内存中缓存多重图片
				.denyCacheImageMultipleSizesInMemory()
				//缓存文件命名算法
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				//设置队列处理工作方式，后进先处理
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		
		// ImageLoader is a process-wide singleton, so this configuration applies to every later
		// use of it until onDestroy destroys it.
		imageLoader.init(imageConfig);
		
		// Started last, so the views and imageLoader that parseLicense writes to already exist.
		onLoadData();
	}
	
	/**
	 * Reads the file path in the DATA column of the first row; contentUri must be a media content
	 * URI with that column.
	 */
	public String getRealPathFromUri(Context context,Uri contentUri){ 
		Cursor cursor=null;
		try {
			String[] proj={ MediaStore.Images.Media.DATA };
			cursor=context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			
			return cursor.getString(column_index);
		} finally{
			if(cursor!=null)
				cursor.close();
		}
		
	}

	/**
	 * Uploads the bitmap under the field name "license" to the same update endpoint, on a new
	 * thread that is not stored in taskPoster. A null bitmap sends nothing.
	 */
	public void onPostImage(Bitmap image){
	  if(image!=null){
		String url=String.format("https://license-app.example/index.php?m=app&c=license&a=update&auid=%s",app.getUserItem().getUserKey());
		ImagePoster poster=new ImagePoster(url, "license", image, handler, Constants.CODE_POST_LICENSE);
		 
		Thread td=new Thread(poster);
		td.start();
	  }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate.
		outState.putParcelable("output", uriOutputFile);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The clear calls need an initialised loader, so it is set up again if needed. Both caches
		// are then emptied, so the next visit downloads the picture again.
		if(!imageLoader.isInited()){
			imageLoader.init(imageConfig);
		}
		
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		imageLoader.destroy();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==Constants.SRV_CODE_IDENTITY){
			// A blank identity shows the placeholder text and is not posted.
			if(resultCode==RESULT_OK && data!=null && data.hasExtra("identity")){
				String identity=data.getStringExtra("identity");
				if(identity.trim().length()>0){
					tvIdentity.setText(identity);
					
					onPostData("identity", identity);
				}else{
					tvIdentity.setText("未填写");
				}
			}
		}
		else if(requestCode==Constants.SRV_CODE_CLASSES){
			if(resultCode==RESULT_OK && data!=null && data.hasExtra("bun")){
				Bundle bun=data.getBundleExtra("bun");
				if(bun.containsKey("classes")){
					// Expects the picked class in a bundle under "bun", key "classes", as a
					// ClassItem.
					ClassItem item=(ClassItem) bun.getSerializable("classes");
					
					String val=item.getTitle();
					
					if(val!=null){
						tvClass.setText(val);
						
						// The view shows the title, but the server gets the item's ID.
						if(item.getItemID()!=null){
							onPostData("classes", item.getItemID());
						}
					}
				}
			}
		}
		else if(requestCode==Constants.SRV_CODE_LICENSE){
			if(resultCode==RESULT_OK&& data!=null && data.hasExtra("bun")){
				Bundle bun=data.getBundleExtra("bun");
				if(bun.containsKey("license")){
					// Only the model is replaced; the three text views keep their current values.
					dataLicense=(LicenseItem) bun.getSerializable("license");
				}
			}
		}
		else if(requestCode==Constants.SRV_CODE_CAPTURE){
			if(resultCode==RESULT_OK){
				try{
					// Copies the captured file into the gallery, then turns the returned content
					// URI back into a file path to decode it with opts.
					String inserted=MediaStore.Images.Media.insertImage(getContentResolver(),
							uriOutputFile.getPath(), null, null);
					Uri uri=inserted==null ? null : Uri.parse(inserted);
					if(uri!=null){
						String path=getRealPathFromUri(this,uri);
						
						InputStream imgIS=new FileInputStream(path);
						
						Bitmap bitmap=BitmapFactory.decodeStream(imgIS,null,opts);
						imgIS.close();
						ivLicense.setImageBitmap(bitmap);
						
						// The same subsampled bitmap that is shown is the one uploaded.
						onPostImage(bitmap);
						
					}
				}
				catch(FileNotFoundException e){
					e.printStackTrace();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		else if(requestCode==Constants.SRV_CODE_ALBUM){
			if(resultCode==RESULT_OK && data!=null){
				Uri selectedImage=data.getData();
				
				String[] filePathColumn={MediaStore.Images.Media.DATA};
				Cursor cursor=getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				// With no cursor the pick is ignored; otherwise the first row's DATA path is
				// decoded like a camera photo.
				if(cursor==null) return;
				cursor.moveToFirst();
				
				int columnIndex=cursor.getColumnIndex(filePathColumn[0]);
				String picturePath=cursor.getString(columnIndex);
				cursor.close();
				
				if(picturePath!=null && !picturePath.equals("")){
					try{
						InputStream imgIS=new FileInputStream(picturePath);
						Bitmap bitmap=BitmapFactory.decodeStream(imgIS,null,opts);
						imgIS.close();
						ivLicense.setImageBitmap(bitmap);
						
						onPostImage(bitmap);
					}
					catch(IOException e){
						e.printStackTrace();
					}
				}
			}
		}
		else if(requestCode==10011){
			// Only shows a bitmap passed in the "data" extra; the result code is not checked and
			// nothing is uploaded.
			if(data!=null && data.hasExtra("data")){
				Bitmap image=data.getParcelableExtra("data");
				if(image!=null)
					ivLicense.setImageBitmap(image);
			}
		}
	}
	
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up returns the current model to the caller under "bun" / "license" with RESULT_OK before
		// finishing.
		case android.R.id.home:
			// 准备好当前驾照信息，然后返回
			Intent intent=new Intent();
			Bundle bun=new Bundle();
			bun.putSerializable("license", dataLicense);
			intent.putExtra("bun", bun);
			setResult(RESULT_OK, intent);
			finish();
			return true;

		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based, so January (0) is written as 1, with no zero padding:
		// year/1/5. The same string is stored, shown and posted as valid_for.
		String val=String.format("%d/%d/%d", year,monthOfYear+1,dayOfMonth);
		dataLicense.setValidFor(val);
		this.tvValidFor.setText(val);
		
		onPostData("valid_for", val);
	}
}
