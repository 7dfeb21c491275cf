/*
 * Drives plugin widgets and adapters through their public calls under Robolectric, each against a
 * plain Activity host. The tests cover the slider's page counter and tap, a button cell, the image
 * downloader's cancel and rebind, serializing items that hold images, the album cell's downloaded
 * thumb and the title list's selection. Views are checked by what they show and by the screens
 * they start.
 */
package com.ralleno.plugin;

import static com.ralleno.app.TestSupport.text;
import static com.ralleno.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleno.plugin.adapter.ButtonAdapter;
import com.ralleno.plugin.data.ButtonItem;
import com.ralleno.plugin.data.GalleryItem;
import com.ralleno.plugin.data.ShareItem;
import com.ralleno.plugin.util.ImageDownloader;
import com.ralleno.plugin.data.SliderItem;
import com.ralleno.plugin.view.SliderView;
import com.ralleno.plugin.view.SquareImageView;
import com.ralleno.xche.PageActivity;
import com.ralleno.xche.R;
import com.ralleno.xche.adapter.AlbumAdapter;
import com.ralleno.xche.adapter.TitleAdapter;
import com.ralleno.xche.data.PictureItem;
import com.ralleno.xche.data.TagItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The plugin parts no screen uses yet, each through its public calls. */
@RunWith(RobolectricTestRunner.class)
public class PluginPartsTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets its own created and resumed
	 * Activity to use as view context and to record started intents.
	 */
	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void sliderCountsPagesAndOpensTheTappedOne() {
		ArrayList<SliderItem> items = new ArrayList<SliderItem>();
		for (String name : new String[] { "help", "guide", "rescue" }) {
			// Each page gets an image URL and a target URL; the target also tags the page view,
			// which the tap below looks up.
			SliderItem item = new SliderItem("http://api.example/static/" + name + ".png");
			item.setUrlData("http://api.example/page/" + name);
			items.add(item);
		}
		SliderView slider = new SliderView(host);
		host.setContentView(slider);
		slider.initData(items, ImageView.ScaleType.CENTER_CROP);
		// The two text views together read as current/size, so the first page shows "1/3".
		assertEquals("1/3", text(slider, R.id.tvCurrent) + text(slider, R.id.tvSize));
		ViewPager pager = (ViewPager) slider.findViewById(R.id.viewPager);
		// Passing false skips the scroll animation, so the counter is already updated when it is
		// checked.
		pager.setCurrentItem(1, false);
		assertEquals("2/3", text(slider, R.id.tvCurrent) + text(slider, R.id.tvSize));

		// Pages exist only after a measure and layout pass; 480 by 240 gives the pager a real
		// size.
		slider.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
		slider.layout(0, 0, 480, 240);
		pager.findViewWithTag("http://api.example/page/guide").performClick();
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://api.example/page/guide", open.getBundleExtra("bun").getString("url"));
	}

	@Test
	public void buttonAdapterShowsIconAndTitle() {
		ButtonItem item = new ButtonItem();
		item.setTitle("加油站");
		Drawable icon = host.getResources().getDrawable(R.drawable.car);
		item.setResource(icon);
		ButtonAdapter adapter = new ButtonAdapter(host);
		adapter.setItems(Arrays.asList(item));
		View cell = adapter.getView(0, null, null);
		assertEquals("加油站", text(cell, R.id.tvButton));
		// assertSame: the cell shows the very Drawable set on the item, not a copy.
		assertSame(icon, ((ImageView) cell.findViewById(R.id.ivButton)).getDrawable());
	}

	@Test
	public void aDownloadCancelledAfterItFinishedIsNotShownWhenRebound() throws Exception {
		ImageDownloader task = new ImageDownloader(new ImageView(host));
		task.execute("http://api.example/static/album1.png");
		// get blocks until the background download returns its Bitmap.
		Bitmap got = task.get();
		// Cancels a task that has already finished; idling the main looper then runs whatever the
		// task posted, after which the bitmap it returned must be recycled.
		task.cancel(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(got.isRecycled());
		ImageView view = new ImageView(host);
		// A later rebind onto a new view must not put that recycled bitmap on screen.
		task.postImage(view);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertFalse(shown != null && shown.isRecycled());
	}

	@Test
	public void itemsHoldingTheirImagesSerialize() throws Exception {
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ShareItem share = new ShareItem();
		share.setTitle("车易行");
		share.setImage(image);
		share.setImageTask(new ImageDownloader(new ImageView(host)));
		GalleryItem gallery = new GalleryItem("http://api.example/static/album1.png");
		gallery.setImage(image);
		// writeObject throws NotSerializableException on any non-serializable field it writes, so
		// passing means the Bitmap and task fields are skipped or serializable; the bytes
		// themselves are discarded.
		ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
		out.writeObject(share);
		out.writeObject(gallery);
	}

	@Test
	public void albumAdapterLoadsTheThumb() {
		PictureItem picture = new PictureItem();
		picture.setThumb("/static/album1.png");
		AlbumAdapter adapter = new AlbumAdapter(host);
		adapter.setItems(Arrays.asList(picture));
		// The album cell's view is the SquareImageView itself.
		SquareImageView thumb = (SquareImageView) adapter.getView(0, null, null);
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable, "the thumb");
		// A value of -1 means the shown bitmap was not decoded from a resource, so it came from
		// the download rather than a placeholder.
		assertEquals(-1, shadowOf(((BitmapDrawable) thumb.getDrawable()).getBitmap()).getCreatedFromResId());
	}

	@Test
	public void titleAdapterHighlightsTheSelectedTitle() {
		ArrayList<TagItem> tags = new ArrayList<TagItem>();
		for (String title : new String[] { "风景", "美食", "路况" }) {
			TagItem tag = new TagItem();
			tag.setTitle(title);
			tags.add(tag);
		}
		TitleAdapter adapter = new TitleAdapter(host);
		adapter.setItems(tags);
		// Selects the third title; its row must come out selected.
		adapter.setSelected(2);
		View row = adapter.getView(2, null, null);
		assertEquals("路况", ((TextView) row).getText().toString());
		assertTrue(row.isSelected());
		// Reusing that row for position 1 must clear the selected state left over from position 2.
		assertFalse(adapter.getView(1, row, null).isSelected());
	}
}
