/*
 * Runs a background service that keeps high-accuracy location updates running and checks once, on
 * creation, for an app update. The update check sends the installed version code through a
 * Downloader thread, and the reply comes back as a TRANS_CODE_UPAPP message on DaemonHandler. The
 * handler installs a cached apk whose md5 matches. Otherwise it downloads the apk on a worker
 * thread with progress in a notification, and installs it only if its md5 then matches. Location
 * fixes arrive through onLocationChanged and the latest good one is exposed by getLocation, while
 * bound clients reach the service through DaemonBinder.
 */
package com.ralleno.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ralleno.app.Constants;
import com.ralleno.app.Util;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.plugin.util.SukeFile;
import com.ralleno.xche.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DaemonService extends Service implements AMapLocationListener {
	private static final String TAG = DaemonService.class.getSimpleName();
	/**
	 * Returned by onBind so bound clients can call getService and reach this instance directly.
	 */
	public DaemonBinder binder = new DaemonBinder();
	/**
	 * Both notification fields are created in checkUpdate and reused by downFile, so checkUpdate
	 * must run before any download starts.
	 */
	protected NotificationManager nfm;
	protected NotificationCompat.Builder nfmBuilder;
	protected Util util = new Util();

	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = new AMapLocationClientOption();
	/**
	 * Most recent fix with error code 0, or null until the first such fix arrives.
	 */
	private AMapLocation location = null;

	/**
	 * Built while the service is constructed, so the no-argument Handler constructor ties
	 * handleMessage to the looper of that thread.
	 */
	private DaemonHandler handler = new DaemonHandler();
	private Thread task = null;

	public class DaemonBinder extends Binder {
		public DaemonService getService() {
			return DaemonService.this;
		}
	}

	public class DaemonHandler extends Handler {
		/**
		 * Expected md5 of the apk being fetched, set by parseUpdate just before each downFile
		 * call.
		 */
		private String updateMd5 = null;

		@Override
		public void handleMessage(Message msg) {
			// Only update replies are handled here; any other message code falls through to the
			// base Handler.
			switch (msg.what) {
			case Constants.TRANS_CODE_UPAPP:
				parseUpdate((String) msg.obj);
				break;
			default:
				super.handleMessage(msg);
			}
		}

		private void runApk(String dir, String fileName) {
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			// A Service is not an activity context, so launching the installer needs the new-task
			// flag; this call also runs from the download thread.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.setDataAndType(Uri.fromFile(new File(dir, fileName)),
					"application/vnd.android.package-archive");
			startActivity(newIntent);
		}

		private void downFile(final String url, final String dir,
				final String title) {
			String nfmTitle = String.format("%s 软件更新", getResources()
					.getString(R.string.app_name));
			nfmBuilder.setContentTitle(nfmTitle).setContentText("正在下载请稍后......")
					.setSmallIcon(R.drawable.ic_action_download)
					.setWhen(System.currentTimeMillis())
					.setProgress(100, 0, true)
					.setLights(Color.RED, 0, 1);
			// Copied before the thread starts so the post-download check uses this request's md5
			// even if a later reply overwrites updateMd5.
			final String expectedMd5 = updateMd5;
			new Thread(new Runnable() {
				public void run() {
					try {
						URL urlRemote = new URL(url);
						URLConnection con = urlRemote.openConnection();
						int length = con.getContentLength();
						InputStream is = con.getInputStream();

						SukeFile sukeFile = new SukeFile("/xchar");
						File file = sukeFile.createFile(dir + title);
						FileOutputStream out = new FileOutputStream(file);
						byte buffer[] = new byte[4096];
						int readsize = 0;
						int count = 0;
						int crt = 0;
						while ((readsize = is.read(buffer)) != -1) {
							count += readsize;
							out.write(buffer, 0, readsize);
							// percentage of the downloaded bytes
							crt = (int) (100L * count / length);
							nfmBuilder.setProgress(100, crt, true);
							nfm.notify(0, nfmBuilder.build());
						}
						out.flush();

						// Once the stream ends the bar switches to a full determinate one and the
						// default notification sound is attached.
						nfmBuilder.setContentText("")
								.setSound(
										RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
								.setProgress(100, 100, false);
						nfm.notify(0, nfmBuilder.build());

						is.close();
						out.close();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The md5 check runs even after a failed download: a missing file makes
					// md5ByFile throw, md stays null and the mismatch branch runs.
					File apkFile = new File(dir, title);
					String md = null;
					try {
						md = md5ByFile(apkFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// Case is ignored, so an uppercase md5 from the server still matches the
					// lowercase hex computed here.
					if (md != null && expectedMd5 != null
							&& expectedMd5.compareToIgnoreCase(md) == 0) {
						runApk(dir, title);
					} else {
						Log.e(TAG, "Downloaded apk md5 mismatch");
						if (apkFile.exists()) {
							apkFile.delete();
						}
					}
				}
			}).start();
		}

		private String md5ByFile(File file) throws FileNotFoundException {
			String value = null;
			FileInputStream in = new FileInputStream(file);
			try {
				// Maps the whole file read-only and feeds it to the digest in a single update
				// call.
				MappedByteBuffer byteBuffer = in.getChannel().map(
						FileChannel.MapMode.READ_ONLY, 0, file.length());
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(byteBuffer);
				// Signum 1 keeps the digest non-negative, and %032x left-pads with zeros, so a
				// digest whose first byte is 0x00 still yields 32 hex characters rather than 30.
				BigInteger bi = new BigInteger(1, md5.digest());
				value = String.format("%032x", bi);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != in) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Null when hashing failed, which both callers treat as a mismatch.
			return value;
		}

		// Installs the cached apk when its md5 matches, otherwise downloads it
		private void parseUpdate(String content) {
			if (content == null) {
				Log.e(TAG, "Content is null!");
			} else {
				try {
					JSONObject updateObject = new JSONObject(content);
					// These defaults make a reply without a code count as a failure, logged with
					// the default message.
					int code = 500;
					String msg = "升级失败!";

					if (updateObject.has("code")) {
						code = updateObject.getInt("code");
					}
					if (updateObject.has("msg")) {
						msg = updateObject.getString("msg");
					}
					if (code != 200) {
						Log.e(TAG, msg);
					} else {
						JSONObject data = null;
						if (updateObject.has("data")) {
							data = updateObject.getJSONObject("data");
						}
						if (data != null) {
							String url = null;
							String name = null;
							String md5 = null;
							if (data.has("ver")) {
								data.getString("ver");
							}
							if (data.has("url")) {
								url = data.getString("url");
							}
							if (data.has("name")) {
								name = data.getString("name");
							}
							if (data.has("md5")) {
								md5 = data.getString("md5");
							}
							if (data.has("code")) {
								data.getString("code");
							}

							// The apk directory under the storage root is created when absent, and
							// the name from the reply is appended directly to its path.
							SukeFile file = new SukeFile(Constants.DIR_SD_ROOT);
							String dir = file.getFilePath(Constants.DIR_SD_APK);
							if (!file.isFileExist(dir)) {
								file.createDir(dir);
							}
							String apk = dir + name;
							// A missing file always triggers a download; an existing one is hashed
							// first and reused only when it matches the expected md5.
							if (!file.isFileExist(apk)) {
								updateMd5 = md5;
								downFile(url, dir, name);
							} else {
								String md = md5ByFile(new File(apk));
								if (md != null && md5.compareToIgnoreCase(md) == 0) {
									runApk(dir, name);
								} else {
									updateMd5 = md5;
									downFile(url, dir, name);
								}
							}
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
				} catch (Exception e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
	}

	private void buildLocation() {
		// Nothing happens until onLocationChanged has stored a successful fix.
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			String prov = location.getProvider();
			String poi = location.getPoiName();
			String city = location.getCity();
			String cityCode = location.getCityCode();
			String dist = location.getDistrict();
			String aoi = location.getAoiName();
			String street = location.getStreet();
			String addr = location.getAddress();

			String.format("{\"lat\":%f,\"lng\":%f,\"province\":\"%s\",\"city\":\"%s\",\"cityCode\":\"%s\",\"district\":\"%s\",\"street\":\"%s\",\"address\":\"%s\",\"poi\":\"%s\",\"aoi\":\"%s\"}",
					lat, lng, prov, city, cityCode, dist, street, addr, poi,
					aoi);
		}
	}

	/**
	 * Returns the last fix stored by onLocationChanged, or null before any successful fix.
	 */
	public AMapLocation getLocation() {
		return location;
	}

	private void initLocation() {
		// Mode and interval are set once when the client is created; later calls only reapply the
		// option and listener, and start the client if it is stopped.
		if (locationClient == null) {
			locationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			locationOption.setInterval(Constants.DELAY_MILLIS_LOCATION);
			locationClient = new AMapLocationClient(getApplicationContext());
		}
		locationClient.setLocationOption(locationOption);
		locationClient.setLocationListener(this);
		if (!locationClient.isStarted()) {
			locationClient.startLocation();
		}
	}

	public void loadLoaction() {
		// Relies on initLocation having created the client, which onCreate does before any
		// onStartCommand.
		if (!locationClient.isStarted()) {
			locationClient.startLocation();
		}
		Log.e(TAG, "Load Location");
	}

	private void initDevice() {

	}

	public void loadNetwork() {
		Log.e(TAG, "Load Network");
	}

	public void checkUpdate() {
		// The notification objects must exist before a reply can reach downFile, which uses them
		// from its worker thread.
		nfm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nfmBuilder = new NotificationCompat.Builder(this);

		try {
			// The installed versionCode is sent as the code query parameter; if the package lookup
			// fails no request is sent.
			int verCode = getPackageManager().getPackageInfo("com.ralleno.xche",
					0).versionCode;
			String url = String.format("https://app-server.example/index.php?m=app&c=index&a=update&code=%s",
					verCode);
			Downloader down = new Downloader(url, handler, Constants.TRANS_CODE_UPAPP);
			task = new Thread(down);
			task.start();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initLocation();
		initDevice();
		// Order matters: location starts first, and checkUpdate prepares the notifications before
		// the update request goes out.
		checkUpdate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request restarts location if it was stopped, and the start mode is the base
		// class's default.
		loadLoaction();
		loadNetwork();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onLocationChanged(AMapLocation aLoc) {
		if (aLoc != null) {
			// Only fixes with error code 0 replace the stored location; failed fixes are logged
			// and the previous one is kept.
			if (aLoc.getErrorCode() == 0) {
				this.location = aLoc;
				buildLocation();
			} else {
				Log.e("AmapError", "location Error, ErrCode:"
						+ aLoc.getErrorCode() + ", errInfo:"
						+ aLoc.getErrorInfo());
			}
		}
	}

	@Override
	public void onDestroy() {
		// Updates stop before the client is released.
		locationClient.stopLocation();
		locationClient.onDestroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
