package com.ralleno.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;

import com.ralleno.data.TravelProvider;
import com.ralleno.data.UserProvider;
import com.ralleno.service.DaemonService;
import com.ralleno.service.TransferService;

import org.robolectric.Robolectric;

/**
 * The device's part that Robolectric leaves out: it creates the providers the manifest declares,
 * the device's media store and the services TjxApp binds, and hands each service's own binder to
 * TjxApp's connections.
 * It starts the stand-in server first when it is not already running.
 */
public class TestTjxApp extends TjxApp {

	@Override
	public void onCreate() {
		StubServer.ensureRunning();
		Robolectric.setupContentProvider(UserProvider.class, "com.ralleno.xche.provider.user");
		Robolectric.setupContentProvider(TravelProvider.class, "com.ralleno.xche.provider.travel");
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		bind(Robolectric.setupService(DaemonService.class));
		bind(Robolectric.setupService(TransferService.class));
		super.onCreate();
	}

	private void bind(Service service) {
		Intent intent = new Intent(this, service.getClass());
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(this, service.getClass()), service.onBind(intent));
	}
}
