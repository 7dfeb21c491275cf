package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AMap SDK class AMapLocationClient, written here because the real SDK cannot run
 * off a device. While started it passes the fixes of Android's GPS provider, at the option's
 * interval and on the main thread, to its listener.
 */
public class AMapLocationClient {
	/** errorCode of a fix when the provider cannot be used (no permission or no GPS). */
	static final int ERROR_PROVIDER = 1;

	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private AMapLocationListener listener;
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location fix) {
			if (listener != null) {
				listener.onLocationChanged(new AMapLocation(fix));
			}
		}
	};

	public AMapLocationClient(Context context) {
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
		if (started) {
			stopLocation();
			startLocation();
		}
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public boolean isStarted() {
		return started;
	}

	public void startLocation() {
		if (started) {
			return;
		}
		try {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0, updates,
					Looper.getMainLooper());
			started = true;
		} catch (SecurityException | IllegalArgumentException e) {
			final AMapLocation failed = new AMapLocation(LocationManager.GPS_PROVIDER, ERROR_PROVIDER,
					String.valueOf(e.getMessage()));
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onLocationChanged(failed);
					}
				}
			});
		}
	}

	public void stopLocation() {
		manager.removeUpdates(updates);
		started = false;
	}

	/** Stops the updates and lets go of the listener; the client is not used again. */
	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
