/*
 * Acts as the application object: on creation it records package details and binds the daemon and
 * transfer services, and afterwards it passes location, update, user and travel requests to those
 * services. Binding is asynchronous, so the service references stay null until the connection
 * callbacks fire, and callers must allow for that. When the transfer service connects, its user
 * item replaces the cached one and onCheckin runs. onTerminate unbinds the same two connection
 * objects that initService bound.
 */
package com.ralleno.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.ralleno.data.AppItem;
import com.ralleno.data.UserProvider;
import com.ralleno.service.DaemonService;
import com.ralleno.service.TransferService;
import com.ralleno.xche.data.TravelItem;
import com.ralleno.xche.data.UserItem;

import org.json.JSONException;
import org.json.JSONObject;

public class TjxApp extends Application {

	private static final String TAG = TjxApp.class.getSimpleName();

	private Intent mDaemon;
	private DamonServiceConnection mSrvDaemonConn = new DamonServiceConnection();
	/**
	 * Written only by DamonServiceConnection: null before the daemon connects and again after it
	 * disconnects.
	 */
	private DaemonService mSrvDaemon;

	private Intent mTransfer;
	private TransferService mSrvTransfer = null;
	private TransferServiceConnection mSrvTransferConn = new TransferServiceConnection();

	private Util mUtil = new Util();

	/**
	 * Replaced by setUserItem, by the transfer connection callback, and by getUserItem whenever
	 * the provider finds a stored record.
	 */
	private UserItem mUser = new UserItem();
	private AppItem mApp = new AppItem();

	private AppHandler handler = new AppHandler();

	/**
	 * Only ever passed to onStopTask, which returns null, so once it is reassigned from that
	 * result it holds no thread.
	 */
	private Thread taskOnline = null;

	public AMapLocation amapLocation;

	private UserProvider userProvider = new UserProvider();

	public Thread onStopTask(Thread task) {
		return mUtil.onStopTask(task);
	}

	/**
	 * Returns null until the daemon service is bound, or when the service itself has no fix yet.
	 */
	public AMapLocation getLocation() {

		// 位置基于AMap的坐标系统
		if (mSrvDaemon != null) {
			return mSrvDaemon.getLocation();
		}
		return null;
	}

	/**
	 * Never returns null: with no bound service or no fix it returns (0, 0), so callers must treat
	 * that point as "no location".
	 */
	public LatLng getLatLng() {

		AMapLocation loc = null;
		if (mSrvDaemon != null) {
			loc = mSrvDaemon.getLocation();
		}

		LatLng latlng;
		if (loc != null) {
			latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
		} else {
			latlng = new LatLng(0, 0);
		}

		return latlng;
	}

	public DaemonService getDaemonService() {

		return mSrvDaemon;
	}

	public TransferService getTransferService() {

		return mSrvTransfer;
	}

	/**
	 * If the transfer service connects after this call, its own user item overwrites this one in
	 * the connection callback.
	 */
	public void setUserItem(UserItem item) {

		mUser = item;
		if (mSrvTransfer != null) {
			mSrvTransfer.setUserItem(item);
		}
	}

	/**
	 * Looks up the stored record by the cached user's mobile number; on a null result the cached
	 * item is returned unchanged.
	 */
	public UserItem getUserItem() {

		String mobile = mUser.getMobile();
		UserItem user = userProvider.getUserData(mobile);

		if (user != null) {
			mUser = user;
		}

		return mUser;
	}

	public void onCheckUpdate() {

		if (mSrvDaemon != null) {
			mSrvDaemon.checkUpdate();
		}
	}

	/**
	 * Refreshes the bundle name and version, then interrupts and joins any running online task;
	 * the field ends up null either way.
	 */
	public void onCheckin() {

		mApp.setBundle(getPackageName());

		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			mApp.setVersion(packInfo.versionName);

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		taskOnline = mUtil.onStopTask(taskOnline);
	}

	public Uri createTravel(TravelItem travel) {

		// Precondition: the transfer service must already be connected, because mSrvTransfer is
		// dereferenced without a check.
		return mSrvTransfer.createTravel(travel);
	}

	public void updateTravel(Uri uri, TravelItem travel, boolean isUpdated) {

		mSrvTransfer.updateTravel(uri, travel, isUpdated);
	}

	/**
	 * Receives TRANS_CODE_ONLINE messages whose obj is the raw JSON reply string; all other codes
	 * go to the base Handler.
	 */
	private class AppHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case Constants.TRANS_CODE_ONLINE: {
				parseOnline((String) msg.obj);
				break;
			}

			default:
				super.handleMessage(msg);
				break;
			}
		}

		/**
		 * A missing "code" counts as 400, so only an explicit 200 passes; for example
		 * {"code":500,"msg":"x"} logs "x", and {"code":200} with no "data" returns. Both early
		 * returns skip the task stop at the end, which runs only after a "data" reply or a JSON
		 * parse error.
		 */
		private void parseOnline(String json) {

			if (json == null) {
				return;
			}

			try {

				JSONObject obj = new JSONObject(json);

				int code = 400;
				String msg = "操作失败!";

				if (obj.has("code")) {
					code = obj.getInt("code");
				}

				if (code != 200) {

					if (obj.has("msg")) {
						msg = obj.getString("msg");
					}

					Log.e(TAG, msg);
					return;
				}

				if (!obj.has("data")) {
					return;
				}

				obj.getJSONObject("data");

			} catch (JSONException e) {
				Log.e("[ ERR ] : onCheckIn --> ", e.getLocalizedMessage());
			}

			mUtil.onStopTask(taskOnline);
		}
	}

	private class DamonServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The cast assumes the binder is the in-process DaemonBinder returned by
			// DaemonService.
			mSrvDaemon = ((DaemonService.DaemonBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			mSrvDaemon = null;
		}
	}

	private class TransferServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// A non-null service hands over its current user, and onCheckin then runs with that
			// user already cached.
			mSrvTransfer = ((TransferService.TransferBinder) service).getService();

			if (mSrvTransfer == null) {
				Log.d(TAG, "Cannot Find User Records!");
			} else {
				mUser = mSrvTransfer.getUserItem();
				onCheckin();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			mSrvTransfer = null;
		}
	}

	/**
	 * 初始化App
	 * 
	 * */
	public void initApp() {

		// If the package lookup fails, the bundle is set but the version and title keep their
		// previous values.
		mApp.setBundle(getPackageName());

		try {

			PackageManager packManager = getPackageManager();
			PackageInfo packInfo = packManager.getPackageInfo(getPackageName(), 0);
			ApplicationInfo appInfo = packManager.getApplicationInfo(
					getPackageName(), 0);

			mApp.setVersion(packInfo.versionName);
			mApp.setTitle((String) packManager.getApplicationLabel(appInfo));

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * 初始化Service
	 * 
	 * */
	public void initService() {

		// BIND_AUTO_CREATE starts each service if needed; bindService returns at once and the
		// service arrives later through the connection objects.
		mDaemon = new Intent(this, DaemonService.class);
		bindService(mDaemon, mSrvDaemonConn, Context.BIND_AUTO_CREATE);

		mTransfer = new Intent(this, TransferService.class);
		bindService(mTransfer, mSrvTransferConn, Context.BIND_AUTO_CREATE);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		// initApp runs first so that mApp is filled before a transfer connection can trigger
		// onCheckin.
		initApp();
		initService();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Application#onTerminate()
	 */
	@Override
	public void onTerminate() {

		super.onTerminate();

		// 注销Service
		unbindService(mSrvDaemonConn);
		unbindService(mSrvTransferConn);
	}
}
