/*
 * Drives the home map screen, and the screens it opens, through Robolectric against the server
 * that the TestSupport helpers call. Each test signs in or posts pictures at chosen coordinates.
 * It then feeds a GPS fix through the shadow LocationManager, builds MainActivity, clicks views,
 * and hands each started intent either to a new activity or back to its caller as a result.
 * Started intents wait in a queue on each activity's shadow: next pops the oldest one, while
 * openBox only peeks. A later next on MainActivity therefore still returns the toolbox intent.
 * Every giveFix call shares the static fixTime.
 */
package com.ralleno.xche;

import static com.ralleno.app.TestSupport.call;
import static com.ralleno.app.TestSupport.newMobile;
import static com.ralleno.app.TestSupport.signIn;
import static com.ralleno.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.ImagePoster;
import com.ralleno.xche.data.PictureItem;
import com.ralleno.xche.data.UserItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The home map, its toolbox and the route search, each run from MainActivity on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * Starting time for the simulated fixes. giveFix adds 60000 ms before each use, so each fix in
	 * a run is one minute later than the previous one.
	 */
	private static long fixTime = System.currentTimeMillis();

	@Test
	public void pinsFollowTheFixAndTheCameraAndOpenTheirPicture() throws Exception {
		// The user key is the auid under which both pictures are posted.
		String auid = signIn("secret1").getUserKey();
		// Two pictures at the same latitude, two degrees of longitude apart. The waits below
		// expect each place to show only its own pin.
		String here = publish(auid, 36.0, 95.0), there = publish(auid, 36.0, 97.0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AMap map = mapOf(main);

		giveFix(36.0, 95.0);
		// Set equality fails both when the pin at the fix is missing and when the far pin also
		// shows.
		waitFor(() -> pins(map).equals(Collections.singleton(here)), "the pin near the fix");
		// Moving the camera with no new fix must be enough to load the pins around the new centre
		// at zoom 16.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.0, 97.0), 16f));
		waitFor(() -> pins(map).equals(Collections.singleton(there)), "the pin near the camera");

		// Only one marker is on screen at this point, so index 0 is the pin of there. Its click
		// must start the pictures screen.
		map.getOnMarkerClickListener().onMarkerClick(map.getMapScreenMarkers().get(0));
		Intent open = next(main);
		assertEquals(PicturesActivity.class.getName(), open.getComponent().getClassName());
		PicturesActivity pictures = Robolectric.buildActivity(PicturesActivity.class, open).setup().get();
		AdapterView<?> grid = pictures.findViewById(R.id.gvPicutures);
		// The grid fills asynchronously with the pictures near the tapped pin, and only the
		// picture at 97.0 lies near it.
		waitFor(() -> grid.getCount() == 1, "the pictures near the pin");
		assertEquals(there, ((PictureItem) grid.getItemAtPosition(0)).getItemID());
	}

	@Test
	public void pinsHideAndShowOnceEachAndTheMapCentresOnTheFix() throws Exception {
		String pin = publish(signIn("secret1").getUserKey(), 36.0, 99.0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AMap map = mapOf(main);
		giveFix(36.0, 99.0);
		waitFor(() -> pins(map).equals(Collections.singleton(pin)), "the pin");
		// a failed fix (no place, 0,0) leaves the pins as they are
		Constructor<AMapLocation> failed = AMapLocation.class.getDeclaredConstructor(String.class, int.class, String.class);
		// getDeclaredConstructor also finds non-public constructors, and setAccessible lets
		// newInstance call this one whatever its modifier.
		failed.setAccessible(true);
		// The failed location is handed straight to the activity's callback instead of going
		// through the shadow LocationManager.
		main.onLocationChanged(failed.newInstance(LocationManager.GPS_PROVIDER, 12, "no fix"));
		// Joining the thread held in taskPicture, then idling the main looper, lets any load the
		// call started finish and post its results. The marker checks below then see a settled
		// map.
		Thread loader = ReflectionHelpers.getField(main, "taskPicture");
		loader.join();
		shadowOf(Looper.getMainLooper()).idle();

		// The first tap on this button must remove every marker. The second tap must bring back
		// exactly the one pin, not a duplicate.
		main.findViewById(R.id.btnVedio).performClick();
		assertTrue(map.getMapScreenMarkers().isEmpty());
		main.findViewById(R.id.btnVedio).performClick();
		assertEquals(1, map.getMapScreenMarkers().size());
		assertEquals(Collections.singleton(pin), pins(map));

		// Centring on the fix must put the camera at 36.0, 99.0 at zoom 16. The two doubles and
		// the float zoom print as 36.0, 99.0 and 16.0, so one string comparison checks all three.
		main.findViewById(R.id.btnPoint).performClick();
		LatLng centre = map.getCameraPosition().target;
		assertEquals("36.0,99.0,16.0", centre.latitude + "," + centre.longitude + "," + map.getCameraPosition().zoom);
	}

	@Test
	public void toolboxEntriesAndButtonsOpenTheirScreens() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BoxActivity box = openBox(main);
		AdapterView<?> travel = box.findViewById(R.id.fgvTravel);
		// The server's travel entries are fetched directly, so the grid is compared against their
		// count rather than a fixed number.
		JSONArray entries = call("http://api.example/index.php?m=app&c=box&a=index&type=1").getJSONArray("data");
		assertEquals(entries.length(), travel.getCount());

		List<String> opened = new ArrayList<String>();
		// Each row is clicked in order and the screen it started is set up. Any activity that
		// cannot start from its intent fails here.
		for (int i = 0; i < travel.getCount(); i++) {
			travel.performItemClick(null, i, i);
			opened.add(launch(next(box)));
		}
		assertEquals(Arrays.asList("VedioActivity", "TagActivity", "PointActivity", "PeccancyActivity",
				"PageActivity"), opened);
		// Row 4 opens PageActivity, whose bun bundle must carry the url of the fifth server entry.
		travel.performItemClick(null, 4, 4);
		assertEquals(entries.getJSONObject(4).getString("url"),
				next(box).getBundleExtra("bun").getString("url"));

		// The buttons are every sibling of btnTopic. Each child of that parent must start an
		// activity when clicked, or next returns null and launch fails.
		ViewGroup buttons = (ViewGroup) box.findViewById(R.id.btnTopic).getParent();
		opened.clear();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			buttons.getChildAt(i).performClick();
			opened.add(launch(next(box)));
		}
		assertEquals(Arrays.asList("CaptureActivity", "AlarmActivity", "RescueActivity", "InsuranceActivity",
				"TopicActivity"), opened);
	}

	@Test
	public void aPlaceKindFromTheToolboxShowsThePlacesFoundAroundTheFix() throws Exception {
		// Here the picture is published and the fix given before MainActivity is built.
		String pin = publish(signIn("secret1").getUserKey(), 36.0, 101.0);
		giveFix(36.0, 101.0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AMap map = mapOf(main);
		BoxActivity box = openBox(main);
		AdapterView<?> service = box.findViewById(R.id.fgvService);

		// The first service entry picks a place kind, so the toolbox finishes itself with
		// RESULT_OK instead of starting a screen.
		service.performItemClick(null, 0, 0);
		assertTrue(box.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(box).getResultCode());
		// next(main) pops the toolbox intent that openBox only peeked at. That intent and the
		// toolbox's result intent come back as MainActivity's activity result.
		shadowOf(main).receiveResult(next(main), Activity.RESULT_OK,
				shadowOf(box).getResultIntent());

		// the zoom onto the places moves the camera, which clears the map and reloads the pins
		Set<String> places = new HashSet<String>(Arrays.asList("加油站 1", "加油站 2", "加油站 3", "加油站 4", "加油站 5"));
		waitFor(() -> pins(map).equals(Collections.singleton(pin)) && titles(map).equals(places),
				"the places found and the pins around them");
		// The camera must end below zoom 16 after zooming onto the places.
		assertTrue(map.getCameraPosition().zoom < 16);
	}

	@Test
	public void routeSearchPicksBothEndsAndSwapsThem() {
		giveFix(36.0, 103.0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((View) main.findViewById(R.id.ivSearch).getParent()).performClick();
		Intent open = next(main);
		assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
		TextView from = search.findViewById(R.id.tvSearchFrom), to = search.findViewById(R.id.tvSearchTo);

		// pick expects row r to read keyword plus r + 1. Row 1 therefore reads with 2 and row 2
		// with 3, which gives the labels asserted below.
		pick(search, from, "火车站", 1);
		pick(search, to, "机场", 2);
		assertEquals("火车站 2 / 机场 3", from.getText() + " / " + to.getText());
		// The switch must exchange the two labels, not copy one onto the other.
		search.findViewById(R.id.ivSwitch).performClick();
		assertEquals("机场 3 / 火车站 2", from.getText() + " / " + to.getText());
	}

	@Test
	public void dashCameraRecordsIntoTodaysFolderAndStops() throws Exception {
		// A back-facing camera is registered with ShadowCamera at id 0 before VedioActivity is
		// built.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		giveFix(36.0, 105.0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BoxActivity box = openBox(main);
		((AdapterView<?>) box.findViewById(R.id.fgvTravel)).performItemClick(null, 0, 0);
		// Travel row 0 opens VedioActivity. The controller is kept so the lifecycle can be driven
		// to destroy at the end.
		ActivityController<VedioActivity> screen = Robolectric.buildActivity(VedioActivity.class, next(box)).setup();
		VedioActivity vedio = screen.get();
		SurfaceHolder holder = ((SurfaceView) vedio.findViewById(R.id.svVedio)).getHolder();
		// The surface callbacks are called by hand with a 1280 by 720 size. The camera is read
		// from the activity's field only after them.
		vedio.surfaceCreated(holder);
		vedio.surfaceChanged(holder, 0, 1280, 720);
		Camera.Parameters params = ((Camera) ReflectionHelpers.getField(vedio, "camera")).getParameters();
		// The preview must use the first size the camera lists as supported.
		assertEquals(params.getSupportedPreviewSizes().get(0), params.getPreviewSize());
		// The location label must already begin with its speed caption.
		assertTrue(((TextView) vedio.findViewById(R.id.tvLocation)).getText().toString().startsWith("当前车速"));
		// The map button must make the map view visible.
		vedio.findViewById(R.id.btnMap).performClick();
		assertEquals(View.VISIBLE, vedio.findViewById(R.id.map).getVisibility());

		// without a 720p profile the recorder cannot be set up: nothing records and the next tap tries again
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(vedio, "mediaRecorder"));
		vedio.findViewById(R.id.btnAction).performClick();
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
		// A 720p profile with 1280 by 720 frames is registered for camera 0. None of its other
		// settings are checked.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
				5, CamcorderProfile.QUALITY_720P, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 44100, 1));
		vedio.findViewById(R.id.btnAction).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		File out = new File(recorder.getOutputPath());
		// The date pattern puts slashes between year, month and day, so the folder nests as
		// xche/year/month/day under external storage.
		String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "xche/" + today), out.getParentFile());
		// The folder must exist on disk once recording has started.
		assertTrue(out.getParentFile().isDirectory());
		// The name must be 8 or 9 digits followed by .mp4. The name is also passed as the failure
		// message.
		assertTrue(out.getName(), out.getName().matches("\\d{8,9}\\.mp4"));

		// A tap while recording stops it, and the shadow recorder returns to its initial state.
		vedio.findViewById(R.id.btnAction).performClick();
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());

		// leaving while recording releases the recorder and ends the speed refresh
		vedio.findViewById(R.id.btnAction).performClick();
		// The controller drives pause, stop and destroy in the order the system would.
		screen.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// After destroy, no pending run of taskRefresh may remain on the activity's handler.
		assertFalse(((Handler) ReflectionHelpers.getField(vedio, "handler"))
				.hasCallbacks((Runnable) ReflectionHelpers.getField(vedio, "taskRefresh")));
	}

	@Test
	public void aNewPlaceSearchEmptiesTheListUntilItsPlacesArrive() {
		giveFix(36.0, 103.0);
		// PointActivity is built without an intent.
		PointActivity point = Robolectric.buildActivity(PointActivity.class).setup().get();
		EditText query = point.findViewById(R.id.etQuery);
		ListView list = point.findViewById(R.id.lvResult);
		query.setText("火车站");
		point.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> list.getCount() > 0, "the places found");
		query.setText("机场");
		point.findViewById(R.id.btnSearch).performClick();
		// The list must be empty right after the second search starts, before its results arrive,
		// so a place from the old keyword cannot be picked.
		assertEquals(0, list.getCount());
		waitFor(() -> list.getCount() > 0, "the new places");
		list.performItemClick(null, 0, 0);
		// Tapping row 0 must return the first place's label in the address extra of the result
		// intent.
		assertEquals("机场 1", shadowOf(point).getResultIntent().getStringExtra("address"));
	}

	@Test
	public void myPageAfterSigningInOrForARememberedUser() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With nobody signed in, the mine button must start sign-in for a result with request code
		// 10002.
		main.findViewById(R.id.btnMine).performClick();
		IntentForResult signin = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SigninActivity.class.getName(), signin.intent.getComponent().getClassName());
		assertEquals(10002, signin.requestCode);

		signIn("secret1");
		// The sign-in result is delivered with no data, and MainActivity must then go on to
		// MineActivity.
		shadowOf(main).receiveResult(signin.intent, Activity.RESULT_OK, null);
		assertEquals("MineActivity", launch(next(main)));

		// a new start holds nobody until the user kept in the database is read
		((TjxApp) RuntimeEnvironment.getApplication()).setUserItem(new UserItem());
		// Even with the empty user item set on the application, the mine button must open
		// MineActivity and not sign-in.
		main.findViewById(R.id.btnMine).performClick();
		assertEquals(MineActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void backingOutOrARefusedSignInChangesNothing() {
		giveFix(36.0, 107.0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnBox).performClick();
		// A cancelled toolbox result must leave no titled markers once the looper has run.
		shadowOf(main).receiveResult(next(main), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(titles(mapOf(main)).isEmpty());

		main.findViewById(R.id.btnMine).performClick();
		Intent open = next(main);
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, open).setup().get();
		((TextView) signin.findViewById(R.id.tvMobile)).setText(newMobile());
		((TextView) signin.findViewById(R.id.tvPassword)).setText("secret1");
		// A fresh number from newMobile with this password must be refused with the toast, and the
		// sign-in screen must stay open.
		signin.findViewById(R.id.btnSignin).performClick();
		waitFor(() -> "手机号码或密码错误".equals(ShadowToast.getTextOfLatestToast()), "the refusal");
		assertFalse(signin.isFinishing());
		// Cancelling the sign-in must start nothing, and next returns null once the queue is
		// empty.
		shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
		assertNull(next(main));

		((View) main.findViewById(R.id.ivSearch).getParent()).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next(main))
				.setup().get();
		search.findViewById(R.id.tvSearchFrom).performClick();
		// Cancelling the place pick must leave the from label empty.
		shadowOf(search).receiveResult(next(search), Activity.RESULT_CANCELED, null);
		assertEquals("", ((TextView) search.findViewById(R.id.tvSearchFrom)).getText().toString());
	}

	/** Picks a place for one end of the route through PointActivity: the keyword, then a row of its list. */
	private static void pick(SearchActivity search, TextView end, String keyword, int row) {
		end.performClick();
		Intent open = next(search);
		PointActivity point = Robolectric.buildActivity(PointActivity.class, open).setup().get();
		((EditText) point.findViewById(R.id.etQuery)).setText(keyword);
		point.findViewById(R.id.btnSearch).performClick();
		ListView list = point.findViewById(R.id.lvResult);
		waitFor(() -> list.getCount() > row, "the places found");
		// The row's view is built through the adapter to read its address label, and that same
		// view is then passed to the click.
		View cell = list.getAdapter().getView(row, null, list);
		// Rows read as keyword, a space, then row + 1. For example, row 1 of a search reads as the
		// keyword followed by 2.
		assertEquals(keyword + " " + (row + 1), ((TextView) cell.findViewById(R.id.tvAddress)).getText().toString());
		list.performItemClick(cell, row, row);
		// Picking a row must finish PointActivity at once.
		assertTrue(point.isFinishing());
		// The result code and intent that PointActivity set are handed back to the search screen
		// under the intent it started.
		shadowOf(search).receiveResult(open, shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());
	}

	/** Opens the toolbox from the home map and waits for both of its grids. */
	private static BoxActivity openBox(MainActivity main) {
		main.findViewById(R.id.btnBox).performClick();
		// Peeking leaves the toolbox intent in MainActivity's queue. Callers such as the
		// place-kind test pop it later with next.
		IntentForResult open = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(10008, open.requestCode);
		BoxActivity box = Robolectric.buildActivity(BoxActivity.class, open.intent).setup().get();
		AdapterView<?> travel = box.findViewById(R.id.fgvTravel), service = box.findViewById(R.id.fgvService);
		// Both grids fill asynchronously, so the box is returned only once each grid has an entry.
		waitFor(() -> travel.getCount() > 0 && service.getCount() > 0, "the toolbox entries");
		return box;
	}

	/** The next screen the activity started. */
	private static Intent next(Activity act) {
		// Pops the oldest started intent from the shadow's queue, or returns null when none is
		// left.
		return shadowOf(act).getNextStartedActivity();
	}

	/** Opens the screen the intent names, as the device would; its simple class name. */
	private static String launch(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start and resume, and any exception thrown there fails the test.
		Robolectric.buildActivity(cls, intent).setup();
		return cls.getSimpleName();
	}

	private static AMap mapOf(MainActivity main) {
		return ((MapView) main.findViewById(R.id.map)).getMap();
	}

	private static Set<String> pins(AMap map) {
		Set<String> ids = new HashSet<String>();
		for (Marker m : map.getMapScreenMarkers()) {
			// Only markers carrying a PictureItem count as pins, and their item ids fill the set.
			if (m.getObject() instanceof PictureItem) {
				ids.add(((PictureItem) m.getObject()).getItemID());
			}
		}
		return ids;
	}

	private static Set<String> titles(AMap map) {
		Set<String> titles = new HashSet<String>();
		for (Marker m : map.getMapScreenMarkers()) {
			// Markers without a title are left out, so the set holds only titled markers such as
			// the places found.
			if (m.getTitle() != null) {
				titles.add(m.getTitle());
			}
		}
		return titles;
	}

	/** The device's GPS reports this place. */
	private static void giveFix(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		// The shared time moves one minute forward before it is set on this fix.
		loc.setTime(fixTime += 60000);
		Context app = RuntimeEnvironment.getApplication();
		// simulateLocation hands the fix to the registered listeners. Idling the main looper then
		// runs whatever they posted before giveFix returns.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Publishes a picture at lat, lng as PublishActivity does: the image upload, then the post; its id. */
	private static String publish(String auid, double lat, double lng) throws Exception {
		final String[] reply = new String[1];
		// The callback stores the message object as the reply, and it reports the message handled
		// only when that object is non-null.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> (reply[0] = (String) msg.obj) != null);
		// run is called on the test thread, but the reply is recorded only through the main-looper
		// handler, hence the wait.
		new ImagePoster(String.format(Constants.URL_POST_PICTURE_IMAGE, "pin", auid), "pin",
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), handler, 1).run();
		waitFor(() -> reply[0] != null, "the upload");
		// The upload reply's data field is the stored image path.
		String path = new JSONObject(reply[0]).getString("data");
		// The post sends the path as a one-element JSON array, with the coordinates as strings,
		// and returns the new pid.
		return call(String.format(Constants.URL_POST_PHOTO, auid), "imgs", new JSONArray().put(path).toString(),
				"lat", String.valueOf(lat), "lng", String.valueOf(lng)).getString("pid");
	}
}
