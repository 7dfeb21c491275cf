/*
 * Lets a user build a post from photos, a category tag, a visibility choice, a note and the
 * current location, then publishes it and hands the result back to its caller. Photos come from
 * the launching intent's data URI or from the camera. They are decoded at reduced size into imgs
 * and shown in the grid, with an "add" image after them. Publishing uploads the photos one at a
 * time on background threads. Each ImagePoster reply reaches PublishHandler, which records the
 * server id and starts the next upload; after the last image, onPostData sends the post itself. A
 * successful post reply puts the updated PictureItem in a "bun" extra, sets RESULT_OK and
 * finishes.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.ImagePoster;
import com.ralleno.plugin.util.Poster;
import com.ralleno.plugin.util.SukeFile;
import com.ralleno.xche.adapter.ImageAdapter;
import com.ralleno.xche.data.PictureItem;
import com.ralleno.xche.data.TagItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles grid clicks itself, and only a click on the last cell has an effect.
 */
public class PublishActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = PublishActivity.class.getSimpleName();

    /**
     * Non-cancelable wait dialog shown during image uploads. PublishHandler dismisses it after the
     * last image, on a server error, or when a reply cannot be parsed.
     */
    private ProgressDialog dlgWait;

    private TextView tvTag;
    private EditText etNote;
    private GridView gvPictures;

    private TagItem tag = null;
    /**
     * The file the camera is told to write to; set in onItemClick before the camera starts and
     * read back when the capture result arrives.
     */
    private Uri uriOutputFile;
    private ImageAdapter adpImage;
    private BitmapFactory.Options opts;
    /**
     * position is the index in imgs of the next image to upload; it goes back to 0 only after the
     * last image succeeds.
     */
    private int cate = 0, visit = 0, position = 0;

    /**
     * Each thread is passed to app.onStopTask, and the returned value is stored, before a new
     * thread replaces it.
     */
    private Thread taskPoster, taskImage;

    /**
     * These stay 0 until a location is available; a later publish without a location reuses the
     * last values read.
     */
    private double lat = 0, lng = 0;
    /**
     * display mirrors visit once the visibility screen returns; type comes from the PictureItem
     * passed in and is sent with the post.
     */
    private int display = 0, type = 0;
    private TjxApp app;
    private PictureItem datPicture = new PictureItem();

    /**
     * Decoded photos in grid order, ending with the add image once a photo is present.
     */
    private ArrayList<Bitmap> imgs = new ArrayList<>();
    /**
     * Server ids of uploaded images, stored at the same index as their bitmaps.
     */
    private ArrayList<String> uploadedImages = new ArrayList<>();

    /**
     * Created in the field initializer, so it is bound to the looper of the thread that constructs
     * the activity, and handleMessage runs there rather than on the poster threads.
     */
    private PublishHandler handler = new PublishHandler();

    /**
     * Resolves a content URI to a file path by querying its MediaStore DATA column and reading the
     * first row; finally closes the cursor even when the column lookup throws.
     */
    public String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Passes the current cate so the picker can start from it.
     */
    public void onCateClick(View v) {
        Intent intent = new Intent(this, CategoryActivity.class);
        intent.putExtra("cate", cate);
        // The category screen's result sets tag in onActivityResult.
        startActivityForResult(intent, Constants.SRV_CODE_CATE);
    }

    /**
     * Opens the visibility picker seeded with the current visit; its result sets both visit and
     * display.
     */
    public void onVisitClick(View v) {
        Intent intent = new Intent(this, VisitActivity.class);
        intent.putExtra("visit", visit);
        startActivityForResult(intent, Constants.SRV_CODE_VISIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);

        app = (TjxApp) getApplication();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        dlgWait = new ProgressDialog(this, 0);
        // Non-cancelable, so Back cannot close it while an upload runs.
        dlgWait.setCancelable(false);

        tvTag = (TextView) findViewById(R.id.tvCate);
        etNote = (EditText) findViewById(R.id.etNote);
        gvPictures = (GridView) findViewById(R.id.gvPictures);
        adpImage = new ImageAdapter(this.getResources(), this);
        gvPictures.setAdapter(adpImage);
        gvPictures.setOnItemClickListener(this);
        // Shared decode options for every bitmap on this screen. inSampleSize 4 keeps one pixel in
        // four each way, and RGB_565 uses 2 bytes a pixel, so a 4000×3000 photo decodes to
        // 1000×750, about 1.5 MB.
        opts = new BitmapFactory.Options();
        opts.inTempStorage = new byte[100 * 1024];
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inSampleSize = 4;
        opts.inInputShareable = true;

        Intent intent = getIntent();
        if (intent != null) {
            // A caller may pass an existing PictureItem under "picture" inside a "bun" bundle; its
            // type is reused in the post.
            if (intent.hasExtra("bun")) {
                Bundle bun = getIntent().getBundleExtra("bun");
                if (bun != null && bun.containsKey("picture")) {
                    datPicture = (PictureItem) bun.getSerializable("picture");
                    type = datPicture.getType();
                }
            }

            // A URI in the intent data becomes the first photo, followed by the add image, so the
            // grid's last cell opens the camera.
            Uri uri = intent.getData();
            if (uri != null) {
                try {
                    String path = getRealPathFromUri(this, uri);
                    InputStream imgIS = new FileInputStream(path);
                    Bitmap bitmap = BitmapFactory.decodeStream(imgIS, null, opts);
                    imgs.add(imgs.size(), bitmap);
                    InputStream addIS = getAssets().open("image_add.png");
                    Bitmap addBitmap = BitmapFactory.decodeStream(addIS, null, opts);
                    imgs.add(imgs.size(), addBitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs even when decoding threw, so the grid shows whatever imgs holds at that
                // point.
                adpImage.setItems(imgs);
            }
        }
    }


    /**
     * Reads the stream to its end in 1024-byte chunks and returns all the bytes; it also closes
     * the input stream, so the caller cannot read from it again.
     */
    public byte[] readStream(InputStream inStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        inStream.close();
        return data;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.SRV_CODE_CAPTURE && resultCode == RESULT_OK) {
            try {
                ContentResolver cr = this.getContentResolver();
                // The photo written to uriOutputFile is first inserted into the MediaStore, then
                // decoded from the content URI that insertImage returns.
                Uri u = Uri.parse(MediaStore.Images.Media.insertImage(cr, uriOutputFile.getPath(), null, null));
                InputStream imgIS = cr.openInputStream(u);
                Bitmap bitmap = BitmapFactory.decodeStream(imgIS, null, opts);

                // The "add" placeholder stays until a photo comes back, then goes after it.
                imgs.remove(imgs.size() - 1);
                imgs.add(imgs.size(), bitmap);
                InputStream addIS = getAssets().open("image_add.png");
                Bitmap addBitmap = BitmapFactory.decodeStream(addIS, null, opts);
                imgs.add(imgs.size(), addBitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            adpImage.setItems(imgs);
        } else if (requestCode == Constants.SRV_CODE_CATE && resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("bun")) {
                Bundle bun = data.getBundleExtra("bun");
                if (bun != null && bun.containsKey("tag")) {
                    tag = (TagItem) bun.getSerializable("tag");
                    if (tag != null && tag.getTitle() != null) {
                        tvTag.setText(tag.getTitle());
                        datPicture.setTag(tag);
                    }
                }
            }
        } else if (requestCode == Constants.SRV_CODE_VISIT && resultCode == RESULT_OK && data != null) {
            // Falls back to the current visit if the extra is missing; the value indexes
            // VisitActivity.VISITS for the label.
            display = visit = data.getIntExtra("visit", visit);
            ((TextView) findViewById(R.id.tvVisit)).setText(VisitActivity.VISITS[visit]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.publish, menu);
        return true;
    }

    /**
     * Uploads the image at position. parseImage calls it again after each success, so one publish
     * tap chains through the whole set; with no images it goes straight to onPostData.
     */
    private void onPostImages() {
        if (imgs != null && imgs.size() > 0) {
            taskImage = app.onStopTask(taskImage);
            // A publish that starts again from the first image drops the ids of an earlier round.
            if (position == 0) {
                uploadedImages.clear();
            }

            Bitmap image = imgs.get(position);

            DateFormat df = new DateFormat();
            // The current time, formatted to the second, names the image in the upload URL.
            CharSequence cs = df.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
            String title = String.format("%s", cs);
            String url = String.format("https://xche.example/index.php?m=app&c=picture&a=image&img=%s&auid=%s", title, app.getUserItem().getUserKey());

            // 1018 is the message code that PublishHandler routes to parseImage.
            ImagePoster poster = new ImagePoster(url, title, image, handler, 1018);
            taskImage = new Thread(poster);

            // An open dialog is closed and shown again so that its message shows the new count.
            if (dlgWait.isShowing()) {
                dlgWait.cancel();
            }

            // The count runs over imgs.size(), so with two photos plus the add image, the first
            // upload reads (1/3).
            String message = String.format("正在上传 ( %d/%d ) 张图片, 请耐心等待......", position + 1, imgs.size());
            dlgWait.setMessage(message);
            dlgWait.show();
            taskImage.start();
        } else {
            onPostData();
        }
    }


    /**
     * Builds a JSON array string of the uploaded ids in index order, e.g. ["a","b"]; with no
     * uploads it returns "[]".
     */
    private String onImageToJSON() {
        if (imgs != null) {
            String img = null;
            JSONArray data = new JSONArray();
            for (int i = 0; i < uploadedImages.size(); i++) {
                img = uploadedImages.get(i);
                try {
                    data.put(i, img);
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
            return data.toString();
        }
        return null;
    }

    /**
     * Sends the post itself: image ids, tag, location, visibility, type and note go as form pairs
     * to the publish URL. The reply comes back to PublishHandler as CODE_POST_PHOTO.
     */
    private void onPostData() {
        AMapLocation loc = this.app.getLocation();
        if (loc != null) {
            lat = loc.getLatitude();
            lng = loc.getLongitude();
        }

        // datPicture comes from a "bun" extra holding "picture", or is a new PictureItem without
        // one.
        datPicture.setLatitude(lat);
        // Location and note are also copied into datPicture, so the item returned to the caller
        // matches what was sent.
        datPicture.setLongitude(lng);

        String url = String.format("https://xche.example/index.php?m=app&c=picture&a=publish&auid=%s",
                app.getUserItem().getUserKey());
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("imgs", onImageToJSON()));
        // The tag pair is left out when no category was picked or the tag has no id.
        if (tag != null && tag.getItemID() != null) {
            params.add(new BasicNameValuePair("tag", tag.getItemID()));
        }
        params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
        params.add(new BasicNameValuePair("lng", String.valueOf(lng)));
        params.add(new BasicNameValuePair("display", String.valueOf(display)));
        params.add(new BasicNameValuePair("type", String.valueOf(type)));

        if(etNote != null && etNote.getText() != null) {
            String val = etNote.getText().toString();
            datPicture.setNote(val);
            params.add(new BasicNameValuePair("note", val));
        }

        Poster poster = new Poster(url, params, handler, Constants.CODE_POST_PHOTO);
        // Any earlier post thread goes through onStopTask before the new one is started.
        taskPoster = app.onStopTask(taskPoster);

        taskPoster = new Thread(poster);
        taskPoster.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen without setting a result.
        if (id == android.R.id.home) {
            this.finish();
        } else if (id == R.id.action_publish) {
            this.onPostImages();
        } else return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // The last cell is the "add" button: take a new photo with the camera
        if (pos == imgs.size() - 1) {
            // The photo file is named POI_ plus the time and placed in the directory
            // SukeFile.getSDPath returns for "/xche".
            SukeFile dirRoot = new SukeFile("/xche");
            DateFormat df = new DateFormat();
            CharSequence cs = df.format("yyyyMMdd_hhmmss.jpg", Calendar.getInstance(Locale.CHINA));

            String imgPath = String.format("POI_%s", cs);
            File file = new File(dirRoot.getSDPath(), imgPath);
            uriOutputFile = Uri.fromFile(file);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutputFile);
            intent.putExtra("orientation", 0);

            startActivityForResult(intent, Constants.SRV_CODE_CAPTURE);
        }
    }

    /**
     * Routes replies from both poster threads by message code; msg.obj carries the reply body as a
     * string.
     */
    private class PublishHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.CODE_POST_PHOTO:
                    parsePicture((String) msg.obj);
                    break;
                case 1018:
                    parseImage((String) msg.obj);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * A missing code counts as 400 and a missing msg as "KO", so a reply without a code is
         * treated as a failure.
         */
        private void parseImage(String json) {
            if (json != null) {
                try {
                    int code = 400;
                    String msg = "KO";

                    JSONObject obj = new JSONObject(json);
                    if (obj.has("code")) {
                        code = obj.getInt("code");
                    }

                    if (obj.has("msg")) {
                        msg = obj.getString("msg");
                    }

                    // On failure position is left unchanged, so the next publish tap resumes at
                    // the failed image and keeps the ids already uploaded.
                    if (code != 200) {
                        Log.e(TAG, msg);
                        if (dlgWait.isShowing()) {
                            dlgWait.dismiss();
                        }
                        Toast.makeText(PublishActivity.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (obj.has("data")) {
                            String data = obj.getString("data");
                            // The server's id for the image is stored at the same index as its
                            // bitmap, so onImageToJSON lists them in upload order.
                            uploadedImages.add(position, data);
                        }

                        // The bound leaves out the add image at the end of imgs. With [A, B, add],
                        // position goes 0→1 and B is uploaded; it then goes 1→2, which is not
                        // below 2, so the post is sent.
                        if(++position < imgs.size() - 1) {
                            onPostImages();
                        } else {
                            // Resetting position makes the next publish start over and clear
                            // uploadedImages.
                            position = 0;
                            if (dlgWait.isShowing()) {
                                dlgWait.dismiss();
                            }
                            onPostData();
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    // An unparseable reply also leaves position unchanged, so a retry resumes at
                    // this image.
                    if (dlgWait.isShowing()) {
                        dlgWait.dismiss();
                    }
                    Toast.makeText(PublishActivity.this, "图片上传失败", Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * On code 200 the server's pid, if present, goes into the PictureItem. The item goes back
         * under "picture" in a "bun" extra, the same layout onCreate reads.
         */
        private void parsePicture(String json) {
            if (json != null) {
                int code = 400;
                try {
                    String msg = "KO";
                    JSONObject obj = new JSONObject(json);
                    if (obj.has("code")) {
                        code = obj.getInt("code");
                    }

                    if (obj.has("msg")) {
                        msg = obj.getString("msg");
                    }

                    if (code != 200) {
                        // A failed post leaves the screen open; position is already 0, so the next
                        // tap uploads every image again.
                        Toast.makeText(PublishActivity.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent();
                        if (obj.has("pid")) {
                            datPicture.setItemID(obj.getString("pid"));
                        }

                        Bundle bun = new Bundle();
                        bun.putSerializable("picture", datPicture);
                        intent.putExtra("bun", bun);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is only logged, and the screen stays open.
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }
}
