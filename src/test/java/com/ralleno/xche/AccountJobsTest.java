/*
 * Runs the account screens end to end under Robolectric against the local server. Each test first
 * shapes server state with direct HTTP calls (call, upload, signIn), then builds the screens and
 * clicks through them. It then checks what they show, what they start, the user row that
 * UserProvider keeps and what the server replies. Robolectric starts no screen by itself, so tests
 * take each started intent with started or getNextStartedActivityForResult, build the screen from
 * it and hand results back with receiveResult. waitFor idles the main looper until the app's
 * background replies land, and each test uses a fresh mobile so runs never meet on the shared
 * server.
 */
package com.ralleno.xche;

import static com.ralleno.app.TestSupport.call;
import static com.ralleno.app.TestSupport.newMobile;
import static com.ralleno.app.TestSupport.outboxCode;
import static com.ralleno.app.TestSupport.signIn;
import static com.ralleno.app.TestSupport.text;
import static com.ralleno.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleno.app.TjxApp;
import com.ralleno.app.Util;
import com.ralleno.data.UserProvider;
import com.ralleno.plugin.view.ShareDialog;
import com.ralleno.xche.data.UserItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

/** Account, my page and settings: one test a job, each from its start on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Base of the API URLs: appending "user&a=index" selects controller user and action index.
	 */
	static final String API = "http://api.example/index.php?m=app&c=";

	/**
	 * Throws ClassCastException if the running application is not a TjxApp.
	 */
	static TjxApp app() {
		return (TjxApp) RuntimeEnvironment.getApplication();
	}

	static void type(Activity act, int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	/** The next screen started for this class, past others started before it. */
	static Intent started(Class<?> screen) {
		// Consumes the started-intent queue: screens before the match, and intents with no
		// component such as choosers, are dropped, so a later call starts past them. Example: with
		// a queue of [chooser, AboutActivity], started(AboutActivity.class) returns the second.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
				return i;
			}
		}
		// fail throws, so this return exists only for the compiler.
		fail(screen.getSimpleName() + " not started");
		return null;
	}

	static byte[] jpeg(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A multipart upload of one JPEG part to the server, outside the app. */
	static JSONObject upload(String url, String part, byte[] image) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		// The boundary XB must match the "--XB" markers written into the body below.
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XB");
		try (OutputStream out = con.getOutputStream()) {
			// One part: the boundary, headers naming the form field and a file name, a blank line,
			// the raw JPEG bytes, then the closing "--XB--".
			out.write(("--XB\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"a.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			out.write(image);
			out.write("\r\n--XB--\r\n".getBytes("UTF-8"));
		}
		// The \A delimiter makes next() return the whole reply at once.
		return new JSONObject(new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** Signs in through SigninActivity and waits for the screen to close or to show the server's refusal. */
	static SigninActivity signInAs(String mobile, String password) {
		SigninActivity act = Robolectric.buildActivity(SigninActivity.class).setup().get();
		type(act, R.id.tvMobile, mobile);
		type(act, R.id.tvPassword, password);
		// Counting toasts before the click lets the wait end on a new refusal toast as well as on
		// the screen finishing.
		int toasts = ShadowToast.shownToastCount();
		act.findViewById(R.id.btnSignin).performClick();
		waitFor(() -> act.isFinishing() || ShadowToast.shownToastCount() > toasts, "sign-in reply");
		return act;
	}

	/** The last SMS code of this kind the server sent to the mobile, once it has. */
	static String sentCode(String mobile, String kind) {
		// A one-slot array, because the lambda can only capture effectively final locals.
		String[] code = {null};
		waitFor(() -> {
			try {
				JSONObject sms = call("http://api.example/outbox?mobile=" + mobile).getJSONObject("data");
				// A code of another kind, such as one from an earlier send, counts as not yet
				// sent, and so does any failed call.
				code[0] = kind.equals(sms.getString("type")) ? sms.getString("vcode") : null;
			} catch (Exception e) {
				code[0] = null;
			}
			return code[0] != null;
		}, kind + " code");
		return code[0];
	}

	@Test
	public void signUpFromTheHomeScreenKeepsTheUserAndOpensMyPage() throws Exception {
		// Follows the real chain: main asks for sign-in with request 10002, sign-in opens sign-up,
		// and each result is passed back by hand, screen by screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onMineClick(null);
		IntentForResult toSignin = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(10002, toSignin.requestCode);
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, toSignin.intent).setup().get();
		signin.findViewById(R.id.btnSignup).performClick();
		IntentForResult toSignup = shadowOf(signin).getNextStartedActivityForResult();
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, toSignup.intent).setup().get();

		String mobile = newMobile();
		type(signup, R.id.etMobile, mobile);
		signup.findViewById(R.id.btnVerify).performClick();
		// Waits for the code-sent toast, then reads the code from the server's outbox.
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), "code sent");
		type(signup, R.id.etCode, outboxCode(mobile));
		type(signup, R.id.etPassword, "secret1");
		type(signup, R.id.etConfirm, "secret1");
		CheckBox agree = (CheckBox) signup.findViewById(R.id.cbAgree);
		Button button = (Button) signup.findViewById(R.id.btnSignup);
		// The button's enabled state follows the agreement box: it is off after the first click
		// and on again after the second.
		agree.performClick();
		assertFalse(button.isEnabled());
		agree.performClick();
		assertTrue(button.isEnabled());
		button.performClick();
		waitFor(signup::isFinishing, "sign-up");

		// Sign-up's OK makes sign-in finish with OK, and that in turn makes main open my page.
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		shadowOf(signin).receiveResult(toSignup.intent, Activity.RESULT_OK, null);
		assertTrue(signin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
		shadowOf(main).receiveResult(toSignin.intent, Activity.RESULT_OK, null);
		assertNotNull(started(MineActivity.class));

		// The locally kept row and the in-memory user must hold the same key, and the server must
		// accept that key.
		UserItem kept = new UserProvider().getUserData(mobile);
		assertEquals(kept.getUserKey(), app().getUserItem().getUserKey());
		assertEquals(200, call(API + "user&a=index&auid=" + kept.getUserKey()).getInt("code"));
	}

	@Test
	public void signInKeepsTheUserAndAWrongPasswordShowsTheRefusal() throws Exception {
		// signIn leaves the signed-in user in the app, and its token must match the one stored for
		// the mobile.
		UserItem user = signIn("secret1");
		assertNotNull(user.getToken());
		assertEquals(user.getToken(), new UserProvider().getUserData(user.getMobile()).getToken());
		assertEquals(200, call(API + "user&a=index&auid=" + user.getUserKey()).getInt("code"));

		// A wrong password leaves the screen open and shows the server's refusal as a toast.
		SigninActivity refused = signInAs(user.getMobile(), "secret2");
		assertFalse(refused.isFinishing());
		assertEquals("手机号码或密码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgottenPasswordIsResetWithTheCode() throws Exception {
		String mobile = signIn("oldpass1").getMobile();
		FogetActivity foget = Robolectric.buildActivity(FogetActivity.class).setup().get();
		type(foget, R.id.etMobile, mobile);
		Button send = (Button) foget.findViewById(R.id.btnCode);
		send.performClick();
		// Takes the code only once the outbox holds one of type forget_pwd.
		String code = sentCode(mobile, "forget_pwd");
		// While it counts down, the button shows the remaining time and ignores clicks.
		assertTrue(send.getText().toString(), send.getText().toString().startsWith("剩余"));
		assertFalse(send.isClickable());
		// Advances the main looper's clock by 61 seconds, past the countdown, so the button gets
		// its first text back and can be clicked again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("获取验证码", send.getText().toString());
		assertTrue(send.isClickable());

		type(foget, R.id.etCode, code);
		foget.onVerifyClick(null);
		// The new-password fields appear only after the code is accepted.
		waitFor(() -> foget.findViewById(R.id.etPassword) != null, "new password form");
		type(foget, R.id.etPassword, "newpass1");
		type(foget, R.id.etConfirm, "newpass1");
		foget.findViewById(R.id.btnPassword).performClick();
		waitFor(foget::isFinishing, "password reset");

		// Afterwards the new password signs in and the old one is refused.
		assertTrue(signInAs(mobile, "newpass1").isFinishing());
		assertFalse(signInAs(mobile, "oldpass1").isFinishing());
	}

	@Test
	public void theSignedInUserIsRememberedAfterARestart() throws Exception {
		UserItem user = signIn("secret1");
		// a new process: the provider opens the user table again, and a new app object reads it
		Robolectric.setupContentProvider(UserProvider.class, "com.ralleno.xche.provider.user");
		UserItem again = new TjxApp().getUserItem();
		assertEquals(user.getMobile(), again.getMobile());
		assertEquals(user.getUserKey(), again.getUserKey());
	}

	@Test
	public void myPageShowsTheCountsAndEachRowOpensItsScreen() throws Exception {
		String key = signIn("secret1").getUserKey();
		String auid = "&auid=" + key;
		// Server state for my page: a licence expiry, one plate linked to a vehicle, two trips,
		// one image published three times and a 120 by 120 face; these give the counts checked
		// below.
		call(API + "license&a=update" + auid, "valid_for", "2031-05-01");
		// The add reply's data is the new plate's id, which the vehicle edit then links.
		String plate = call(API + "plate&a=add" + auid, "province", "1", "letter", "1", "code", "A1234B").getString("data");
		call(API + "vehicle&a=edit" + auid, "plate_id", plate);
		for (int i = 1; i <= 2; i++) {
			// Appending i gives two distinct start times, 1700000000001 and 1700000000002.
			call(API + "travel&a=update" + auid, "start_time", "170000000000" + i, "end", "170000360000" + i);
		}
		String img = upload(API + "picture&a=image&img=image" + auid, "image",
				jpeg(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))).getString("data");
		for (int i = 0; i < 3; i++) {
			call(API + "picture&a=publish" + auid, "imgs", "[\"" + img + "\"]");
		}
		Bitmap face = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		upload(API + "user&a=face" + auid, "face", jpeg(face));

		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		// The vehicle count stays empty until the my-page reply is applied, so it marks that reply
		// as shown.
		waitFor(() -> text(mine, R.id.tvVehicleCount).length() > 0, "my page");
		assertEquals("tester", text(mine, R.id.tvMyNick));
		assertEquals("2031-05-01", text(mine, R.id.tvLicenseExpire));
		assertEquals("1 辆", text(mine, R.id.tvVehicleCount));
		assertEquals("2 条", text(mine, R.id.tvFootmarkCount));
		assertEquals("3 条", text(mine, R.id.tvAlbumCount));
		// No message was ever created, so that count is 0.
		assertEquals("0 条", text(mine, R.id.tvMessageCount));
		ImageView ivFace = (ImageView) mine.findViewById(R.id.ivMyFace);
		// A width of 120 shows that the uploaded face, not a default image, reached the view.
		waitFor(() -> ((BitmapDrawable) ivFace.getDrawable()).getBitmap().getWidth() == 120, "face");

		List<String> opened = new ArrayList<String>();
		// The expected list follows the layout order of the clickable rows under the content view;
		// the help page that PageActivity opens is checked inside click.
		click(mine.findViewById(android.R.id.content), opened);
		assertEquals(Arrays.asList("UserActivity", "WalletActivity", "LicenseActivity", "VehiclesActivity",
				"PeccancyActivity", "FavoriteActivity", "FootmarkActivity", "AlbumActivity", "MessageActivity",
				"PageActivity", "SettingsActivity"), opened);
	}

	/** Clicks every row that has a handler, in layout order, and notes the screen each one starts. */
	static void click(View v, List<String> opened) {
		// Depth-first: a view is clicked before its children.
		if (v.hasOnClickListeners()) {
			v.performClick();
			Intent i;
			// Skips started intents with no component, such as choosers, so each click is matched
			// to the screen it opened.
			do {
				i = shadowOf(app()).getNextStartedActivity();
			} while (i != null && i.getComponent() == null);
			// A click that starts nothing is noted as "nothing"; otherwise the short class name
			// loses its dots, so ".UserActivity" becomes "UserActivity".
			opened.add(i == null ? "nothing" : i.getComponent().getShortClassName().replace(".", ""));
			if (i != null && i.hasExtra("bun")) {
				// Any screen opened with a "bun" bundle must point at the help page.
				assertEquals(API + "index&a=help", i.getBundleExtra("bun").getString("url"));
			}
		}
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				click(((ViewGroup) v).getChildAt(k), opened);
			}
		}
	}

	@Test
	public void myPageClosedBeforeItsReplyArrivesLeavesNothingToShow() throws Exception {
		String key = signIn("secret1").getUserKey();
		upload(API + "user&a=face&auid=" + key, "face", jpeg(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
		// create only: the screen is created, which starts its loader, but it is never shown.
		ActivityController<MineActivity> mine = Robolectric.buildActivity(MineActivity.class).create();
		// Reads the private field taskLoader by reflection, so renaming that field breaks this
		// test.
		Thread loader = ReflectionHelpers.getField(mine.get(), "taskLoader");
		mine.destroy();
		// Joining waits for the loader to end, so its reply is already queued when the idle below
		// runs it after destroy; the test passes as long as nothing throws.
		loader.join();
		// the reply would show the face with the image loader the closed screen destroyed
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profileEditsAreSavedAndANewAvatarIsCroppedUploadedAndShown() throws Exception {
		UserItem user = signIn("secret1");
		UserActivity act = Robolectric.buildActivity(UserActivity.class).setup().get();
		UserProvider table = new UserProvider();

		// Each field edit opens a dialog that answer fills in and confirms; the wait ends once the
		// local user row holds the new value.
		act.onNickClick(null);
		answer("车友");
		waitFor(() -> "车友".equals(table.getUserData(user.getMobile()).getNickName()), "nick kept");
		act.onNameClick(null);
		answer("张三");
		waitFor(() -> "张三".equals(table.getUserData(user.getMobile()).getRealName()), "name kept");
		act.onIdentityClick(null);
		answer("110101199001011234");
		waitFor(() -> "110101199001011234".equals(table.getUserData(user.getMobile()).getIdentity()), "identity kept");
		act.onSexClick(null);
		// Item 2 of the sex list stores 2, which the screen shows as 女.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> table.getUserData(user.getMobile()).getSex() == 2, "sex kept");
		assertEquals("女", text(act, R.id.tvMySex));
		// Read on a freshly built screen, so the identity comes back from what was stored.
		assertEquals("110101199001011234", text(Robolectric.buildActivity(UserActivity.class).setup().get(), R.id.tvMyIdentity));
		assertEquals("车友", text(act, R.id.tvMyNick));
		assertEquals("张三", text(act, R.id.tvMyName));
		// Signing in again on the server returns the saved profile, which shows the edits reached
		// the server too.
		JSONObject saved = call("https://api.example/index.php?m=app&c=user&a=signin", "mobile", user.getMobile(),
				"password", "secret1").getJSONObject("data");
		assertEquals("车友 张三 110101199001011234 2", saved.getString("nick") + " " + saved.getString("username")
				+ " " + saved.getString("identity") + " " + saved.getInt("sex"));

		// the camera writes its photo where it was asked to, the crop hands back a 120x120 bitmap
		act.onFaceClick(null);
		// Item 0 takes a photo: the capture intent names the file to write through EXTRA_OUTPUT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 640 by 480 JPEG to that file in the camera's place.
		try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
			out.write(jpeg(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
		}
		shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
		// The crop is requested with code 10011 on the same photo URI.
		assertEquals(10011, crop.requestCode);
		assertEquals(photo, crop.intent.getData());
		Bitmap cropped = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		ImageView shown = (ImageView) act.findViewById(R.id.ivMyFace);
		// assertSame: the cropped bitmap is shown exactly as handed back.
		assertSame(cropped, ((BitmapDrawable) shown.getDrawable()).getBitmap());
		// The local face path turns into a server upload path once the upload reply is kept.
		waitFor(() -> table.getUserData(user.getMobile()).getFace().contains("/uploads/"), "face kept");

		UserItem kept = table.getUserData(user.getMobile());
		assertNotNull(kept.getIcon());
		String face = call(API + "user&a=index&auid=" + user.getUserKey()).getJSONObject("data").getString("face");
		// The server's value loses its first character before the check, so "/uploads/a.jpg" must
		// end the local path as "uploads/a.jpg".
		assertTrue(face, kept.getFace().endsWith(face.substring(1)));
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		ImageView mineFace = (ImageView) mine.findViewById(R.id.ivMyFace);
		// There is no wait here, so the face must already be in place once setup returns.
		assertEquals(120, ((BitmapDrawable) mineFace.getDrawable()).getBitmap().getWidth());
	}

	/** Types into the latest dialog's text field and confirms. */
	static void answer(String text) {
		// Expects the latest dialog's view to be an EditText.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText(text);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aGalleryPhotoWithoutAFilePathIsPassedOver() {
		ContentValues row = new ContentValues();
		// The media store keeps a null DATA value, so this row has no file path.
		row.putNull(MediaStore.Images.Media.DATA);
		Uri picked = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		UserActivity act = Robolectric.buildActivity(UserActivity.class).setup().get();
		act.onFaceClick(null);
		// Item 1 picks from the gallery, requested with code 10010.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult gallery = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(10010, gallery.requestCode);
		shadowOf(act).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// With no path to crop from, no further screen is requested.
		assertEquals(null, shadowOf(act).getNextStartedActivityForResult());
	}

	@Test
	public void settingsShowTheVersionAboutShareAndDownloadTheNewerApk() throws Exception {
		File apk = new File(Environment.getExternalStorageDirectory(), "xche/apk/app-1.apk");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing notifications lets get(0) below see only this test's download notification.
		nm.cancelAll();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The settings label puts a v before the version, while the about screen shows the bare
		// version.
		assertEquals("当前版本: v1.0", text(settings, R.id.tvVersion));
		settings.onAboutClick(null);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(AboutActivity.class)).setup().get();
		assertEquals("当前版本: 1.0", text(about, R.id.tvAboutVersion));
		assertTrue(text(about, R.id.tvCopyright).contains("2014-" + Calendar.getInstance().get(Calendar.YEAR)));

		settings.onShareClick(null);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof ShareDialog && share.isShowing());
		GridView icons = (GridView) share.findViewById(R.id.gvShare);
		// The grid has no child views until populateItems builds them from its adapter.
		shadowOf(icons).populateItems();
		// The first share icon starts a chooser wrapping the send intent, whose text ends with the
		// app's store link.
		icons.performItemClick(icons.getChildAt(0), 0, 0);
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://a.app.qq.com/o/simple.jsp?pkgname=com.ralleno.xche"));

		// the server's newest is the version this build carries: the installed app is made older
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 0;
		// With the installed versionCode at 0, the check downloads the apk and then starts the
		// installer on it.
		settings.onVersionClick(null);
		// peek waits without taking the intent, which the next line then takes.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, "installer");
		Intent installer = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		// Asking the update action with code 0 returns the same newest version, and the downloaded
		// file must match its md5.
		JSONObject update = call("http://app-server.example/index.php?m=app&c=index&a=update&code=0").getJSONObject("data");
		assertEquals(update.getString("md5"), new Util().md5ByFile(apk));
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		// The download notification ends at 100 percent.
		assertEquals(100, note.extras.getInt(Notification.EXTRA_PROGRESS));
	}

	@Test
	public void aStaleCachedApkIsDownloadedAgain() throws Exception {
		File apk = new File(Environment.getExternalStorageDirectory(), "xche/apk/app-1.apk");
		// Puts a file at the download path whose content cannot match the server's md5.
		apk.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(apk)) {
			out.write("half an apk".getBytes()); // left by an earlier download cut short
		}
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 0;
		Robolectric.buildActivity(SettingsActivity.class).setup().get().onVersionClick(null);
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, "installer");
		assertEquals(Uri.fromFile(apk), shadowOf(app()).getNextStartedActivity().getData());
		JSONObject update = call("http://app-server.example/index.php?m=app&c=index&a=update&code=0").getJSONObject("data");
		// A matching md5 shows the stale file was replaced rather than handed to the installer.
		assertEquals(update.getString("md5"), new Util().md5ByFile(apk));
	}

	@Test
	public void checkVersionWithTheServicesDisconnectedDoesNotCrash() {
		// Delivers pending bind results first, so every connection is already in the list.
		shadowOf(Looper.getMainLooper()).idle();
		for (ServiceConnection conn : shadowOf(app()).getBoundServiceConnections()) {
			// Each connection is told its service is gone, after which the app holds no daemon
			// service.
			conn.onServiceDisconnected(null);
		}
		assertEquals(null, app().getDaemonService());
		Robolectric.buildActivity(SettingsActivity.class).setup().get().onVersionClick(null);
		// Without the service, the version check must start nothing and must not throw.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void walletFavouritesAndMessagesOpenFromMyPage() {
		// There is no sign-in: these screens open without a user.
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		mine.onWalletClick(null);
		WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, started(WalletActivity.class)).setup().get();
		wallet.findViewById(R.id.btnCardPay).performClick();
		CardAddActivity card = Robolectric.buildActivity(CardAddActivity.class, started(CardAddActivity.class)).setup().get();
		assertEquals("添加卡", card.getTitle().toString());
		card.onCreditClick(null);
		assertNotNull(Robolectric.buildActivity(CardInfoActivity.class, started(CardInfoActivity.class)).setup().get()
				.findViewById(R.id.cbCardLicense));
		mine.onFavoriteClick(null);
		assertEquals("收藏", Robolectric.buildActivity(FavoriteActivity.class, started(FavoriteActivity.class)).setup()
				.get().getTitle().toString());
		mine.onMessageClick(null);
		assertEquals("消息", Robolectric.buildActivity(MessageActivity.class, started(MessageActivity.class)).setup()
				.get().getTitle().toString());
	}

	@Test
	public void aChangedConnectionIsToldToTheUser() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network, made the active one below.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as a device names it
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// The toast shows the network's type name, so the name set above comes back.
		assertEquals("WIFI", ShadowToast.getTextOfLatestToast());
		// Having no active network gives the offline toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mobile Offline", ShadowToast.getTextOfLatestToast());
	}

	// ---- the rules and error paths these jobs rest on ----

	@Test
	public void signUpShowsTheServersRefusalsAndKeepsNothing() throws Exception {
		// A mobile that is already registered is refused before any code is sent.
		String taken = signIn("secret1").getMobile();
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		type(signup, R.id.etMobile, taken);
		signup.findViewById(R.id.btnVerify).performClick();
		waitFor(() -> "该手机号码已注册".equals(ShadowToast.getTextOfLatestToast()), "refused code");

		String mobile = newMobile();
		type(signup, R.id.etMobile, mobile);
		signup.findViewById(R.id.btnVerify).performClick();
		String code = sentCode(mobile, "register_validate");
		// Uses any code other than the one sent: 000000, or 111111 when the sent code is 000000.
		type(signup, R.id.etCode, code.equals("000000") ? "111111" : "000000");
		type(signup, R.id.etPassword, "secret1");
		type(signup, R.id.etConfirm, "secret1");
		signup.findViewById(R.id.btnSignup).performClick();
		waitFor(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()), "wrong code refused");
		assertFalse(signup.isFinishing());
		// A refused sign-up keeps no user row for the mobile.
		assertEquals(null, new UserProvider().getUserData(mobile));
	}

	@Test
	public void forgottenPasswordRefusesAMissingOrWrongCodeAndAnUnknownMobile() throws Exception {
		String mobile = signIn("oldpass1").getMobile();
		FogetActivity foget = Robolectric.buildActivity(FogetActivity.class).setup().get();
		// A mobile that was never registered is refused before a code is sent.
		type(foget, R.id.etMobile, newMobile());
		foget.findViewById(R.id.btnCode).performClick();
		waitFor(() -> "该手机号码尚未注册".equals(ShadowToast.getTextOfLatestToast()), "unknown mobile refused");

		type(foget, R.id.etMobile, mobile);
		// An empty code is refused at once, before any background reply could arrive.
		foget.onVerifyClick(null);
		assertEquals("请正确填写验证码", ShadowToast.getTextOfLatestToast());
		type(foget, R.id.etCode, "000000");
		foget.onVerifyClick(null);
		waitFor(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()), "wrong code refused");
		// A wrong code never brings up the new-password form, and the old password still signs in.
		assertEquals(null, foget.findViewById(R.id.etPassword));
		assertTrue(signInAs(mobile, "oldpass1").isFinishing());
	}

	@Test
	public void withNoNewerVersionNothingIsDownloaded() {
		File apk = new File(Environment.getExternalStorageDirectory(), "xche/apk/app-1.apk");
		// Clearing the log leaves only this check's messages to match.
		ShadowLog.clear();
		Robolectric.buildActivity(SettingsActivity.class).setup().get().onVersionClick(null);
		// When the server has nothing newer, the daemon service logs its up-to-date message; no
		// apk is written and no installer is started.
		waitFor(() -> ShadowLog.getLogsForTag("DaemonService").stream().anyMatch(l -> "已是最新版本".equals(l.msg)),
				"no newer version");
		assertFalse(apk.exists());
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}
}
