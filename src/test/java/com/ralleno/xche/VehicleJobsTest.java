/*
 * Drives the vehicle and plate screens through Robolectric while the signed-in user's plates and
 * vehicles are made and read through the server API. Every test starts signed in and uses that
 * user's key, auid, on each API call. A child screen is built from the intent its parent started,
 * and its result is handed back to the parent by hand. Static helpers answer the dialogs the
 * screens open (lists of choices, text entry, date pickers and the photo source choice) and
 * imitate the camera by writing a JPEG to the path the screen asked for.
 */
package com.ralleno.xche;

import static com.ralleno.app.TestSupport.call;
import static com.ralleno.app.TestSupport.signIn;
import static com.ralleno.app.TestSupport.text;
import static com.ralleno.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralleno.xche.data.PlateItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Vehicles and plates: Mine → vehicle list → plate → vehicle, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleJobsTest {
	/**
	 * Base of every server call; each call appends a controller and an action.
	 */
	static final String API = "http://app.example/index.php?m=app&c=";

	private String auid;

	@Before
	public void setUp() throws Exception {
		// The user key taken here is the auid on every API call in the test.
		auid = signIn("secret8").getUserKey();
	}

	@Test
	public void myVehiclesListedFromMine() throws Exception {
		// Adding a plate returns the new plate's id in data, and a vehicle is then made for that
		// plate with a register date.
		String plate = call(API + "plate&a=add&auid=" + auid, "province", "3", "letter", "2", "code", "k7701")
				.getString("data");
		call(API + "vehicle&a=edit&auid=" + auid, "plate_id", plate, "register_date", "2016/4/2");
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		// The click listener sits on the row that holds the vehicle count, so the row is clicked,
		// not the text view.
		row(mine, R.id.tvVehicleCount).performClick();
		VehiclesActivity list = next(mine, VehiclesActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lvVehicle);
		waitFor(() -> lv.getAdapter().getCount() == 1, "the vehicle list");
		// A list cell joins province, letter, a separator view and the number, with the code k7701
		// shown in upper case. The vehicle screen shows the same plate without the separator.
		assertEquals("沪B·K7701", plateText(lv.getAdapter().getView(0, null, lv)));

		lv.performItemClick(null, 0, 0);
		VehicleActivity vehicle = next(list, VehicleActivity.class);
		assertEquals("沪BK7701", text(vehicle, R.id.tvPlate));
		assertEquals("2016/4/2", text(vehicle, R.id.tvRegisiterDate));

		// The add menu item on the list is expected to start PlateActivity.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		assertEquals(PlateActivity.class.getName(), started(list).getComponent().getClassName());
	}

	@Test
	public void newPlateBecomesAVehicleInTheList() throws Exception {
		VehiclesActivity list = Robolectric.buildActivity(VehiclesActivity.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		PlateActivity plate = next(list, PlateActivity.class);
		assertEquals("创建车牌信息", text(plate, R.id.btnPlate));
		// Province 4 and letter 2 are chosen, and the typed a9k33 reads back in upper case as part
		// of the joined plate.
		choose(row(plate, R.id.tvProvince), 4);
		choose(row(plate, R.id.tvLetter), 2);
		type(row(plate, R.id.tvNumber), "a9k33");
		assertEquals("冀CA9K33", text(plate, R.id.tvPlateProvince) + text(plate, R.id.tvPlateLetter)
				+ text(plate, R.id.tvPlateNumber));
		// Creating the plate opens VehicleActivity for the new plate.
		plate.findViewById(R.id.btnPlate).performClick();
		VehicleActivity vehicle = next(plate, VehicleActivity.class);
		assertEquals("冀CA9K33", text(vehicle, R.id.tvPlate));
		// Results travel back one step at a time: from the vehicle to the plate screen, then from
		// the plate screen to the list, which then shows one vehicle.
		save(vehicle, plate);
		back(plate, list);
		ListView lv = (ListView) list.findViewById(R.id.lvVehicle);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("冀C·A9K33", plateText(lv.getAdapter().getView(0, null, lv)));
		assertEquals("冀CA9K33", vehicles().getJSONObject(0).getJSONObject("plate").getString("plate"));
	}

	@Test
	public void plateChangedFromTheVehicle() throws Exception {
		VehicleActivity vehicle = openVehicle("1", "1", "ab123");
		row(vehicle, R.id.tvPlate).performClick();
		PlateActivity plate = next(vehicle, PlateActivity.class);
		// The plate's existing code shows in upper case in the number field.
		assertEquals("AB123", text(plate, R.id.tvNumber));
		type(row(plate, R.id.tvNumber), "ab124");
		choose(row(plate, R.id.tvLetter), 2);
		plate.findViewById(R.id.btnPlate).performClick();
		// The change is saved asynchronously, so the test waits for the plate screen to finish.
		waitFor(plate::isFinishing, "the plate changed");
		back(plate, vehicle);
		assertEquals("京CAB124", text(vehicle, R.id.tvPlate));
		JSONObject saved = vehicles().getJSONObject(0).getJSONObject("plate");
		assertEquals("京CAB124", saved.getString("plate"));
		// There is still one vehicle, so the plate was changed in place rather than added as a new
		// vehicle.
		assertEquals(1, vehicles().length());
	}

	@Test
	public void vehicleDatesAndPhotoSaved() throws Exception {
		VehicleActivity vehicle = openVehicle("2", "4", "55t66");
		// Months count from 0: month 0 shows as 1 and month 11 as 12.
		pickDate(row(vehicle, R.id.tvRegisiterDate), 2015, 0, 9);
		pickDate(row(vehicle, R.id.tvIssueDate), 2020, 11, 31);
		assertEquals("2015/1/9", text(vehicle, R.id.tvRegisiterDate));
		assertEquals("2020/12/31", text(vehicle, R.id.tvIssueDate));

		row(vehicle, R.id.tvImageUpload).performClick();
		// Item 0 of the source dialog is expected to start ACTION_IMAGE_CAPTURE.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = started(vehicle);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(out.getPath()), 48, 32);
		shadowOf(vehicle).receiveResult(camera, Activity.RESULT_OK, null);
		// The 48-wide photo is shown 12 wide, a quarter of its width.
		assertEquals(12, shownWidth(vehicle, R.id.ivVehicleImage));
		Intent[] page = new Intent[1];
		// Tapping the image starts PageActivity only once the upload is done, so the tap is
		// retried on each check. The one-element array carries the intent out of the lambda.
		waitFor(() -> {
			vehicle.findViewById(R.id.ivVehicleImage).performClick();
			return (page[0] = started(vehicle)) != null;
		}, "the photo uploaded");
		assertEquals(PageActivity.class.getName(), page[0].getComponent().getClassName());
		String url = page[0].getBundleExtra("bun").getString("url");

		row(vehicle, R.id.tvDetail).performClick();
		VehicleDetailActivity detail = next(vehicle, VehicleDetailActivity.class);
		assertNotNull(detail.findViewById(R.id.tvVehicleType));

		save(vehicle, null);
		JSONObject saved = vehicles().getJSONObject(0);
		assertEquals("2015/1/9", saved.getString("register_date"));
		assertEquals("2020/12/31", saved.getString("issue_date"));
		// The saved picture path has its first character dropped and the host put in front, which
		// must give the URL the page was opened with.
		assertEquals(url, "http://app.example" + saved.getString("picture").substring(1));
	}

	@Test
	public void photoKeptThroughRecreationAndPickWithoutPathIgnored() throws Exception {
		Bundle bun = new Bundle();
		bun.putSerializable("plate", new PlateItem());
		// A photo taken while the screen is recreated must still reach the new instance and show
		// at 12 wide. A later gallery pick whose media row has no path must leave that photo in
		// place.
		VehicleActivity vehicle = photoAfterRecreation(
				Robolectric.buildActivity(VehicleActivity.class, new Intent().putExtra("bun", bun)).setup(), 48, 32);
		assertEquals(12, shownWidth(vehicle, R.id.ivVehicleImage));
		pickWithoutPath(vehicle);
		assertEquals(12, shownWidth(vehicle, R.id.ivVehicleImage));
	}

	@Test
	public void peccancyOpensFromMine() {
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.onPeccancyClick(null);
		assertNotNull(next(mine, PeccancyActivity.class).findViewById(R.id.lvPeccancy));
	}

	@Test
	public void refusedSavesKeepTheScreen() throws Exception {
		PlateActivity plate = Robolectric.buildActivity(PlateActivity.class).setup().get();
		choose(row(plate, R.id.tvProvince), 0);
		choose(row(plate, R.id.tvLetter), 0);
		// "a1" has two characters, below the minimum of five, so the plate screen logs a refusal
		// under its tag and does not save.
		type(row(plate, R.id.tvNumber), "a1");
		plate.findViewById(R.id.btnPlate).performClick();
		waitFor(() -> ShadowLog.getLogsForTag(PlateActivity.TAG).size() > 0, "the plate refused");
		assertEquals("车牌号码应为5到6位字母或数字", ShadowLog.getLogsForTag(PlateActivity.TAG).get(0).msg);

		PlateItem unknown = new PlateItem();
		// The server has no plate with ID "0", so saving the vehicle brings a refusal toast, and
		// the screen stays open.
		unknown.setItemID("0");
		Bundle bun = new Bundle();
		bun.putSerializable("plate", unknown);
		VehicleActivity vehicle = Robolectric.buildActivity(VehicleActivity.class,
				new Intent().putExtra("bun", bun)).setup().get();
		vehicle.findViewById(R.id.btnVehicle).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, "the refusal");
		assertEquals("车牌不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(vehicle.isFinishing());
		assertFalse(plate.isFinishing());
		// A null result shows that the refused plate screen started nothing.
		assertNull(started(plate));
	}

	/** A vehicle made on the server from a new plate, opened from the list as the user would. */
	private VehicleActivity openVehicle(String province, String letter, String code) throws Exception {
		String plate = call(API + "plate&a=add&auid=" + auid, "province", province, "letter", letter, "code", code)
				.getString("data");
		call(API + "vehicle&a=edit&auid=" + auid, "plate_id", plate);
		VehiclesActivity list = Robolectric.buildActivity(VehiclesActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lvVehicle);
		// The list loads from the server asynchronously, so the test waits until it holds the one
		// new vehicle.
		waitFor(() -> lv.getAdapter().getCount() == 1, "the vehicle list");
		lv.performItemClick(null, 0, 0);
		return next(list, VehicleActivity.class);
	}

	private org.json.JSONArray vehicles() throws Exception {
		return call(API + "vehicle&a=index&auid=" + auid).getJSONArray("data");
	}

	/** Saves the vehicle and hands its result to the screen that opened it. */
	private static void save(VehicleActivity vehicle, Activity parent) {
		vehicle.findViewById(R.id.btnVehicle).performClick();
		// A save must finish the screen with RESULT_OK. When parent is null, the result is not
		// handed on.
		waitFor(vehicle::isFinishing, "the vehicle saved");
		assertEquals(Activity.RESULT_OK, shadowOf(vehicle).getResultCode());
		if (parent != null) {
			back(vehicle, parent);
		}
	}

	/** The next screen the activity started. */
	static Intent started(Activity act) {
		// Robolectric removes the intent it returns from the queue and returns null once nothing
		// is left, so each started screen is seen only once.
		return shadowOf(act).getNextStartedActivity();
	}


	/** The screen the last one started (waiting for it), built from the intent it was started with. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent[] intent = new Intent[1];
		// The lambda cannot assign a local variable, so a one-element array carries the intent
		// out. The class is checked before the screen is built.
		waitFor(() -> (intent[0] = started(from)) != null, cls.getSimpleName());
		assertEquals(cls.getName(), intent[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent[0]).setup().get();
	}

	/** Hands a finished screen's result to the screen that started it. */
	static void back(Activity child, Activity parent) {
		// The child's getIntent is the intent the parent started it with, so the result is matched
		// to that request.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** The tappable row holding a view, as the layout binds it. */
	static View row(Activity act, int id) {
		return (View) act.findViewById(id).getParent();
	}

	private static String plateText(View cell) {
		// The separator view sits between letter and number, so the joined text matches the list
		// cell as shown.
		return ((TextView) cell.findViewById(R.id.tvPlateProvince)).getText().toString()
				+ ((TextView) cell.findViewById(R.id.tvPlateLetter)).getText()
				+ ((TextView) cell.findViewById(R.id.tvSplit)).getText()
				+ ((TextView) cell.findViewById(R.id.tvPlateNumber)).getText();
	}

	/** Opens a list of choices once its items have arrived, and picks one. */
	static void choose(View row, int which) {
		AlertDialog[] dlg = new AlertDialog[1];
		// The choices load asynchronously, so the row is clicked again on each check until the
		// latest dialog lists more than which items.
		waitFor(() -> {
			row.performClick();
			dlg[0] = ShadowAlertDialog.getLatestAlertDialog();
			return dlg[0].getListView().getCount() > which;
		}, "the choices");
		shadowOf(dlg[0]).clickOnItem(which);
	}

	/** Types into the text dialog a row opens and confirms it. */
	static void type(View row, String value) {
		row.performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText(value);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs any work the positive button posted before the caller reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the date picker a row opens and confirms it (month from 0, as the picker counts). */
	static void pickDate(View row, int year, int month, int day) {
		row.performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateDate(year, month, day);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void writeJpeg(File file, int w, int h) throws Exception {
		// Parent directories are created first, since the output path the screen chose may not
		// exist yet.
		file.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff2266aa);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Takes a camera photo of w x h while the screen is made again, as when the camera app runs long. */
	static <T extends Activity> T photoAfterRecreation(ActivityController<T> screen, int w, int h) throws Exception {
		row(screen.get(), R.id.tvImageUpload).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = started(screen.get());
		writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), w, h);
		// The file is written before the screen is recreated, and the result goes to the new
		// instance. The output path therefore has to survive recreation for the photo to show.
		T act = screen.recreate().get();
		shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
		return act;
	}

	/** Picks from the gallery an image whose media row has no file path. */
	static void pickWithoutPath(Activity act) {
		ContentValues row = new ContentValues();
		// The media row is inserted with a null DATA column. Item 1 of the source dialog is the
		// gallery pick, whose result carries this row's URI.
		row.putNull(MediaStore.Images.Media.DATA);
		Uri picked = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		row(act, R.id.tvImageUpload).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(act).receiveResult(started(act), Activity.RESULT_OK, new Intent().setData(picked));
	}

	static int shownWidth(Activity act, int id) {
		// Width of the bitmap actually drawn, which shows how far the screen scaled the photo
		// down.
		return ((BitmapDrawable) ((ImageView) act.findViewById(id)).getDrawable()).getBitmap().getWidth();
	}

}
