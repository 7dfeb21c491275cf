/*
 * Walks the driving licence screens reached from MineActivity, checking each value both on screen
 * and in the server record that licence reads back. Each test first signs in and keeps the user
 * key in auid for those direct reads. Screen steps use the static helpers shared with
 * VehicleJobsTest: opening a row, building the started activity, typing, choosing, picking a date,
 * and returning to the parent screen. Saves and uploads finish asynchronously, so the server is
 * polled until a field appears before it is compared.
 */
package com.ralleno.xche;

import static com.ralleno.app.TestSupport.call;
import static com.ralleno.app.TestSupport.signIn;
import static com.ralleno.app.TestSupport.text;
import static com.ralleno.app.TestSupport.waitFor;
import static com.ralleno.xche.VehicleJobsTest.back;
import static com.ralleno.xche.VehicleJobsTest.choose;
import static com.ralleno.xche.VehicleJobsTest.next;
import static com.ralleno.xche.VehicleJobsTest.photoAfterRecreation;
import static com.ralleno.xche.VehicleJobsTest.pickDate;
import static com.ralleno.xche.VehicleJobsTest.pickWithoutPath;
import static com.ralleno.xche.VehicleJobsTest.row;
import static com.ralleno.xche.VehicleJobsTest.shownWidth;
import static com.ralleno.xche.VehicleJobsTest.started;
import static com.ralleno.xche.VehicleJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The driving licence: Mine → licence → number, class, expiry, photo and details, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenseJobsTest {
	private String auid;

	@Before
	public void setUp() throws Exception {
		// The user key from this sign-in is the auid used by every direct server read.
		auid = signIn("secret8").getUserKey();
	}

	@Test
	public void licenceSetFromMineAndShownBack() throws Exception {
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		row(mine, R.id.tvLicenseExpire).performClick();
		LicenseActivity license = next(mine, LicenseActivity.class);

		row(license, R.id.tvIdentity).performClick();
		IdentityActivity identity = next(license, IdentityActivity.class);
		((EditText) identity.findViewById(R.id.etIdentity)).setText("330106199001011234");
		shadowOf(identity).clickMenuItem(R.id.action_accept);
		// The identity screen finishes only once the number has been saved.
		waitFor(identity::isFinishing, "the number saved");
		back(identity, license);
		assertEquals("330106199001011234", text(license, R.id.tvIdentity));

		row(license, R.id.tvClass).performClick();
		ClassesActivity classes = next(license, ClassesActivity.class);
		ListView lv = (ListView) classes.findViewById(R.id.lvClasses);
		// The class list loads asynchronously and must hold seven entries.
		waitFor(() -> lv.getAdapter().getCount() == 7, "the classes");
		// Row 4 is built through the adapter so its title and alias can be read together.
		View cell = lv.getAdapter().getView(4, null, lv);
		assertEquals("C1 小型汽车", ((TextView) cell.findViewById(R.id.tvTitle)).getText() + " "
				+ ((TextView) cell.findViewById(R.id.tvAlias)).getText());
		lv.performItemClick(cell, 4, 4);
		back(classes, license);
		// Only the chosen class's title goes back to the licence row.
		assertEquals("C1", text(license, R.id.tvClass));

		// The month passed is zero-based and shown plus one, so 2031, 5, 1 reads 2031/6/1.
		pickDate(row(license, R.id.tvValidFor), 2031, 5, 1);
		assertEquals("2031/6/1", text(license, R.id.tvValidFor));

		Bitmap photo = Bitmap.createBitmap(40, 32, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff118844);
		// A solid 40 by 32 image is put into the media store so that the gallery result can point
		// at a real URI.
		Uri picked = Uri.parse(MediaStore.Images.Media.insertImage(license.getContentResolver(), photo, "l", null));
		row(license, R.id.tvImageUpload).performClick();
		// Item 1 of the source dialog must start an ACTION_PICK gallery intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = started(license);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(license).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// The 40-pixel-wide pick must be shown 10 pixels wide.
		assertEquals(10, shownWidth(license, R.id.ivLicenseImage));
		// The picture field becomes non-empty on the server once the upload is done, and the other
		// fields are read after that.
		waitFor(() -> licence().optString("picture").length() > 0, "the photo uploaded");
		JSONObject saved = licence();
		assertEquals("330106199001011234|C1|2031/6/1", saved.getString("identity") + "|"
				+ saved.getString("classes_title") + "|" + saved.getString("valid_for"));

		// The home action returns to the mine page, which must then show the new expiry.
		license.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		back(license, mine);
		assertEquals("2031/6/1", text(mine, R.id.tvLicenseExpire));

		// A fresh licence screen must load everything back from the server, including the photo at
		// width 10.
		LicenseActivity again = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		waitFor(() -> text(again, R.id.tvClass).equals("C1"), "the licence");
		assertEquals("330106199001011234", text(again, R.id.tvIdentity));
		assertEquals("2031/6/1", text(again, R.id.tvValidFor));
		ImageView iv = (ImageView) again.findViewById(R.id.ivLicenseImage);
		waitFor(() -> iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 10, "the photo shown");
	}

	@Test
	public void photoKeptThroughRecreationAndPickWithoutPathIgnored() throws Exception {
		// photoAfterRecreation gets a new licence controller and a 40 by 32 image. The photo must
		// still show at width 10 after the activity is recreated.
		LicenseActivity license = photoAfterRecreation(Robolectric.buildActivity(LicenseActivity.class).setup(), 40, 32);
		assertEquals(10, shownWidth(license, R.id.ivLicenseImage));
		waitFor(() -> licence().optString("picture").length() > 0, "the photo uploaded");
		// A gallery answer with no usable path must leave the shown photo as it was.
		pickWithoutPath(license);
		assertEquals(10, shownWidth(license, R.id.ivLicenseImage));
	}

	@Test
	public void licenceDetailsSavedOneByOne() throws Exception {
		LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		// Waits for the taskLoader thread to end, so the details screen opens only after the
		// licence has loaded.
		waitFor(() -> !license.taskLoader.isAlive(), "the licence");
		row(license, R.id.tvDetail).performClick();
		LicenseDetailActivity detail = next(license, LicenseDetailActivity.class);
		// The name ends with a space, and both the label and the saved username must come back
		// without it.
		type(row(detail, R.id.tvName), "李雷 ");
		// Choice 1 is shown by its label but saved as the string 1.
		choose(row(detail, R.id.tvSex), 1);
		type(row(detail, R.id.tvNationality), "中国");
		// The address row shows a fixed filled-in label rather than the address, while the server
		// keeps the full text.
		type(row(detail, R.id.tvAddress), "杭州市文三路1号");
		// Each month is zero-based and shown plus one: 6 becomes 7, 2 becomes 3, and 10 becomes
		// 11.
		pickDate(row(detail, R.id.tvBirthday), 1990, 6, 15);
		pickDate(row(detail, R.id.tvIssueDate), 2010, 2, 3);
		pickDate(row(detail, R.id.tvValidFrom), 2016, 10, 30);
		type(row(detail, R.id.tvArchives), "330100556677");
		type(row(detail, R.id.tvBarcode), "4400112233");
		assertEquals("李雷|男|中国|已填写|1990/7/15|2010/3/3|2016/11/30|330100556677|4400112233",
				labels(detail, R.id.tvName, R.id.tvSex, R.id.tvNationality, R.id.tvAddress, R.id.tvBirthday,
						R.id.tvIssueDate, R.id.tvValidFrom, R.id.tvArchives, R.id.tvBarcode));
		// The barcode is the last field entered, so its arrival on the server is what the wait
		// watches for.
		waitFor(() -> licence().optString("barcode").length() > 0, "the details saved");
		JSONObject saved = licence();
		assertEquals("李雷|1|中国|杭州市文三路1号|1990/7/15|2010/3/3|2016/11/30|330100556677|4400112233",
				String.join("|", saved.getString("username"), saved.getString("sex"), saved.getString("nationality"),
						saved.getString("address"), saved.getString("birthday"), saved.getString("issue_date"),
						saved.getString("valid_from"), saved.getString("archives"), saved.getString("barcode")));

		// Leaving the details screen and reopening it must restore the labels from what was saved.
		detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		back(detail, license);
		row(license, R.id.tvDetail).performClick();
		LicenseDetailActivity reopened = next(license, LicenseDetailActivity.class);
		assertEquals("李雷|男|杭州市文三路1号", labels(reopened, R.id.tvName, R.id.tvSex, R.id.tvAddress));
	}

	@Test
	public void blankAndMissingFieldsKeepTheirLabels() throws Exception {
		// Only valid_for is set on the server, which leaves identity, class and picture empty.
		call("http://license-app.example/index.php?m=app&c=license&a=update&auid=" + auid, "valid_for", "2030/1/1");
		LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		waitFor(() -> text(license, R.id.tvValidFor).equals("2030/1/1"), "the licence");
		// Empty fields must keep their not-filled label rather than show blank text.
		assertEquals("未填写|未填写", labels(license, R.id.tvIdentity, R.id.tvClass));
		// With no photo saved, tapping the image must start nothing.
		license.findViewById(R.id.ivLicenseImage).performClick();
		assertNull(started(license));
	}

	private JSONObject licence() {
		// The checked exceptions are wrapped so that licence can be called inside waitFor lambdas.
		try {
			return call("http://license-app.example/index.php?m=app&c=license&a=index&auid=" + auid)
					.getJSONObject("data");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String labels(Activity act, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			// A separator goes before each text once sb holds something. An empty first text
			// leaves sb empty, so the next text gets no separator before it.
			sb.append(sb.length() > 0 ? "|" : "").append(text(act, id));
		}
		return sb.toString();
	}
}
