package com.ralleno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralleno.xche.R;
import com.ralleno.xche.SigninActivity;
import com.ralleno.xche.data.UserItem;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for the app's replies, and a user made on the stand-in server. */
public final class TestSupport {

	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100000000L);

	/** Runs the main looper until the condition holds, as the app's background replies arrive. */
	public static void waitFor(BooleanSupplier cond, String what) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The text that a TextView under root shows. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity act, int id) {
		return text(act.getWindow().getDecorView(), id);
	}

	/** A mobile number no other test has used against the running server. */
	public static String newMobile() {
		return "13" + String.format("%09d", SEQ.incrementAndGet() % 1000000000L);
	}

	/** An HTTP call to the stand-in server, outside the app: form fields as name, value pairs. */
	public static JSONObject call(String url, String... form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (form.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				sb.append(i == 0 ? "" : "&").append(form[i]).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(sb.toString().getBytes("UTF-8"));
			}
		}
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			return new JSONObject(buf.toString("UTF-8"));
		}
	}

	/** The last code the server "sent" by SMS to this mobile. */
	public static String outboxCode(String mobile) throws Exception {
		return call("http://api.example/outbox?mobile=" + mobile).getJSONObject("data").getString("vcode");
	}

	/** Makes a user on the server, then signs in through SigninActivity as the app does. */
	public static UserItem signIn(String password) throws Exception {
		String mobile = newMobile();
		String api = "https://api.example/index.php?m=app&c=user&a=";
		call(api + "vcode", "mobile", mobile, "type", "register_validate");
		JSONObject r = call(api + "signup", "mobile", mobile, "vcode", outboxCode(mobile),
				"password", password, "pwdconfirm", password, "nick", "tester");
		assertEquals(r.toString(), 200, r.getInt("code"));
		final SigninActivity act = Robolectric.buildActivity(SigninActivity.class).setup().get();
		((TextView) act.findViewById(R.id.tvMobile)).setText(mobile);
		((TextView) act.findViewById(R.id.tvPassword)).setText(password);
		act.onSigninClick(null);
		waitFor(act::isFinishing, "sign-in");
		return ((TjxApp) RuntimeEnvironment.getApplication()).getUserItem();
	}
}
