/*
 * Drives the trip screens through Robolectric from end to end. A trip is started from the home
 * screen, fed simulated GPS fixes and ended through the back-button dialog, and its TravelProvider
 * row is then read back to check what was recorded. The application and the trip start time t0 are
 * shared: startTrip sets t0 and fix stamps each fix from it, so a trip screen must be built before
 * any fix. Upload and sharing tests sign in through TestSupport and query the server API to see
 * what the background transfer sent. The last tests open the user's trip list and a trip's detail
 * from trips made on the server, and check that a trip's JSON reads back as written.
 */
package com.ralleno.xche;

import static com.ralleno.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.trace.TraceLocation;
import com.ralleno.app.TjxApp;
import com.ralleno.app.TestSupport;
import com.ralleno.data.TravelProvider;
import com.ralleno.xche.data.PictureItem;
import com.ralleno.xche.data.TravelItem;
import com.ralleno.xche.data.UserItem;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Trips: recording, upload, photos, sharing, the list of the user's trips and a trip's detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripJobsTest {

	/**
	 * Base of every server call; each call appends a controller and an action.
	 */
	private static final String API = "http://api.example/index.php?m=app&c=";
	/**
	 * Two points on the same longitude, 0.0009° of latitude apart (about 100 m). Their coordinates
	 * reappear in the expected points JSON and in the start and end labels.
	 */
	private static final LatLng A = new LatLng(30.2741, 120.1551), B = new LatLng(30.2750, 120.1551);

	private TjxApp app;
	/**
	 * Wall-clock time at which the current trip screen was built; fix adds each fix's seconds to
	 * it.
	 */
	private long t0;

	@Before
	public void setUp() {
		app = (TjxApp) RuntimeEnvironment.getApplication();
		// Drains work posted while the application started, so each test begins from a quiet main
		// looper.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A device fix, seconds after the trip started. */
	private void fix(LatLng at, float speed, long seconds) {
		// Wall time and elapsed-realtime are offset by the same seconds, so the trip sees
		// consistent spacing; for example, 61 gives t0 + 61000 ms and 61000000000 ns.
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(at.latitude);
		loc.setLongitude(at.longitude);
		loc.setSpeed(speed);
		loc.setAccuracy(5);
		loc.setTime(t0 + seconds * 1000);
		loc.setElapsedRealtimeNanos(seconds * 1000000000L);
		// The fix goes through the shadow LocationManager, and the looper is then idled so the
		// trip screen's listener and its database write run before the caller asserts.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle();
	}

	/** The home screen's travel button, as the user taps it. */
	private TravelActivity startTrip() {
		// The travel button starts TravelActivity for a result; the trip screen is built from that
		// started intent so that it receives the same extras.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onTravelClick(null);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		TravelActivity travel = Robolectric.buildActivity(TravelActivity.class, intent).setup().get();
		// t0 is taken only after setup, so no fix time falls before the trip's own start.
		t0 = System.currentTimeMillis();
		return travel;
	}

	private static void confirmEnd(TravelActivity travel) {
		// Back asks whether to end the trip. Clicking the positive button of the latest dialog
		// confirms it, and idling lets the end-of-trip write finish.
		travel.onBackClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Cursor trip() {
		// The columns come back in a fixed order that the tests read by position: 0 src, 1 dist, 2
		// end, 3 max_speed, 4 distance, 5 points, 6 pictures, 7 upload. Exactly one trip row must
		// exist.
		Cursor c = app.getContentResolver().query(TravelProvider.CONTENT_ALL_URI,
				new String[] { "src", "dist", "end", "max_speed", "distance", "points", "pictures", "upload" },
				null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return c;
	}

	/** TransferService's periodic task, every 30 s, until the finished trip has left the table. */
	private void waitForUpload() {
		// Each check advances the main looper 31 s, just past one 30 s period, and then counts the
		// table. The wait ends when the table is empty, which the upload tests take as the
		// finished trip having been sent.
		TestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
			Cursor c = app.getContentResolver().query(TravelProvider.CONTENT_ALL_URI, null, null, null, null);
			int n = c.getCount();
			c.close();
			return n == 0;
		}, "the upload");
	}

	@Test
	public void recordsATripAndFinishesItOnLeaving() {
		TravelActivity travel = startTrip();
		LatLng c = new LatLng(30.2750, 120.1562);
		// Fixes arrive at 1 s, 61 s and 151 s. The last speed, 4 m/s, shows as 14.4 km/h, and the
		// top speed, 10 m/s, is stored as 36.0.
		fix(A, 5f, 1);
		fix(B, 10f, 61);
		fix(c, 4f, 151);
		// The expected length is the sum of both legs, A to B and B to c.
		float metres = AMapUtils.calculateLineDistance(A, B) + AMapUtils.calculateLineDistance(B, c);

		assertEquals("14.4", text(travel, R.id.tvSpeed));
		// At 151 s since the start the display reads 2, which fits whole minutes rounded down.
		assertEquals("2", text(travel, R.id.tvRunTime));
		// The mean speed display is expected to equal the track length in kilometres, to one
		// decimal.
		assertEquals(String.format("%.1f", metres / 1000), text(travel, R.id.tvMeanSpeed));
		AMap map = ((MapView) travel.findViewById(R.id.map)).getMap();
		assertEquals(3, map.getPolylines().size());
		Cursor row = trip();
		// The start label is the first fix written to five decimals plus a fixed suffix, while the
		// points keep the coordinates as given.
		assertEquals("30.27410,120.15510附近", row.getString(0));
		assertEquals("36.0", row.getString(3));
		assertEquals(metres, row.getDouble(4), 0.01);
		assertEquals("[[30.2741,120.1551],[30.275,120.1551],[30.275,120.1562]]", row.getString(5));
		// The upload flag stays 0 while the trip records and becomes 1 once the trip has ended.
		assertEquals(0, row.getInt(7));

		confirmEnd(travel);
		assertTrue(travel.isFinishing());
		row = trip();
		// The end label comes from the last fix, c.
		assertEquals("30.27500,120.15620附近", row.getString(1));
		assertTrue(row.getLong(2) >= t0);
		assertEquals(1, row.getInt(7));
	}

	@Test
	public void aFailedFixIsNotPartOfTheTrack() throws Exception {
		TravelActivity travel = startTrip();
		fix(A, 5f, 1);
		// AMapLocation's constructor taking provider, error code and message is not public, so
		// reflection builds a fix carrying error code 12. The test expects that fix to be left out
		// of both the points and the distance.
		Constructor<AMapLocation> failed = AMapLocation.class.getDeclaredConstructor(String.class, int.class, String.class);
		failed.setAccessible(true);
		travel.onLocationChanged(failed.newInstance(LocationManager.GPS_PROVIDER, 12, "no fix"));
		fix(B, 10f, 61);
		Cursor row = trip();
		assertEquals("[[30.2741,120.1551],[30.275,120.1551]]", row.getString(5));
		assertEquals(AMapUtils.calculateLineDistance(A, B), row.getDouble(4), 0.01);
	}

	/** The system destroys the paused trip screen without finishing it, as on a rotation. */
	@Test
	public void aTripScreenDestroyedWhilePausedRecordsNoMore() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onTravelClick(null);
		// The controller is kept so that the lifecycle can be driven step by step, instead of
		// ending the trip through the dialog.
		ActivityController<TravelActivity> screen = Robolectric.buildActivity(TravelActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		t0 = System.currentTimeMillis();
		fix(A, 5f, 1);
		// The screen is paused, stopped and destroyed without finish ever being called.
		screen.pause().stop().destroy();
		String points = trip().getString(5);
		// Ten more seconds of looper time give any leftover timer or listener the chance to write;
		// the stored points must stay the same.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(points, trip().getString(5));
	}

	@Test
	public void uploadsAFinishedTripOnceTheUserIsSignedIn() throws Exception {
		TravelActivity travel = startTrip();
		fix(A, 5f, 1);
		fix(B, 10f, 61);
		confirmEnd(travel);
		// signed out, the server refuses the upload: the trip stays and is sent again later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		UserItem user = TestSupport.signIn("secret1");
		waitForUpload();
		JSONObject list = TestSupport.call(API + "travel&a=index&auid=" + user.getUserKey());
		assertEquals(1, list.getInt("count"));
		JSONObject t = list.getJSONArray("data").getJSONObject(0);
		assertEquals("30.27410,120.15510附近", t.getString("spoint"));
		assertEquals("30.27500,120.15510附近", t.getString("epoint"));
		// The server keeps the top speed as 36.0 (10 m/s) and the distance rounded to whole
		// metres.
		assertEquals(36.0, t.getDouble("xspeed"), 0.001);
		assertEquals(Math.round(AMapUtils.calculateLineDistance(A, B)), t.getInt("distance"));
	}

	@Test
	public void aTripFinishedWithoutAnEndPointIsStillSavedForUpload() {
		// The trip is created and updated directly through the application, and no end point is
		// ever set. The finishing update must still store the end time, the points and the upload
		// flag.
		TravelItem item = new TravelItem();
		item.setStartTime(System.currentTimeMillis());
		item.setStartPOI(A.latitude, A.longitude);
		Uri uri = app.createTravel(item);
		idle();
		item.setPoints(Arrays.asList(A, B));
		item.setEndTime(item.getStartTime() + 60000);
		// The third argument, true, marks the trip finished; the upload flag of 1 checked below
		// depends on it.
		app.updateTravel(uri, item, true);
		idle();
		Cursor row = trip();
		assertEquals(item.getStartTime() + 60000, row.getLong(2));
		assertEquals("[[30.2741,120.1551],[30.275,120.1551]]", row.getString(5));
		assertEquals(1, row.getInt(7));
	}

	/** The trip's camera button: a photo taken and published through PicturesActivity, handed back to the trip. */
	private static void takePhoto(TravelActivity travel) throws Exception {
		travel.onCameraClick(null);
		// The camera button opens PicturesActivity for a result. Its result is handed back at the
		// end, together with this same intent.
		Intent toPictures = shadowOf(travel).getNextStartedActivityForResult().intent;
		PicturesActivity pictures = Robolectric.buildActivity(PicturesActivity.class, toPictures).setup().get();
		shadowOf(pictures).clickMenuItem(R.id.action_capture);
		Intent camera = shadowOf(pictures).getNextStartedActivityForResult().intent;
		// The camera is simulated by writing a 16 by 16 JPEG to the output path the screen asked
		// for, before RESULT_OK is reported.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(pictures).receiveResult(camera, Activity.RESULT_OK, null);
		// PicturesActivity then opens PublishActivity. Publishing finishes asynchronously, so the
		// helper waits for the screen to finish before passing its result back.
		Intent toPublish = shadowOf(pictures).getNextStartedActivityForResult().intent;
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, toPublish).setup().get();
		shadowOf(publish).clickMenuItem(R.id.action_publish);
		TestSupport.waitFor(publish::isFinishing, "the published picture");
		shadowOf(pictures).receiveResult(toPublish, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		// Home ends PicturesActivity, and its result travels back to the trip screen.
		pictures.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		shadowOf(travel).receiveResult(toPictures, shadowOf(pictures).getResultCode(), shadowOf(pictures).getResultIntent());
	}

	@Test
	public void photosTakenOnATripArePinnedAndKept() throws Exception {
		TestSupport.signIn("secret1");
		TravelActivity travel = startTrip();
		fix(A, 5f, 1);
		// One photo is taken after the fix at A and one after the fix at B, so each should be
		// pinned where the trip stood.
		takePhoto(travel);
		fix(B, 10f, 61);
		takePhoto(travel);

		AMap map = ((MapView) travel.findViewById(R.id.map)).getMap();
		Map<String, LatLng> pinned = new LinkedHashMap<String, LatLng>();
		for (Marker m : map.getMapScreenMarkers()) {
			// Each marker carries its PictureItem, and the trip's photos are expected to have type
			// 1. The LinkedHashMap keeps marker order, so the positions compare as A and then B.
			PictureItem pic = (PictureItem) m.getObject();
			assertEquals(1, pic.getType());
			pinned.put(pic.getItemID(), m.getPosition());
		}
		assertEquals(Arrays.asList(A, B), new ArrayList<LatLng>(pinned.values()));
		// A further fix makes the trip save again. The pictures column should then hold both
		// photos, keyed by item ID, each with the position where it was taken.
		fix(A, 10f, 121);
		Iterator<String> id = pinned.keySet().iterator();
		assertEquals("{\"" + id.next() + "\":[30.2741,120.1551],\"" + id.next() + "\":[30.275,120.1551]}", trip().getString(6));
	}

	/** The text a tap on the first icon of the trip's share dialog hands to the chooser. */
	private static String shareText(TravelActivity travel) {
		travel.onShareClick(null);
		// The share dialog shows a grid of icons, and position 0 is the first of them.
		GridView icons = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gvShare);
		icons.performItemClick(null, 0, 0);
		Intent chooser = shadowOf(travel).getNextStartedActivity();
		// The chooser wraps the real send intent in EXTRA_INTENT, and the text is read from that
		// inner intent.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharesTheTripsLink() throws Exception {
		UserItem user = TestSupport.signIn("secret1");
		TravelActivity travel = startTrip();
		fix(A, 5f, 1);
		// The link ends with token=0 until the trip has a server ID, so the test polls until it
		// changes. It then expects the link to end with the uploaded trip's id.
		TestSupport.waitFor(() -> !shareText(travel).endsWith("token=0"), "the trip's token");
		String link = shareText(travel);
		confirmEnd(travel);
		waitForUpload();
		String id = TestSupport.call(API + "travel&a=index&auid=" + user.getUserKey()).getJSONArray("data")
				.getJSONObject(0).getString("id");
		assertTrue(link, link.endsWith("https://travel.example/index.php?m=travel&c=mytravel&a=map&token=" + id));
	}

	/** Trips made on the server as TransferService uploads them, then the user's list of them. */
	private FootmarkActivity myTrips(int trips) throws Exception {
		UserItem user = TestSupport.signIn("secret1");
		for (int i = 0; i < trips; i++) {
			// Each trip starts one day (86400000 ms) after the previous one and lasts 5400000 ms,
			// which is 1.5 h, over 11120 m with a top speed of 50.4. The start and end labels
			// carry the index.
			long start = 1500000000000L + i * 86400000L;
			TestSupport.call(API + "travel&a=update&auid=" + user.getUserKey(), "start_time", "" + start,
					"end", "" + (start + 5400000), "point_start", "from " + i, "point_end", "to " + i,
					"points", "[[30.1,120.1],[30.2,120.1]]", "pictures", "{\"7\":[30.15,120.1]}",
					"locations", "[{\"lat\":30.1,\"lng\":120.1,\"speed\":10},{\"lat\":30.2,\"lng\":120.1,\"speed\":14}]",
					"xspeed", "50.4", "distance", "11120");
		}
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.onFootmarkClick(null);
		return Robolectric.buildActivity(FootmarkActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
	}

	@Test
	public void myTripsListMoreAsItScrollsAndOpenATrip() throws Exception {
		FootmarkActivity footmark = myTrips(11);
		ListView list = (ListView) footmark.findViewById(R.id.lvRecords);
		// Eleven trips exist, but the first page holds only 10.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 10, "the first page");
		View cell = list.getAdapter().getView(0, null, list);
		// Row 0 shows trip 10, the latest start, so the list runs newest first. 11120 m shows as
		// 11.1 and 5400000 ms as 1.5, each followed by a unit.
		assertEquals("from 10", ((TextView) cell.findViewById(R.id.tvSrc)).getText().toString());
		assertEquals("to 10", ((TextView) cell.findViewById(R.id.tvTo)).getText().toString());
		assertEquals("11.1 公里", ((TextView) cell.findViewById(R.id.tvDistance)).getText().toString());
		assertEquals("1.5 小时", ((TextView) cell.findViewById(R.id.tvDuration)).getText().toString());

		// Reporting the scroll as idle asks for the next page, and the one remaining trip brings
		// the count to 11.
		footmark.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 11, "the next page");
		list.performItemClick(null, 10, 10);
		Intent trace = shadowOf(footmark).getNextStartedActivity();
		assertEquals(TraceActivity.class.getName(), trace.getComponent().getClassName());
		// The last row is the oldest trip. Its TravelItem travels in the bundle "bun" under
		// "travel".
		assertEquals("from 0", ((TravelItem) trace.getBundleExtra("bun").getSerializable("travel")).getPointStart());
	}

	@Test
	public void tripDetailDrawsTheTrackAndItsPictures() throws Exception {
		FootmarkActivity footmark = myTrips(1);
		ListView list = (ListView) footmark.findViewById(R.id.lvRecords);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, "my trips");
		list.performItemClick(null, 0, 0);
		TraceActivity trace = Robolectric.buildActivity(TraceActivity.class, shadowOf(footmark).getNextStartedActivity())
				.setup().get();
		// 11120 m gives 11.1 km. The mean speed is 11.12 km over 1.5 h, which is 7.41 and shows as
		// 7.4.
		assertEquals("11.1", text(trace, R.id.tvDistance));
		assertEquals("50.4", text(trace, R.id.tvMaxSpeed));
		assertEquals("7.4", text(trace, R.id.tvMeanSpeed));
		assertEquals("from 0", text(trace, R.id.tvPointStart));
		assertEquals("to 0", text(trace, R.id.tvPointEnd));

		AMap map = ((MapView) trace.findViewById(R.id.map)).getMap();
		// Two lines are expected on the map, and the second is drawn dotted.
		TestSupport.waitFor(() -> map.getPolylines().size() == 2, "the track and its correction");
		assertTrue(map.getPolylines().get(1).isDottedLine());
		// The single marker comes from the picture at latitude 30.15. Tapping it should open
		// PhotoActivity with picture 7.
		Marker pin = map.getMapScreenMarkers().get(0);
		assertEquals(30.15, pin.getPosition().latitude, 1e-9);
		map.getOnMarkerClickListener().onMarkerClick(pin);
		Intent photo = shadowOf(trace).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("7", ((PictureItem) photo.getBundleExtra("bun").getSerializable("picture")).getItemID());
	}

	@Test
	public void tripJsonReadsBackAsWritten() {
		TravelItem trip = new TravelItem();
		trip.setPoints(Arrays.asList(A, B));
		PictureItem pic = new PictureItem();
		pic.setItemID("7");
		pic.setLatitude(30.2745);
		pic.setLongitude(120.1551);
		// The second PictureItem has neither an ID nor a position. The expected picture JSON holds
		// only item 7, so that entry is left out.
		trip.setPictures(new ArrayList<>(Arrays.asList(pic, new PictureItem())));
		TraceLocation loc = new TraceLocation();
		loc.setLatitude(30.2741);
		loc.setLongitude(120.1551);
		loc.setSpeed(2.5f);
		loc.setBearing(90f);
		loc.setTime(1500000000000L);
		trip.putLocation(loc);
		// A bearing of 90f is written as 90, and the time is written in milliseconds.
		assertEquals("{\"7\":[30.2745,120.1551]}", trip.getPictureJSON());
		assertEquals("[{\"lat\":30.2741,\"lng\":120.1551,\"speed\":2.5,\"bearing\":90,\"time\":1500000000000}]",
				trip.getLocationsJSON());

		TravelItem back = new TravelItem();
		// A second item filled only from the JSON strings must write out exactly the same strings,
		// for the points, the pictures and the locations alike.
		back.setPoints(trip.getPointsJSON());
		back.setPictures(trip.getPictureJSON());
		back.setLocations(trip.getLocationsJSON());
		assertEquals(trip.getPointsJSON(), back.getPointsJSON());
		assertEquals(trip.getPictureJSON(), back.getPictureJSON());
		assertEquals(trip.getLocationsJSON(), back.getLocationsJSON());
	}

}
