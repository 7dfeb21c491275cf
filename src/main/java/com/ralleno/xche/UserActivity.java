/*
 * Shows and edits the signed-in user's profile: avatar, nickname, real name, sex and identity
 * number. onLoadData fills the views from the application's UserItem, and each click handler edits
 * the local copy, shows the change and posts it on a background thread. The result comes back
 * through UserHandler, which runs on the main thread and copies the user back into the application
 * only when the server answers with code 200. Avatar changes go through the camera or the album,
 * then a 120x120 crop, then an image upload, all chained through onActivityResult request codes.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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
import com.ralleno.plugin.util.ImagePoster;
import com.ralleno.plugin.util.Poster;
import com.ralleno.xche.data.UserItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends Activity {
	public final static String TAG = UserActivity.class.getSimpleName();
	private TjxApp app;
	/**
	 * Set when the camera is launched and read later in onActivityResult, so it must survive
	 * between those two calls.
	 */
	private Uri uriOutputFile;
	private Util util = new Util();
	/**
	 * PNG bytes of the last cropped avatar, the same array handed to user.setIcon.
	 */
	private byte[] face;
	private ImageView ivFace;
	private TextView tvNick;
	private TextView tvUser;
	private TextView tvSex;
	private TextView tvIdentity;
	/**
	 * Local working copy; edits land here first and reach the application object only after a
	 * successful server reply.
	 */
	private UserItem user = new UserItem();	
	/**
	 * The single tracked profile-edit upload; avatar uploads use their own untracked threads.
	 */
	protected Thread taskPoster;
	/**
	 * Created as a field initializer, so it binds to the thread that builds the activity, and its
	 * handleMessage runs there.
	 */
	protected UserHandler handler = new UserHandler();
	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageOptions;
	protected ImageLoaderConfiguration imageConfig; 
	
	/**
	 * Indexed by the stored sex value: 0, 1 or 2 picks the label shown and also the choice list in
	 * onSexClick.
	 */
	private String[] sex = new String[] {"保密", "男", "女"};
	
	/**
	 * Stops any earlier tracked poster through the application before starting the new one, so at
	 * most one tracked edit thread is live. A null poster leaves the current thread untouched.
	 */
	private void onPostData(Poster p) {
		if (p != null) {
			if (taskPoster != null) {
				taskPoster = app.onStopTask(taskPoster);
			}
			taskPoster = new Thread(p);
			taskPoster.start();
		}		
	}
	
	/**
	 * Needs the views bound in onCreate first; each missing text field shows the placeholder label
	 * instead.
	 */
	public void onLoadData() {
		user = app.getUserItem();
		if (user.getIcon() != null) {
			// The icon holds encoded image bytes, such as the PNG produced after cropping, and is
			// decoded at full size.
			ivFace.setImageBitmap(BitmapFactory.decodeByteArray(user.getIcon(), 0, user.getIcon().length));
		}
		
		if (user.getNickName() != null) {
			tvNick.setText(user.getNickName());
		} else {
			tvNick.setText("未填写");
		}
		
		if (user.getRealName() != null) {
			tvUser.setText(user.getRealName());
		} else {
			tvUser.setText("未填写");
		}
		
		if (user.getIdentity() != null) {
			tvIdentity.setText(user.getIdentity());
		} else {
			tvIdentity.setText("未填写");
		}
		
		// The sex value is used directly as the array index, so a sex of 2 shows the third label.
		tvSex.setText(sex[user.getSex()]);
	}
	
	public void onFaceClick(View v) {
		String[] choices = {"拍照", "从相册选择"};
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choice 1 is the album; any other choice, including the preselected 0, opens the
				// camera.
				if (which == 1) {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
					startActivityForResult(intent, Constants.SRV_CODE_ALBUM);  
					dialog.dismiss();
				} else {
					// The camera writes its full-size photo to this fixed file in external
					// storage, overwriting any earlier one; its Uri is kept for the crop step.
					File file = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
					uriOutputFile = Uri.fromFile(file);					
		            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutputFile);
		            startActivityForResult(intent, Constants.SRV_CODE_CAPTURE);
		            dialog.dismiss();
				}
			}		
		}).setNegativeButton("关闭", null);
		dlg.show();
	}	
	
	public void onNickClick(View v) {
		final EditText editNick = new EditText(this); 
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle("昵称").setView(editNick).setPositiveButton("确认", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    String s = editNick.getText().toString();
			    // The nickname is trimmed, stored and shown before any network call, so the view
			    // changes even if the upload later fails.
			    if (s != null) {
				    user.setNickName(s.trim());
					tvNick.setText(user.getNickName());
			    }
			    
				// An empty entry stays in the local copy but is never posted.
				if (user.getNickName() != null && user.getNickName().length() != 0) {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("nick", user.getNickName()));
					// The user key scopes the edit request to this account; the response arrives
					// in the handler as CODE_POST_USER.
					String apiUrl = String.format("http://app.example/index.php?m=app&c=user&a=edit&auid=%s", user.getUserKey());				
					Poster p = new Poster(apiUrl, params, handler, Constants.CODE_POST_USER);
					onPostData(p);				
				}
			}			
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}			
		});
		dlg.show();		
	}
	
	/**
	 * Works like onNickClick, but for the real name, which is posted under the "username" field.
	 */
	public void onNameClick(View v) {
		final EditText editName = new EditText(this); 
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle("姓名").setView(editName).setPositiveButton("确认", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String s = editName.getText().toString();
				if (s != null) {
					user.setRealName(s.trim());
					tvUser.setText(user.getRealName());
				}
				
				if (user.getRealName() != null && user.getRealName().length() != 0) {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("username", user.getRealName()));
					String apiUrl = String.format("http://app.example/index.php?m=app&c=user&a=edit&auid=%s", user.getUserKey());				
					Poster p = new Poster(apiUrl, params, handler, Constants.CODE_POST_USER);
					onPostData(p);
				}
			}			
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {					
			}			
		});
		dlg.show();				
	}
	
	public void onSexClick(View v) {
		// The list always opens with the first entry checked, whatever the current value is.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle("设置性别信息").setSingleChoiceItems(sex, 0, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// Picking an entry updates the model, the view and the server in one step, with no
				// confirm button; the index is sent as text, for example "1".
				user.setSex(which);
				tvSex.setText(sex[which]);
				params.add(new BasicNameValuePair("sex", String.valueOf(which)));
				String apiUrl = String.format("http://app.example/index.php?m=app&c=user&a=edit&auid=%s", user.getUserKey());				
				Poster p = new Poster(apiUrl, params, handler, Constants.CODE_POST_USER);
				onPostData(p);
				dialog.dismiss();
			}			
		}).setNegativeButton("关闭", null);
		dlg.show();
	}
	
	/**
	 * Works like onNickClick for the identity number, posted under "identity" only when the
	 * trimmed text is not empty.
	 */
	public void onIdentityClick(View v) {
		final EditText editIdentity = new EditText(this); 
		AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle("身份证").setView(editIdentity).setPositiveButton("确认", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String s = editIdentity.getText().toString();
				if (s != null) {
					user.setIdentity(s.trim());
					tvIdentity.setText(user.getIdentity());
				}
				
				if (user.getIdentity() != null && user.getIdentity().length() != 0) {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("identity", user.getIdentity()));
					String apiUrl = String.format("http://app.example/index.php?m=app&c=user&a=edit&auid=%s", user.getUserKey());				
					Poster p = new Poster(apiUrl, params, handler, Constants.CODE_POST_USER);
					onPostData(p);
				}				
			}			
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}			
		});
		dlg.show();					
	}
	
	public void onAddressClick(View v) {
		Intent intent = new Intent(this, AddressActivity.class);
		// The result code for this request is not handled in onActivityResult.
		startActivityForResult(intent, Constants.SRV_CODE_ADDRESS);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must be looked up before onLoadData runs at the end of this method, since it
		// writes into them.
		setContentView(R.layout.activity_user);
		app = (TjxApp) getApplication();
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		ivFace = (ImageView) findViewById(R.id.ivMyFace);
		tvNick = (TextView) findViewById(R.id.tvMyNick);
		tvUser = (TextView) findViewById(R.id.tvMyName);
		tvSex = (TextView) findViewById(R.id.tvMySex);
		tvIdentity = (TextView) findViewById(R.id.tvMyIdentity);	
		
		// Configures the shared image loader for this screen: a launcher-icon fallback, memory and
		// disk caching, and LIFO task order so the newest requests load first.
		imageLoader = ImageLoader.getInstance();
		imageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_launcher) 
		.showImageOnFail(R.drawable.ic_launcher)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
		
		imageConfig = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(imageOptions)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		imageLoader.init(imageConfig);
		
		onLoadData();			
	}
	
	@Override
	protected void onDestroy() {
		// The cache calls below work only on an initialized loader, so it is set up again if
		// needed before its caches are cleared and it is destroyed.
		if (!imageLoader.isInited()) {
			imageLoader.init(imageConfig);
		}
		
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		imageLoader.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returns RESULT_OK whenever the user leaves through the up button.
			setResult(RESULT_OK);
			finish();
			return true;			
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == Constants.SRV_CODE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				// Crops the photo the camera wrote to uriOutputFile to 120x120, and the crop comes
				// back here under SRV_CODE_FACECORP.
				util.corpImageUri(this, uriOutputFile, 120, 120, Constants.SRV_CODE_FACECORP);
			}
		} else if (requestCode == Constants.SRV_CODE_ALBUM) {
			if (resultCode == RESULT_OK && data != null) {
				Uri selectedImage = data.getData();  
		        // The picked content Uri is turned into a file path through the media store's DATA
		        // column, then into a file Uri for the crop step.
		        String[] filePathColumn = {MediaStore.Images.Media.DATA};
		        
		        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		        cursor.moveToFirst();
		        
		        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		        String picturePath = cursor.getString(columnIndex);
		        cursor.close(); 
		        
		        // A null or empty path skips cropping, so the avatar stays as it was.
		        if (picturePath != null && !picturePath.equals("")) {
					Uri pictureUri = Uri.fromFile(new File(picturePath));		        	
		        	util.corpImageUri(this, pictureUri, 120, 120, Constants.SRV_CODE_FACECORP);
		        }
			}
	        
		} else if (requestCode == Constants.SRV_CODE_FACECORP) {
			// a cancelled crop returns no data
			Bitmap b = data != null ? (Bitmap) data.getParcelableExtra("data") : null;
			if (b != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 does not change the output.
				b.compress(Bitmap.CompressFormat.PNG, 100, stream);
				face = stream.toByteArray();
				user.setIcon(face);
				ivFace.setImageBitmap(b);
				
				String url = String.format("http://app.example/index.php?m=app&c=user&a=face&auid=%s", user.getUserKey());
				// The bitmap is uploaded under the "face" field, and the reply comes back to the
				// handler as CODE_POST_FACE.
				ImagePoster ip = new ImagePoster(url, "face", b, handler, Constants.CODE_POST_FACE);
				Thread t = new Thread(ip);
				t.start();
			}
		}
	}
	
	private class UserHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// msg.what picks the parser, and msg.obj carries the raw response text, or null.
			switch(msg.what) {
			case Constants.CODE_POST_FACE:
				parseFace((String)msg.obj);
				break;
			case Constants.CODE_POST_USER:
				parseUser((String)msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
		/**
		 * A missing code counts as 500 and a missing msg falls back to the default text. For
		 * example {"msg":"x"} shows a toast "x", while {"code":200} stores the edited user in the
		 * application. A null response does nothing.
		 */
		private void parseUser(String s) {
			if (s != null) {
				try {
					JSONObject obj = new JSONObject(s);
					int code = 500;
					String msg = "数据更新失败!";
					if (obj.has("code")) {
						code = obj.getInt("code");
					}
					if (obj.has("msg")) {
						msg = obj.getString("msg");
					}
					
					if (code != 200) {
						Toast.makeText(UserActivity.this, msg, Toast.LENGTH_LONG).show();
					} else {
						app.setUserItem(user);
					}
				} catch(JSONException e) {
					// Malformed JSON is only logged, so the local edits stay on screen but are
					// never stored in the application.
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
		
		/**
		 * Failures here are only logged, with no toast, and the avatar already shown stays in
		 * place.
		 */
		private void parseFace(String s) {
			if (s != null) {
				try {
					JSONObject resp = new JSONObject(s);
					int code = 500;
					String msg = "数据加载失败!";
					if (resp.has("code")) {
						code = resp.getInt("code");
					}
					if (resp.has("msg")) {
						msg = resp.getString("msg");
					}
					
					if (code != 200) {
						Log.e(TAG, msg);	
					} else {
						String data = null;
						if (resp.has("data")) {
							data = resp.getString("data");
						}
						
						// For example a data value of "/up/a.png" is stored as "up/a.png" before
						// the user is saved to the application.
						if (data != null) {
							// stored without the path's first character
							user.setFace(data.substring(1));
							app.setUserItem(user);
						}
					}
				} catch(JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
	}
}
