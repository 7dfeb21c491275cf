/*
 * Provides stateless helpers: date strings from the current clock in the device's default time
 * zone, stopping a thread, launching an image-crop activity, checking installed packages,
 * downloading an APK with a progress notification, hashing a file with MD5, and opening the
 * package installer. The only link between methods is that download calls runApk once the file has
 * been written.
 */
package com.ralleno.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class Util {

	/**
	 * The pattern gives hour, minute, second and milliseconds, with SS padding milliseconds to at
	 * least two digits: 14:05:09.123 gives "140509123" and 14:05:09.007 gives "14050907", so the
	 * length varies between 8 and 9.
	 */
	public String getDateline() {

		Date date = new Date(System.currentTimeMillis());

		SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSS");

		return sdf.format(date);
	}

	public String getDay() {

		Date date = new Date(System.currentTimeMillis());

		SimpleDateFormat sdf = new SimpleDateFormat("dd");

		return sdf.format(date);
	}

	public String getMonth() {

		Date date = new Date(System.currentTimeMillis());

		SimpleDateFormat sdf = new SimpleDateFormat("MM");

		return sdf.format(date);
	}

	public String getYear() {

		Date date = new Date(System.currentTimeMillis());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");

		return sdf.format(date);
	}

	/**
	 * val is read as seconds since the epoch, so 86400 becomes 86,400,000 ms and formats as
	 * "1970-01-02" in UTC (the default zone may shift the day); null is returned only if
	 * formatting throws.
	 */
	public String longToDate(long val) {

		String ret = null;
		long millis = val * 1000;

		try {
			Date date = new Date(millis);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			ret = sdf.format(date);

		} catch (Exception e) {
			Log.e("getDateline : ", e.getLocalizedMessage());
		}

		return ret;
	}

	/**
	 * 停止线程任务
	 * 
	 * @param task
	 */
	public Thread onStopTask(Thread task) {

		if (task != null) {

			if (task.isAlive()) {
				task.interrupt();
			}

			try {
				task.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			task = null;
		}

		return task;
	}

	public void corpImageUri(Activity wnd, Uri uri, int outX, int outY,
			int codeRequest) {

		// Requests a 1:1 crop scaled to outX by outY, written back to the same uri and also
		// returned as data; the result reaches wnd's onActivityResult under codeRequest.
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outX);
		intent.putExtra("outputY", outY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);

		wnd.startActivityForResult(intent, codeRequest);
	}

	/**
	 * 检测该包名所对应的应用是否存在
	 * 
	 * @param packageName
	 */
	public boolean isInstalled(Context context, String packageName) {

		// Collects every installed package name and then checks for membership, so a null or empty
		// list yields false.
		List<PackageInfo> pInfo = context.getPackageManager()
				.getInstalledPackages(0);

		List<String> pName = new ArrayList<String>();

		if (pInfo != null) {
			for (int i = 0; i < pInfo.size(); i++) {
				pName.add(i, pInfo.get(i).packageName);
			}
		}

		return pName.contains(packageName);
	}

	/**
	 * 检测该包名所对应的应用是否下载
	 * 
	 * @param packageName
	 */
	public boolean isDownload(Context context, String packageName) {

		return false;
	}

	/**
	 * 下载App
	 */
	public void download(final Context context, final String url,
			final String pName, final String apkName) {

		final NotificationManager nfm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		final NotificationCompat.Builder nfmBuilder = new NotificationCompat.Builder(
				context);

		String nfmTitle = String.format("%s 软件更新", pName);

		nfmBuilder.setContentTitle(nfmTitle).setContentText("正在下载请稍后......")
				.setSmallIcon(R.drawable.ic_action_download)
				.setWhen(System.currentTimeMillis()).setProgress(100, 0, true)
				.setLights(Color.RED, 0, 1);

		// url must be a format pattern whose first two %s receive pName and apkName, in that
		// order.
		final String link = String.format(url, pName, apkName);

		// Network and file work run on a new thread; any IOException prints a trace and ends the
		// thread without a final notification or install.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					URL urlRemote = new URL(link);

					URLConnection con = urlRemote.openConnection();
					int length = con.getContentLength();

					InputStream is = con.getInputStream();

					SukeFile sukeFile = new SukeFile(Constants.DIR_SD_ROOT);
					String dir = sukeFile.getFilePath(Constants.DIR_SD_APK);

					if (sukeFile.isFileExist(dir) == false) {
						sukeFile.createDir(Constants.DIR_SD_APK);
					}

					// dir and apkName are concatenated directly, so getFilePath's result must
					// already end with a separator.
					File file = sukeFile.createFile(dir + apkName);
					FileOutputStream out = new FileOutputStream(file);

					byte[] bytes = new byte[4096];
					int cnt = 0, len = 0;

					while ((len = is.read(bytes)) != -1) {

						cnt += len;

						out.write(bytes, 0, len);

						// The 100L keeps the product in long, so counts above about 21 MB do not
						// overflow int; for example, 204800 of 409600 bytes gives 50.
						int crt = (int) (cnt * 100L / length);
						nfmBuilder.setProgress(100, crt, true);

						// Notification id 0 is reused, so each chunk of up to 4096 bytes replaces
						// the previous notification instead of adding a new one.
						nfm.notify(0, nfmBuilder.build());
					}

					out.flush();

					nfmBuilder
							.setContentText("")
							.setSound(
									RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
							.setProgress(100, 100, false);

					nfm.notify(0, nfmBuilder.build());

					is.close();
					out.close();

					runApk(context, dir, apkName);

				} catch (ClientProtocolException e) {
					e.printStackTrace();

				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}).start();
	}

	public String md5ByFile(File file) throws FileNotFoundException {

		String value = null;
		FileInputStream in = new FileInputStream(file);

		try {

			// Maps the whole file read-only and hashes it in one update; any failure here leaves
			// value null, while a missing file has already thrown from the constructor.
			MappedByteBuffer byteBuffer = in.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			md5.update(byteBuffer);

			// Signum 1 makes the digest positive, and %032x restores leading zeros so the result
			// is always 32 hex characters.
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

		return value;
	}

	public void runApk(Context context, String dir, String title) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because context may be an application context rather than an
		// Activity, as it is when download calls this method.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setDataAndType(Uri.fromFile(new File(dir, title)),
				"application/vnd.android.package-archive");

		context.startActivity(intent);
	}
}
