/*
 * Exercises the content screens reached from BoxActivity: the topic list with its category grid
 * and paging, the insurance articles, the tag screen, and the web page with sharing. Each screen
 * is built from the intent its opener started, and any value that depends on a server reply is
 * awaited with waitFor. List items that open an article are checked through pageOpened, which
 * reads the started PageActivity intent and its "bun" bundle. The tag test also reads hit counts
 * from the recommends endpoint through call, before and after a tap.
 */
package com.ralleno.xche;

import static com.ralleno.app.TestSupport.call;
import static com.ralleno.app.TestSupport.signIn;
import static com.ralleno.app.TestSupport.text;
import static com.ralleno.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralleno.plugin.view.ShareDialog;
import com.ralleno.xche.adapter.TopicAdapter;
import com.ralleno.xche.data.BoxItem;
import com.ralleno.xche.data.TagItem;
import com.ralleno.xche.data.TopicItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** Topics, insurance articles, tags and the web page, each from where the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class BlogTagJobsTest {

	/**
	 * Detail page prefix; the article id is appended, and both list tests expect id 4.
	 */
	private static final String DETAIL = "http://app.example/index.php?m=app&c=blog&a=detail&id=";

	@Test
	public void topicsByCategoryPageOnScrollAndOpen() {
		BoxActivity box = Robolectric.buildActivity(BoxActivity.class).setup().get();
		box.findViewById(R.id.btnTopic).performClick();
		TopicActivity act = Robolectric.buildActivity(TopicActivity.class,
				shadowOf(box).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.lvTopics);
		GridView cates = (GridView) act.findViewById(R.id.gvCategory);
		// The first page holds ten topics; the category grid gets its adapter once its own reply
		// arrives.
		waitFor(() -> lv.getAdapter().getCount() == 10 && cates.getAdapter() != null, "topics and categories");
		assertEquals(4, cates.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("长途自驾的装备", text(row, R.id.tvTopicTitle));
		assertEquals("点击量：13", text(row, R.id.tvHits));

		// An idle scroll state asks for the next page. Going from 10 to 11 means one more topic
		// was appended, not that the list was replaced.
		act.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> lv.getAdapter().getCount() == 11, "the second page");

		// Choosing the category at position 3 replaces the list with that category's two topics.
		cates.performItemClick(null, 3, 3);
		waitFor(() -> lv.getAdapter().getCount() == 2, "the topics of the chosen category");
		assertEquals("出险后如何报案", text(lv.getAdapter().getView(0, null, lv), R.id.tvTopicTitle));

		lv.performItemClick(null, 1, 1);
		assertEquals(DETAIL + "4", pageOpened(act).getString("url"));
	}

	@Test
	public void aReusedTopicRowWithoutAThumbDropsTheOldImage() {
		TopicItem with = new TopicItem();
		with.setThumb("/static/blog1.png");
		// The adapter needs only a plain Activity.
		TopicAdapter adapter = new TopicAdapter(Robolectric.buildActivity(Activity.class).setup().get());
		adapter.setItems(Arrays.asList(with, new TopicItem()));
		View row = adapter.getView(0, null, null);
		ImageView thumb = (ImageView) row.findViewById(R.id.ivTopicThumb);
		// -1 means the shown bitmap was not made from a resource, so the thumb loaded from its
		// path has replaced the placeholder.
		waitFor(() -> resOf(thumb) == -1, "the thumb");
		// Rebinding the same view to an item with no thumb must reset it to blank_picture rather
		// than keep the loaded image.
		adapter.getView(1, row, null);
		assertEquals(R.drawable.blank_picture, resOf(thumb));
	}

	@Test
	public void insuranceArticlesOpenTheirPage() {
		BoxActivity box = Robolectric.buildActivity(BoxActivity.class).setup().get();
		box.findViewById(R.id.btnInsurance).performClick();
		InsuranceActivity act = Robolectric.buildActivity(InsuranceActivity.class,
				shadowOf(box).getNextStartedActivityForResult().intent).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.lvInsurance);
		waitFor(() -> lv.getAdapter().getCount() == 2, "the articles");
		assertEquals("交强险与商业险的区别", text(lv.getAdapter().getView(1, null, lv), R.id.tvBlogTitle));

		lv.performItemClick(null, 1, 1);
		// The bundle carries both the page URL and the article title.
		Bundle bun = pageOpened(act);
		assertEquals(DETAIL + "4", bun.getString("url"));
		assertEquals("交强险与商业险的区别", bun.getString("title"));
	}

	@Test
	public void tagsAddFollowAndCountHits() throws Exception {
		signIn("secret4");
		TagActivity act = openTags();
		((TextView) act.findViewById(R.id.etTag)).setText("露营");
		act.findViewById(R.id.btnSearch).performClick();
		// Adding a tag finishes the screen, returning the tag in the "bun" bundle under "tag".
		waitFor(act::isFinishing, "the added tag");
		TagItem added = (TagItem) shadowOf(act).getResultIntent().getBundleExtra("bun").getSerializable("tag");
		assertEquals("露营", added.getTitle());

		// A fresh screen must list the added tag among the user's own tags.
		act = openTags();
		ListView mine = (ListView) act.findViewById(R.id.flvTag);
		waitFor(() -> mine.getAdapter().getCount() == 1, "my tags");
		assertEquals("露营", text(mine.getAdapter().getView(0, null, mine), R.id.tvTag));

		GridView grid = (GridView) act.findViewById(R.id.fgvRecommend);
		waitFor(() -> grid.getAdapter().getCount() > 0, "the recommended tags");
		// The hit count is read from the server before the tap, so the increment can be checked.
		int hits = hitsOf("路况");
		int pos = 0;
		while (!"路况".equals(((TagItem) grid.getAdapter().getItem(pos)).getTitle())) {
			pos++;
		}
		grid.performItemClick(null, pos, pos);
		TagActivity tags = act;
		waitFor(tags::isFinishing, "the counted hit");
		// Tapping a recommended tag adds exactly one hit on the server and returns that tag.
		assertEquals(hits + 1, hitsOf("路况"));
		assertEquals("路况", ((TagItem) shadowOf(tags).getResultIntent().getBundleExtra("bun")
				.getSerializable("tag")).getTitle());
	}

	@Test
	public void aRefusedTagKeepsTheScreenOpen() throws Exception {
		signIn("secret5");
		TagActivity act = openTags();
		// Searching with an empty field is refused: the message is logged under "TagActivity" and
		// the screen stays open.
		act.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> ShadowLog.getLogsForTag("TagActivity").stream()
				.anyMatch(l -> "标签应为1到20个字".equals(l.msg)), "the refusal");
		assertFalse(act.isFinishing());
	}

	@Test
	public void webPageShowsTitleProgressAndShares() {
		BoxActivity box = Robolectric.buildActivity(BoxActivity.class).setup().get();
		AdapterView<?> grid = (AdapterView<?>) box.findViewById(R.id.fgvTravel);
		// Entries are found by title, not by a fixed position.
		int pos = boxEntry(grid, "出行指南");
		grid.performItemClick(null, pos, pos);
		PageActivity page = Robolectric.buildActivity(PageActivity.class,
				shadowOf(box).getNextStartedActivity()).setup().get();
		assertEquals("出行指南", page.getTitle().toString());
		WebView web = (WebView) page.findViewById(R.id.wbPage);
		assertEquals("http://api.example/page/guide", shadowOf(web).getLastLoadedUrl());

		ProgressBar bar = (ProgressBar) page.findViewById(R.id.pbPage);
		// Drives the chrome client directly. 40 percent must show as 0.4 of the bar's maximum,
		// whatever that maximum is.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(0.4, (double) bar.getProgress() / bar.getMax(), 1e-9);
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://api.example/page/guide");
		assertEquals(View.GONE, bar.getVisibility());

		shadowOf(page).clickMenuItem(R.id.action_share);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof ShareDialog && dlg.isShowing());
		GridView icons = (GridView) dlg.findViewById(R.id.gvShare);
		// The first share icon starts a chooser whose EXTRA_INTENT holds the send intent: the
		// title as subject, and the title, a space and the URL as text.
		icons.performItemClick(null, 0, 0);
		Intent sent = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("出行指南", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("出行指南 http://api.example/page/guide", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** TagActivity from its toolbox entry. */
	private static TagActivity openTags() {
		// Each call builds a new toolbox screen and follows its tag entry.
		BoxActivity box = Robolectric.buildActivity(BoxActivity.class).setup().get();
		AdapterView<?> grid = (AdapterView<?>) box.findViewById(R.id.fgvTravel);
		int pos = boxEntry(grid, "兴趣标签");
		grid.performItemClick(null, pos, pos);
		return Robolectric.buildActivity(TagActivity.class, shadowOf(box).getNextStartedActivity()).setup().get();
	}

	private static int boxEntry(AdapterView<?> grid, String title) {
		waitFor(() -> grid.getAdapter().getCount() > 0, "the toolbox");
		int pos = 0;
		// Linear search by title; the entry must be present.
		while (!title.equals(((BoxItem) grid.getAdapter().getItem(pos)).getTitle())) {
			pos++;
		}
		return pos;
	}

	private static Bundle pageOpened(Activity from) {
		Intent open = shadowOf(from).getNextStartedActivity();
		// The started intent must target PageActivity.
		assertEquals(PageActivity.class.getName(), open.getComponent().getClassName());
		return open.getBundleExtra("bun");
	}

	private static int resOf(ImageView view) {
		// Holds only while the drawable is a BitmapDrawable; otherwise the cast throws.
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	private static int hitsOf(String title) throws Exception {
		// Scans the recommended tags for the title and throws an AssertionError naming it if it is
		// absent.
		JSONArray tags = call("http://app.example/index.php?m=app&c=tag&a=recommends").getJSONArray("data");
		for (int i = 0; i < tags.length(); i++) {
			if (title.equals(tags.getJSONObject(i).getString("title"))) {
				return tags.getJSONObject(i).getInt("hits");
			}
		}
		throw new AssertionError(title);
	}
}
