/*
 * Checks the app's start-up and its services' teardown under Robolectric. The first test idles the
 * main looper so the work queued at application creation runs. It then reads the database file for
 * the user and travel tables and injects a GPS fix through the shadow LocationManager. Next it
 * builds MainActivity, checks the app's LatLng and prints the home view tree through describe. The
 * second test creates and destroys each service first, then shows that a later fix and a looper
 * run leave no location and no pending travel task.
 */
package com.ralleno.xche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.ralleno.app.TjxApp;
import com.ralleno.service.DaemonService;
import com.ralleno.service.TransferService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the app boots from its manifest, both services are bound, the database is made from
 * v4.sql, the device gives a location and MainActivity shows its map. It prints what the home
 * screen holds, so `mvn test -Dtest=AppStartTest` is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartsAndShowsTheHomeMap() {
		TjxApp app = (TjxApp) RuntimeEnvironment.getApplication();
		// Runs queued main-thread work, such as the service connections, before the services are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(app.getDaemonService());
		assertNotNull(app.getTransferService());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("xche.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('user','travel')", null);
		// A count of two means both tables exist.
		assertEquals(2, c.getCount());
		c.close();

		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(30.2741);
		loc.setLongitude(120.1551);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// Idles again so listeners receive the fix before MainActivity and the app's LatLng are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View map = main.findViewById(R.id.map);
		assertTrue(map instanceof MapView);
		// The app's latitude must equal the injected fix to within 1e-6.
		assertEquals(30.2741, app.getLatLng().latitude, 1e-6);

		StringBuilder sb = new StringBuilder("Home screen (" + main.getTitle() + "):\n");
		describe(main.getWindow().getDecorView(), sb, "  ");
		System.out.println(sb);
	}

	@Test
	public void bothServicesStopTheirWorkWhenDestroyed() {
		// Created and destroyed at once, so a fix sent afterwards must not reach the daemon.
		DaemonService daemon = Robolectric.buildService(DaemonService.class).create().destroy().get();
		TransferService transfer = Robolectric.buildService(TransferService.class).create().destroy().get();
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(30.2741);
		loc.setLongitude(120.1551);
		shadowOf((LocationManager) daemon.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(daemon.getLocation());
		// Reads private fields by reflection: after destroy, the handler must hold no pending
		// taskTravel callback.
		Handler handler = ReflectionHelpers.getField(transfer, "handler");
		assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(transfer, "taskTravel")));
	}

	private static void describe(View v, StringBuilder sb, String indent) {
		// Lists only views with the app's own ids. An id's top byte 0x7f is Android's package id
		// for app resources, so framework views are skipped but their children are still walked.
		if (v.getId() != View.NO_ID && v.getId() != -1 && (v.getId() >>> 24) == 0x7f) {
			sb.append(indent).append(v.getClass().getSimpleName()).append(' ')
					.append(v.getResources().getResourceEntryName(v.getId()));
			if (v instanceof TextView) {
				sb.append(" \"").append(((TextView) v).getText()).append('"');
			}
			sb.append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Keeps the same indent when recursing, so the printed list is flat.
				describe(g.getChildAt(i), sb, indent);
			}
		}
	}
}
