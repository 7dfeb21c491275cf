/*
 * Runs the picture flows from their first screen: nearby pins on the home map, a picture's detail
 * and map, likes, publishing with photos, a category and a visibility, the mine album with paging,
 * and grouping the device's photos into albums. setUp places each test at its own latitude on a
 * shared longitude and gives that fix to the shadow LocationManager. Helpers play the device's
 * part. camera writes a JPEG where the capture intent asks, and category answers the category
 * picker without building it. Server state is checked by direct calls through detail and api.
 */
package com.ralleno.xche;

import static com.ralleno.app.TestSupport.call;
import static com.ralleno.app.TestSupport.signIn;
import static com.ralleno.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.ralleno.app.TjxApp;
import com.ralleno.data.AlbumItem;
import com.ralleno.data.PhotoItem;
import com.ralleno.plugin.util.ImageReader;
import com.ralleno.xche.data.PictureItem;
import com.ralleno.xche.data.TagItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pictures and posts, each job from its start against the stand-in server: nearby pictures, a
 * picture's detail, likes, publishing a post, my album and the device's local albums.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureJobsTest {

	// each test stands at its own place, farther apart than the server's "nearby", another each run
	private static final AtomicInteger PLACE = new AtomicInteger();
	/**
	 * nextInt(340) gives 0 to 339, so LNG lies between -170 and 169 and stays fixed once the class
	 * has loaded.
	 */
	private static final double LNG = -170 + new Random().nextInt(340);

	private TjxApp app;
	private double lat, lng;

	@Before
	public void setUp() {
		app = (TjxApp) RuntimeEnvironment.getApplication();
		// The counter is shared, so the first test to run stands at latitude 41, the next at 42,
		// and so on.
		lat = 40 + PLACE.incrementAndGet();
		lng = LNG;
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// Idling the main looper lets the location listeners run before the test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void nearbyPicturesFromAPinOnTheHomeMap() throws Exception {
		signIn("secret1");
		// One photo is posted from this test's place.
		String pid = publish("near here", 1);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AMap map = ((MapView) main.findViewById(R.id.map)).getMap();
		Marker[] pin = new Marker[1];
		// Polls until the map holds a marker for this pid, keeping that marker in the array
		// because the lambda cannot assign a local.
		waitFor(() -> (pin[0] = pinOf(map, pid)) != null, "the picture's pin");
		map.getOnMarkerClickListener().onMarkerClick(pin[0]);

		PicturesActivity pictures = Robolectric.buildActivity(PicturesActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) pictures.findViewById(R.id.gvPicutures);
		// Only this test's picture lies near its own place, so the grid must hold exactly one.
		waitFor(() -> grid.getAdapter().getCount() == 1, "nearby pictures");
		assertEquals(pid, ((PictureItem) grid.getAdapter().getItem(0)).getItemID());
		grid.performItemClick(null, 0, 0);
		// Tapping it must open PhotoActivity with the same picture.
		assertEquals(pid, pictureOf(shadowOf(pictures).getNextStartedActivity(), PhotoActivity.class).getItemID());
	}

	@Test
	public void pictureDetailShowsItsImagesNotePlaceAndMap() throws Exception {
		signIn("secret1");
		// The picture is published with two photos, so the detail must report two images.
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, photoIntent(publish("two sides", 2)))
				.setup().get();
		TextView count = (TextView) photo.findViewById(R.id.tvImageCount);
		waitFor(() -> "2".equals(count.getText().toString()), "the detail");
		ViewPager pager = (ViewPager) photo.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("two sides", ((TextView) photo.findViewById(R.id.tvNote)).getText().toString());
		// The address text must contain the latitude of this test's place.
		assertTrue(((TextView) photo.findViewById(R.id.tvAddress)).getText().toString().contains(String.valueOf(lat)));

		photo.findViewById(R.id.btnTravel).performClick();
		MapDialogActivity dialog = Robolectric.buildActivity(MapDialogActivity.class,
				shadowOf(photo).getNextStartedActivity()).setup().get();
		Marker place = ((MapView) dialog.findViewById(R.id.map)).getMap().getMapScreenMarkers().get(0);
		// The dialog's first marker must sit at the picture's latitude, within 1e-6.
		assertEquals(lat, place.getPosition().latitude, 1e-6);
	}

	@Test
	public void likeAndUnlikeAPicture() throws Exception {
		signIn("secret1");
		String pid = publish("like me", 1);
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, photoIntent(pid)).setup().get();
		TextView count = (TextView) photo.findViewById(R.id.tvImageCount);
		waitFor(() -> count.getText().length() > 0, "the detail");
		ImageView good = (ImageView) photo.findViewById(R.id.btnGood);

		good.performClick();
		// After the like, the button must show the actioned drawable and the server's upcount must
		// be 1. A second tap brings both back.
		waitFor(() -> shows(good, R.drawable.ic_actioned_good), "the like");
		assertEquals("1", detail(pid).getString("upcount"));
		good.performClick();
		waitFor(() -> shows(good, R.drawable.ic_action_good), "the unlike");
		assertEquals("0", detail(pid).getString("upcount"));
	}

	@Test
	public void aLikeBySomeoneNotSignedInGoesToSignIn() {
		// With nobody signed in, the like must start sign-in for a result with code 10002 instead.
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, photoIntent("101")).setup().get();
		photo.findViewById(R.id.btnGood).performClick();
		ShadowActivity.IntentForResult next = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(SigninActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(10002, next.requestCode);
	}

	@Test
	public void publishAPostFromThePicturesScreen() throws Exception {
		String key = signIn("secret1").getUserKey();
		PicturesActivity pictures = Robolectric.buildActivity(PicturesActivity.class).setup().get();
		// The capture menu starts the camera. Once the camera answers, the pictures screen must
		// start PublishActivity for a result.
		shadowOf(pictures).clickMenuItem(R.id.action_capture);
		camera(pictures, Color.RED);
		Intent toPublish = shadowOf(pictures).getNextStartedActivityForResult().intent;
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, toPublish).setup().get();
		GridView grid = (GridView) publish.findViewById(R.id.gvPictures);
		// The grid shows one cell more than the number of photos: one photo gives 2 cells and two
		// photos give 3. Cell 1 here is the one that adds a photo.
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		Intent cancelled = shadowOf(publish).getNextStartedActivityForResult().intent;
		// A cancelled capture must not add a cell.
		shadowOf(publish).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1);
		camera(publish, Color.BLUE);
		assertEquals(3, grid.getAdapter().getCount());

		// onCateClick is called directly, with a null view.
		publish.onCateClick(null);
		Intent toCate = shadowOf(publish).getNextStartedActivityForResult().intent;
		CategoryActivity cate = Robolectric.buildActivity(CategoryActivity.class, toCate).setup().get();
		ListView tags = (ListView) cate.findViewById(R.id.lvTags);
		waitFor(() -> tags.getAdapter().getCount() > 0, "the categories");
		TagItem tag = (TagItem) tags.getAdapter().getItem(0);
		tags.performItemClick(null, 0, 0);
		// The picker's result is fed back, and the first tag's title must then show.
		shadowOf(publish).receiveResult(toCate, Activity.RESULT_OK, shadowOf(cate).getResultIntent());
		assertEquals(tag.getTitle(), ((TextView) publish.findViewById(R.id.tvCate)).getText().toString());

		publish.onVisitClick(null);
		Intent toVisit = shadowOf(publish).getNextStartedActivityForResult().intent;
		VisitActivity visit = Robolectric.buildActivity(VisitActivity.class, toVisit).setup().get();
		((ListView) visit.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		// Visit option 1 must show the private label.
		shadowOf(publish).receiveResult(toVisit, Activity.RESULT_OK, shadowOf(visit).getResultIntent());
		assertEquals("私密", ((TextView) publish.findViewById(R.id.tvVisit)).getText().toString());

		((EditText) publish.findViewById(R.id.etNote)).setText("red and blue");
		// The screen finishes once the post has gone through.
		shadowOf(publish).clickMenuItem(R.id.action_publish);
		waitFor(publish::isFinishing, "the post");
		// Forwarding the publish result makes the pictures screen set its own result, whose photo
		// extra holds the posted picture.
		shadowOf(pictures).receiveResult(toPublish, Activity.RESULT_OK, shadowOf(publish).getResultIntent());
		@SuppressWarnings("unchecked")
		ArrayList<PictureItem> posted = (ArrayList<PictureItem>) shadowOf(pictures).getResultIntent()
				.getSerializableExtra("photo");
		String pid = posted.get(0).getItemID();

		JSONObject post = detail(pid);
		// Two photos were taken, so the post must hold two image paths.
		assertEquals(2, new JSONArray(post.getString("imgs")).length());
		assertEquals(tag.getItemID(), post.getString("tag"));
		assertEquals("red and blue", post.getString("note"));
		// The new post must be first in this user's list.
		assertEquals(pid, call(api("picture&a=index&auid=" + key)).getJSONArray("data").getJSONObject(0).getString("id"));
		// private (1): not among the pictures near the place
		assertFalse(call(api("picture&a=photo_list&filter=&page=1&lat=" + lat + "&lng=" + lng)).toString()
				.contains("\"id\":\"" + pid + "\""));
	}

	@Test
	public void aRefusedUploadStaysOnThePost() throws Exception {
		// With nobody signed in, publishing must stop at the sign-in toast and leave the screen
		// open.
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, publishIntent()).setup().get();
		shadowOf(publish).clickMenuItem(R.id.action_publish);
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()), "the refusal");
		assertFalse(publish.isFinishing());
	}

	@Test
	public void aSharedImageWithoutAPictureIsPosted() throws Exception {
		signIn("secret1");
		Intent shared = publishIntent();
		// Without the bun extra, the screen has only the shared image in its data URI.
		shared.removeExtra("bun");
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, shared).setup().get();
		category(publish, "1");
		shadowOf(publish).clickMenuItem(R.id.action_publish);
		waitFor(publish::isFinishing, "the post");
		// The post must go through and carry category 1.
		assertEquals("1", detail(pictureOf(shadowOf(publish).getResultIntent(), null).getItemID()).getString("tag"));
	}

	@Test
	public void aRefusedPostSentAgainCarriesItsImagesOnce() throws Exception {
		signIn("secret1");
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, publishIntent()).setup().get();
		// Category 999 is refused with a toast. The second try with category 1 must not repeat the
		// image, so the post holds one path.
		category(publish, "999");
		shadowOf(publish).clickMenuItem(R.id.action_publish);
		waitFor(() -> "标签不存在".equals(ShadowToast.getTextOfLatestToast()), "the refusal");
		category(publish, "1");
		shadowOf(publish).clickMenuItem(R.id.action_publish);
		waitFor(publish::isFinishing, "the post");
		JSONObject post = detail(pictureOf(shadowOf(publish).getResultIntent(), null).getItemID());
		assertEquals(1, new JSONArray(post.getString("imgs")).length());
	}

	@Test
	public void myAlbumFromMinePage() throws Exception {
		signIn("secret1");
		String pid = publish("mine", 1);
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		((View) mine.findViewById(R.id.tvAlbumCount).getParent()).performClick();
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(mine).getNextStartedActivity())
				.setup().get();
		GridView grid = (GridView) album.findViewById(R.id.gvAlbum);
		waitFor(() -> grid.getAdapter().getCount() == 1, "my album");
		grid.performItemClick(null, 0, 0);
		assertEquals(pid, pictureOf(shadowOf(album).getNextStartedActivity(), PhotoActivity.class).getItemID());
	}

	@Test
	public void myAlbumLoadsTheNextPageWhenScrolled() throws Exception {
		signIn("secret1");
		// Eleven posts make one full page of ten plus one more. Since posts come newest first, the
		// first one published ends up at index 10.
		String first = publish("1", 1);
		for (int i = 2; i <= 11; i++) {
			publish(String.valueOf(i), 1);
		}
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.gvAlbum);
		waitFor(() -> grid.getAdapter().getCount() == 10, "the first page");
		// An idle scroll state must load the next page.
		album.onScrollStateChanged(grid, GridView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> grid.getAdapter().getCount() == 11, "the second page");
		assertEquals(first, ((PictureItem) grid.getAdapter().getItem(10)).getItemID());
	}

	@Test
	public void localAlbumsGroupTheDevicePhotosByBucket() {
		ContentResolver cr = app.getContentResolver();
		// Three rows share bucket 11, one of them a file with a blank name, and the fourth row is
		// alone in bucket 22.
		devicePhoto(cr, "/sdcard/DCIM/Camera/IMG_1.jpg", "11", "Camera");
		devicePhoto(cr, "/sdcard/DCIM/Camera/IMG_2.jpg", "11", "Camera");
		devicePhoto(cr, "/sdcard/DCIM/Camera/ .jpg", "11", "Camera");
		devicePhoto(cr, "/sdcard/Pictures/Screenshots/S_1.png", "22", "Screenshots");

		List<List<AlbumItem>> got = new ArrayList<>();
		ImageReader reader = ImageReader.getHelper();
		reader.init(app);
		reader.setOnLoadAlbums(got::add);
		reader.execute(true);
		// The albums arrive through the listener, and only its first delivery is read.
		waitFor(() -> !got.isEmpty(), "the albums");
		HashMap<String, AlbumItem> albums = new HashMap<>();
		for (AlbumItem a : got.get(0)) {
			albums.put(a.getTitle(), a);
		}
		// The two buckets give two albums. Camera must count 2, so the blank-named file is left
		// out.
		assertEquals(2, albums.size());
		assertEquals(2, albums.get("Camera").getCount());
		PhotoItem shot = albums.get("Screenshots").getImages().get(0);
		assertEquals("/sdcard/Pictures/Screenshots/S_1.png", shot.getPath());
	}

	// ---- the device's part and the steps the tests share ----

	/** Publishes a post of that many camera photos through PublishActivity, as PicturesActivity starts it. */
	private String publish(String note, int photos) throws Exception {
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, publishIntent()).setup().get();
		GridView grid = (GridView) publish.findViewById(R.id.gvPictures);
		// The intent already brings one photo, so photos - 1 more are taken. After i photos the
		// add cell sits at position i, so photos 2 taps cell 1 once. Color.GREEN + i gives each
		// extra photo a different colour.
		for (int i = 1; i < photos; i++) {
			grid.performItemClick(null, i, i);
			camera(publish, Color.GREEN + i);
		}
		((EditText) publish.findViewById(R.id.etNote)).setText(note);
		shadowOf(publish).clickMenuItem(R.id.action_publish);
		waitFor(publish::isFinishing, "the post");
		// The result intent carries the posted picture, whose id is the new pid.
		return pictureOf(shadowOf(publish).getResultIntent(), null).getItemID();
	}

	/** PublishActivity's start: a photo already in the device's media store, and the picture to post. */
	private Intent publishIntent() throws Exception {
		// Each call writes a yellow JPEG to the external cache and inserts it into the media store
		// as a new entry.
		File file = new File(app.getExternalCacheDir(), "shot.jpg");
		jpeg(file, Color.YELLOW);
		Uri photo = Uri.parse(MediaStore.Images.Media.insertImage(app.getContentResolver(), file.getPath(), null, null));
		Bundle bun = new Bundle();
		// An empty PictureItem travels in the bun bundle.
		bun.putSerializable("picture", new PictureItem());
		return new Intent(app, PublishActivity.class).setData(photo).putExtra("bun", bun);
	}

	/** CategoryActivity's answer: the category of that id (one the server may no longer have). */
	private static void category(PublishActivity publish, String id) {
		// The picker is started and its intent popped, but CategoryActivity is never built. The
		// answer carries a TagItem with this id and a title formed from the id.
		publish.onCateClick(null);
		TagItem tag = new TagItem();
		tag.setItemID(id);
		tag.setTitle("分类" + id);
		Bundle bun = new Bundle();
		bun.putSerializable("tag", tag);
		Intent toCate = shadowOf(publish).getNextStartedActivityForResult().intent;
		shadowOf(publish).receiveResult(toCate, Activity.RESULT_OK, new Intent().putExtra("bun", bun));
	}

	/** The camera, another program: writes its photo where it was asked to and answers RESULT_OK. */
	private static void camera(Activity caller, int color) throws Exception {
		Intent capture = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The JPEG is written to the path of the output URI, in the given colour.
		jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color);
		// RESULT_OK comes with no data intent, since the photo is already at the output path.
		shadowOf(caller).receiveResult(capture, Activity.RESULT_OK, null);
	}

	private static void jpeg(File file, int color) throws Exception {
		// A solid 64 by 48 bitmap is compressed at quality 90, and try-with-resources closes the
		// stream even if compress throws.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private Intent photoIntent(String pid) {
		// Only the id and this test's place are set on the picture handed to PhotoActivity.
		PictureItem picture = new PictureItem();
		picture.setItemID(pid);
		picture.setLatitude(lat);
		picture.setLongitude(lng);
		Bundle bun = new Bundle();
		bun.putSerializable("picture", picture);
		return new Intent(app, PhotoActivity.class).putExtra("bun", bun);
	}

	private static PictureItem pictureOf(Intent intent, Class<?> target) {
		// A null target skips the component check, which is how result intents are read.
		if (target != null) {
			assertEquals(target.getName(), intent.getComponent().getClassName());
		}
		return (PictureItem) intent.getBundleExtra("bun").getSerializable("picture");
	}

	private static Marker pinOf(AMap map, String pid) {
		for (Marker m : map.getMapScreenMarkers()) {
			// Markers whose object is null are skipped, and any other object is read as a
			// PictureItem.
			if (m.getObject() != null && pid.equals(((PictureItem) m.getObject()).getItemID())) {
				return m;
			}
		}
		return null;
	}

	private static boolean shows(ImageView view, int drawable) {
		// Compares the resource id the drawable was created from.
		return shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
	}

	private static String api(String ca) {
		return "http://api.example/index.php?m=app&c=" + ca;
	}

	private static JSONObject detail(String pid) throws Exception {
		// Returns the data object of a picture's detail as the server reports it.
		return call(api("picture&a=detail&id=" + pid)).getJSONObject("data");
	}

	private static void devicePhoto(ContentResolver cr, String path, String bucket, String bucketName) {
		ContentValues v = new ContentValues();
		// Each row carries only a path, a bucket id and a bucket name.
		v.put(MediaStore.Images.Media.DATA, path);
		v.put(MediaStore.Images.Media.BUCKET_ID, bucket);
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}


}
