/*
 * Profile screen for the signed-in user. It shows the avatar from cached icon bytes or from a face
 * URL, then fetches a summary keyed by the user key and fills the nickname, licence expiry and
 * counts. Buttons open the sub-screens; results from the user and licence screens refresh the
 * avatar and the expiry text. onCreate configures the shared ImageLoader and onDestroy clears its
 * caches and destroys it; the Downloader thread hands its JSON to MineHandler.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.data.LicenseItem;
import com.ralleno.xche.data.UserItem;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class MineActivity extends Activity {
    public static final String TAG = MineActivity.class.getSimpleName();
    private TjxApp app;
    private UserItem user;
    /**
     * Only one summary download is tracked; onLoadData and onDestroy hand the old one to
     * app.onStopTask.
     */
    private Thread taskLoader;
    private MineHandler handler = new MineHandler();

    private ImageView ivFace;
    private TextView tvNick;
    private TextView tvLicenseExpire;
    private TextView tvVehicleCount;
    private TextView tvFootmarkCount;
    private TextView tvPictureCount;
    private TextView tvMessageCount;
    private TextView tvPeccancyCount;
    private TextView tvFavoriteCount;

    /**
     * Set up in onCreate and used by every avatar display call and by the teardown in onDestroy.
     */
    protected DisplayImageOptions imageOptions;
    protected ImageLoaderConfiguration imageConfig;
    protected ImageLoader imageLoader;

    public void onUserClick(View view) {
        Intent intent = new Intent(MineActivity.this, UserActivity.class);
        startActivityForResult(intent, Constants.SRV_CODE_USER);
    }

    public void onLicenseClick(View view) {
        Intent intent = new Intent(MineActivity.this, LicenseActivity.class);
        startActivityForResult(intent, Constants.SRV_CODE_LICENSE);
    }

    public void onVehicleClick(View view) {
        Intent intent = new Intent(MineActivity.this, VehiclesActivity.class);
        startActivityForResult(intent, Constants.SRV_CODE_VEHICLE);
    }

    @SuppressWarnings("unused")
    public void onWalletClick(View view) {
        Intent intent = new Intent(MineActivity.this, WalletActivity.class);
        startActivityForResult(intent, 10019);
    }

    @SuppressWarnings("unused")
    public void onPeccancyClick(View view) {
        Intent intent = new Intent(MineActivity.this, PeccancyActivity.class);
        startActivityForResult(intent, Constants.SRV_CODE_PECCANCY);
    }

    public void onFavoriteClick(View view) {
        Intent intent = new Intent(MineActivity.this, FavoriteActivity.class);
        startActivityForResult(intent, Constants.SRV_CODE_FAVORITE);
    }

    public void onFootmarkClick(View view) {
        Intent intent = new Intent(MineActivity.this, FootmarkActivity.class);
        startActivity(intent);
    }

    public void onAlbumClick(View view) {
        Intent intent = new Intent(MineActivity.this, AlbumActivity.class);
        startActivity(intent);
    }

    public void onMessageClick(View view) {
        Intent intent = new Intent(MineActivity.this, MessageActivity.class);
        startActivityForResult(intent, Constants.SRV_CODE_MESSAGE);
    }

    public void onHelpClick(View view) {
        // PageActivity reads the address under "url" inside the "bun" bundle.
        Intent intent = new Intent(this, PageActivity.class);
        Bundle bun = new Bundle();
        bun.putString("url",
                "http://api.example/index.php?m=app&c=index&a=help");
        intent.putExtra("bun", bun);
        startActivity(intent);
    }

    public void onSettingClick(View view) {
        Intent intent = new Intent(MineActivity.this, SettingsActivity.class);
        startActivityForResult(intent, Constants.SRV_CODE_SETTING);
    }

    /**
     * The user key goes into the query as %s; a null key would be written as the text "null".
     */
    public void onLoadData() {
        taskLoader = app.onStopTask(taskLoader);
        String url = String
                .format("http://api.example/index.php?m=app&c=user&a=index&auid=%s",
                        app.getUserItem().getUserKey());
        Downloader loader = new Downloader(url, handler,
                Constants.TRANS_CODE_MINE);
        taskLoader = new Thread(loader);
        taskLoader.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        app = (TjxApp) getApplication();

        ActionBar bar = getActionBar();
        // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(false);

        // Empty or failed images fall back to the launcher icon, and images are cached in memory
        // and on disk. Only one size per URI is kept in memory, disk files get MD5 names, and LIFO
        // loads the newest request first.
        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        imageConfig = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(imageOptions)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        imageLoader.init(imageConfig);

        ivFace = (ImageView) findViewById(R.id.ivMyFace);
        tvNick = (TextView) findViewById(R.id.tvMyNick);
        tvLicenseExpire = (TextView) findViewById(R.id.tvLicenseExpire);
        tvVehicleCount = (TextView) findViewById(R.id.tvVehicleCount);
        tvFootmarkCount = (TextView) findViewById(R.id.tvFootmarkCount);
        tvPictureCount = (TextView) findViewById(R.id.tvAlbumCount);
        tvMessageCount = (TextView) findViewById(R.id.tvMessageCount);

        user = app.getUserItem();
        // Cached icon bytes take priority over the face URL; the whole array is decoded.
        if (user.getIcon() != null) {
            ivFace.setImageBitmap(BitmapFactory.decodeByteArray(
                    user.getIcon(), 0, user.getIcon().length));
        } else if (user.getFace() != null) {
            imageLoader.displayImage(user.getFace(), ivFace, imageOptions);
        }

        // Called after the views are bound, because parseMine writes into them.
        onLoadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the download and drops any queued reply, so parseMine does not touch views after
        // teardown.
        taskLoader = app.onStopTask(taskLoader);
        handler.removeMessages(Constants.TRANS_CODE_MINE);
        // The cache-clearing calls need a configured loader, so it is initialised again if
        // something already released it.
        if (!imageLoader.isInited()) {
            imageLoader.init(imageConfig);
        }
        // Both caches are emptied and the loader destroyed, so the next onCreate sets it up from
        // scratch.
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
        imageLoader.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.SRV_CODE_USER) {
            if (resultCode == Activity.RESULT_OK) {
                // Re-reads the user from the app after the user screen saves, using the same
                // icon-before-URL order as onCreate.
                user = app.getUserItem();
                if (user.getIcon() != null) {
                    ivFace.setImageBitmap(BitmapFactory.decodeByteArray(
                            user.getIcon(), 0, user.getIcon().length));
                } else if (user.getFace() != null) {
                    imageLoader.displayImage(user.getFace(), ivFace,
                            imageOptions);
                }
            }
        } else if (requestCode == Constants.SRV_CODE_LICENSE) {
            // The licence screen returns a LicenseItem under "license" inside "bun"; the text
            // changes only when validFor is not null.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.hasExtra("bun")) {
                    Bundle bun = data.getBundleExtra("bun");

                    if (bun.containsKey("license")) {
                        LicenseItem dataLicense = (LicenseItem) bun.getSerializable("license");
                        if (dataLicense.getValidFor() != null) {
                            tvLicenseExpire.setText(dataLicense.getValidFor());
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean done = true;
        // Home finishes the screen and reports it handled; any other item goes to the default
        // handling.
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
        } else {
            done = super.onOptionsItemSelected(menuItem);
        }
        return done;
    }

    /**
     * Created during construction on the main thread, so parseMine can update views directly.
     */
    private class MineHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Constants.TRANS_CODE_MINE) {
                parseMine((String) msg.obj);
            } else {
                super.handleMessage(msg);
            }
        }

        private void parseMine(String json) {
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    // Missing fields default to code 500 and message "KO"; any non-200 reply is
                    // only logged.
                    int code = 500;
                    String msg = "KO";
                    JSONObject data = null;
                    String val;

                    if (obj.has("code")) code = obj.getInt("code");
                    if (obj.has("msg")) msg = obj.getString("msg");
                    if (code != 200) {
                        Log.e(TAG, msg);
                    } else {

                        if (obj.has("data")) data = obj.getJSONObject("data");

                        if (data != null) {

                            if (data.has("face")) {
                                val = data.getString("face");
                                // The first character is dropped and the rest appended to the
                                // server base, e.g. "./u/a.jpg" becomes base + "/u/a.jpg". A blank
                                // value keeps the current avatar.
                                if (val != null && val.trim().length() > 0) {
                                    String face = "http://api.example"
                                            + val.substring(1);
                                    imageLoader.displayImage(face, ivFace,
                                            imageOptions);
                                }
                            }

                            if (data.has("nick")) {
                                val = data.getString("nick");
                                tvNick.setText(val);
                            }

                            if (data.has("license")) {
                                val = data.getString("license");
                                // A blank licence value shows a fixed placeholder instead of an
                                // empty field.
                                if (val.trim().length() > 0) {
                                    tvLicenseExpire.setText(val);
                                } else {
                                    tvLicenseExpire.setText("未填写");
                                }

                            }

                            if (data.has("vehicle")) {
                                val = data.getString("vehicle");
                                // Counts are shown as sent, followed by a unit, e.g. "3" becomes
                                // "3 辆".
                                tvVehicleCount.setText(val + " 辆");
                            }

                            if (data.has("footmark")) {
                                val = data.getString("footmark");
                                tvFootmarkCount.setText(val + " 条");
                            }

                            if (data.has("picture")) {
                                val = data.getString("picture");
                                tvPictureCount.setText(val + " 条");
                            }

                            if (data.has("message")) {
                                val = data.getString("message");
                                tvMessageCount.setText(val + " 条");
                            }
                        }
                    }

                } catch (JSONException e) {
                    // Fields set before the failing key keep their new values.
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }

}
