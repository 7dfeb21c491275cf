/*
 * Drives the address screens under Robolectric against the address API. Addresses are either
 * seeded straight through call or entered in DeliveryActivity, and the list in AddressActivity is
 * read row by row through its adapter. Each step that waits on a server reply is awaited with
 * waitFor before asserting. Screens started for a result are built separately, so each child's
 * result code and intent are handed back to its parent by hand with receiveResult: the district
 * levels to the form, and the form to the list.
 */
package com.ralleno.xche;

import static com.ralleno.app.TestSupport.call;
import static com.ralleno.app.TestSupport.signIn;
import static com.ralleno.app.TestSupport.text;
import static com.ralleno.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralleno.xche.data.UserItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** My addresses: the list, its default and delete, adding with the district picker and editing. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest {

	/**
	 * Base of the address API. The action and its query follow the trailing "a=", so adding gives
	 * "...a=add&auid=" plus the user key.
	 */
	private static final String API = "http://api.example/index.php?m=app&c=address&a=";

	@Test
	public void myAddressesListSetDefaultAndDelete() throws Exception {
		// Seeds two addresses before the screen opens, so the list must hold exactly two rows. The
		// first one seeded is expected to be the default.
		UserItem user = signIn("secret1");
		call(API + "add&auid=" + user.getUserKey(), "name", "张三", "mobile", "13800000001",
				"district_id", "440305001", "address", "科技园1号");
		call(API + "add&auid=" + user.getUserKey(), "name", "李四", "mobile", "13800000002",
				"district_id", "110105001", "address", "建国路2号");
		// Opens the list the way the user screen does: onAddressClick with a null view, then
		// AddressActivity built from the intent it started for a result.
		UserActivity me = Robolectric.buildActivity(UserActivity.class).setup().get();
		me.onAddressClick(null);
		AddressActivity act = Robolectric.buildActivity(AddressActivity.class,
				shadowOf(me).getNextStartedActivityForResult().intent).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.lvMyAddress);
		waitFor(() -> lv.getAdapter().getCount() == 2, "the address list");
		View row = row(lv, 0);
		assertEquals("张三", text(row, R.id.tvDeliveryName));
		assertEquals("13800000001", text(row, R.id.tvDeliveryMobile));
		// The shown address begins with a space, then the district levels named for the seeded
		// district_id, then the street.
		assertEquals(" 广东省 深圳市 南山区 粤海街道 科技园1号", text(row, R.id.tvDeliveryAddress));
		assertTrue(((CheckBox) row.findViewById(R.id.cbDeliveryDefault)).isChecked());

		// Ticking the second row's box must move the default. The wait needs both boxes to flip,
		// so only one row stays the default.
		row(lv, 1).findViewById(R.id.cbDeliveryDefault).performClick();
		waitFor(() -> ((CheckBox) row(lv, 1).findViewById(R.id.cbDeliveryDefault)).isChecked()
				&& !((CheckBox) row(lv, 0).findViewById(R.id.cbDeliveryDefault)).isChecked(), "the new default");
		assertEquals("李四", text(row(lv, 1), R.id.tvDeliveryName));

		// Deletes the former default; the only row left must be the other address.
		row(lv, 0).findViewById(R.id.btnDeliveryDelete).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 1, "the deletion");
		assertEquals("李四", text(row(lv, 0), R.id.tvDeliveryName));
	}

	@Test
	public void addAndEditAnAddressWithTheDistrictPicker() throws Exception {
		signIn("secret2");
		AddressActivity list = Robolectric.buildActivity(AddressActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lvMyAddress);
		shadowOf(list).clickMenuItem(R.id.action_add_address);
		IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		// The add action must start the form with request code 10008.
		assertEquals(10008, add.requestCode);
		DeliveryActivity form = Robolectric.buildActivity(DeliveryActivity.class, add.intent).setup().get();
		((TextView) form.findViewById(R.id.etDeliveryUser)).setText("王五");
		((TextView) form.findViewById(R.id.etDeliveryMobile)).setText("13900000003");
		((TextView) form.findViewById(R.id.etDeliveryAddress)).setText("深南大道3号");
		pickDistrict(form, "广东省", "深圳市", "福田区", "华富街道");
		// Each district level is followed by a space, hence the trailing one.
		assertEquals("广东省 深圳市 福田区 华富街道 ", text(form.getWindow().getDecorView(), R.id.etDeliveryDistrict));
		save(form);
		// Hands the form's result code to the list with no data; the list then shows the new
		// address.
		shadowOf(list).receiveResult(add.intent, shadowOf(form).getResultCode(), null);
		waitFor(() -> lv.getAdapter().getCount() == 1, "the new address in the list");
		assertEquals(" 广东省 深圳市 福田区 华富街道 深南大道3号", text(row(lv, 0), R.id.tvDeliveryAddress));

		// Edit reopens the form for the same row, filled with its name and district.
		row(lv, 0).findViewById(R.id.btnDeliveryEdit).performClick();
		IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		form = Robolectric.buildActivity(DeliveryActivity.class, edit.intent).setup().get();
		assertEquals("王五", text(form.getWindow().getDecorView(), R.id.etDeliveryUser));
		assertEquals("广东省 深圳市 福田区 华富街道 ", text(form.getWindow().getDecorView(), R.id.etDeliveryDistrict));
		((TextView) form.findViewById(R.id.etDeliveryAddress)).setText("天河路4号");
		save(form);
		shadowOf(list).receiveResult(edit.intent, shadowOf(form).getResultCode(), null);
		// Waits on the changed text, then checks the count is still one: an edit replaces the row
		// rather than adding one.
		waitFor(() -> text(row(lv, 0), R.id.tvDeliveryAddress).endsWith("天河路4号"), "the edited address");
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(" 广东省 深圳市 福田区 华富街道 天河路4号", text(row(lv, 0), R.id.tvDeliveryAddress));
	}

	@Test
	public void refusedRepliesShowTheServersMessage() throws Exception {
		// nobody signed in: the list is refused
		Robolectric.buildActivity(AddressActivity.class).setup();
		// With nobody signed in, the list request is refused and the server's message appears as a
		// toast.
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()), "the refusal toast");

		// a form the server does not accept
		signIn("secret3");
		AddressActivity list = Robolectric.buildActivity(AddressActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.action_add_address);
		DeliveryActivity form = Robolectric.buildActivity(DeliveryActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		((TextView) form.findViewById(R.id.etDeliveryUser)).setText("赵六");
		((TextView) form.findViewById(R.id.etDeliveryMobile)).setText("12345");
		// Taps save directly rather than through save(), which waits for the form to finish. A
		// refused form must stay open and keep RESULT_CANCELED.
		form.findViewById(R.id.btnDelivery).performClick();
		waitFor(() -> "手机号码格式错误".equals(ShadowToast.getTextOfLatestToast()), "the refusal toast");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
	}

	/** Taps the named district at each level, then hands each level's result back down the chain. */
	private static void pickDistrict(DeliveryActivity form, String... names) {
		// The first level is started by the form and each later level by the level before it, so
		// from moves down the chain.
		form.findViewById(R.id.etDeliveryDistrict).performClick();
		Activity from = form;
		List<Activity> chain = new ArrayList<Activity>();
		List<Intent> asked = new ArrayList<Intent>();
		for (String name : names) {
			IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
			// Each level must be started with request code 1013.
			assertEquals(1013, next.requestCode);
			DistrictActivity level = Robolectric.buildActivity(DistrictActivity.class, next.intent).setup().get();
			ListView lv = (ListView) level.findViewById(R.id.lvDistrict);
			waitFor(() -> lv.getAdapter().getCount() > 0, "districts under " + name);
			int pos = 0;
			// Linear search by title. The name must be among the level's items.
			while (!name.equals(((DistrictItem) lv.getAdapter().getItem(pos)).getTitle())) {
				pos++;
			}
			lv.performItemClick(null, pos, pos);
			chain.add(level);
			asked.add(next.intent);
			from = level;
		}
		// Returns results innermost first. With four names, level 3 goes to level 2, and so on
		// down to level 0 and the form. Each level's own result is then read only after its
		// child's result has reached it.
		for (int i = chain.size() - 1; i >= 0; i--) {
			Activity level = chain.get(i);
			// Every level must be finishing by the time its result is handed back.
			assertTrue(level.isFinishing());
			Activity parent = i == 0 ? form : chain.get(i - 1);
			shadowOf(parent).receiveResult(asked.get(i), shadowOf(level).getResultCode(),
					shadowOf(level).getResultIntent());
		}
	}

	/**
	 * Taps save, waits for the form to finish and requires RESULT_OK, which callers then forward
	 * to the list.
	 */
	private static void save(DeliveryActivity form) {
		form.findViewById(R.id.btnDelivery).performClick();
		waitFor(form::isFinishing, "the saved address");
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	private static View row(ListView lv, int pos) {
		ListAdapter adapter = lv.getAdapter();
		// Builds a fresh view each time, with no view to reuse, so it shows the adapter's current
		// data. Tests call it again after each change instead of keeping a row.
		return adapter.getView(pos, null, lv);
	}
}
