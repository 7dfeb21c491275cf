/*
 * Shows one picture item passed in through the intent's "bun" bundle under "picture". onCreate
 * starts a background Downloader for the item's detail, and the Downloader reports back through
 * the PhotoHandler field. Each reply's msg.what selects a parser, which reads a JSON envelope of
 * code, msg and data and then updates the note, gallery, image count or like icon, or opens the
 * trace screen for travel data. onStart reverse-geocodes the item's coordinates, and
 * onRegeocodeSearched writes the result into the address label. The like request, the travel
 * button and Up are handled separately.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.data.GalleryItem;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.plugin.view.GalleryView;
import com.ralleno.xche.data.PictureItem;
import com.ralleno.xche.data.TravelItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends Activity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener
{
    private TjxApp app ;
    /**
     * Each background request keeps its thread here; before starting a new request the previous
     * thread is handed to app.onStopTask and replaced with what that returns.
     */
    private Thread taskLoader ;
    private Thread taskUp ;
    private Thread taskTravel ;

    private ImageView btnGood ;
    private TextView tvAddress ;
    private TextView tvNote ;
    private TextView tvCount ;
    private GalleryView gvPhoto ;
    private ImageView btnTravel ;

    /**
     * Set in onCreate, either from the intent or as an empty item; it stays null only if the
     * bundle holds a null "picture" value.
     */
    private PictureItem datPicture ;

    int tid = 0 ;

    /**
     * Sends the like request for the current item when the user has a key; otherwise it opens the
     * sign-in screen for a result under SRV_CODE_SIGNIN. The reply comes back under
     * CODE_POST_PICTURE_UP and is handled by parseUp.
     */
    public void onUpClick(View view)
    {
        if (datPicture.getItemID() == null)
        {
            Log.e(TAG, "未知的图片信息");
        }
        else
        {
            if (app != null)
            {
                if (app.getUserItem().getUserKey() != null)
                {
                    String url = String.format("https://xche.example/index.php?m=app&c=picture&a=updone&id=%s&&auid=%s", datPicture.getItemID(), app.getUserItem().getUserKey()) ;
                    // The request carries both the item ID and the user key; the Downloader posts
                    // its response to handler with the given code.
                    Downloader loader = new Downloader(url, handler, Constants.CODE_POST_PICTURE_UP) ;

                    taskUp = app.onStopTask(taskUp) ;
                    taskUp = new Thread(loader) ;
                    taskUp.start() ;
                }
                else
                {
                    Intent intent = new Intent(this, SigninActivity.class) ;
                    startActivityForResult(intent, Constants.SRV_CODE_SIGNIN) ;
                }
            }
        }
    }

    /**
     * Created as a field initializer, so it is bound to the looper of the thread that constructs
     * the activity; that lets the parse methods update views directly.
     */
    private PhotoHandler handler = new PhotoHandler() ;

    private class PhotoHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Each case casts msg.obj to String; a null response is ignored inside each parser.
            switch (msg.what)
            {
                case Constants.TRANS_CODE_PICTURE:
                    parsePicture((String)msg.obj) ;
                    break ;

                case Constants.TRANS_CODE_TRAVEL:
                    parseTravel((String)msg.obj) ;
                    break ;

                case Constants.CODE_POST_PICTURE_UP:
                    parseUp((String)msg.obj) ;
                    break ;

                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Defaults of 500 and "KO" mean a reply without "code" counts as a failure and shows "KO".
         * On code 200, a "data" value of 1 shows the filled like icon and anything else (a missing
         * "data" reads as 0) shows the outline icon. For example, {"code":200,"data":1} gives the
         * filled icon. Malformed JSON is swallowed without any message.
         */
        private void parseUp(String response)
        {
            if (response != null)
            {
                try
                {
                    JSONObject json = new JSONObject(response) ;

                    int result = 500 ;
                    String msg = "KO" ;

                    if (json.has("code"))
                    {
                        result = json.getInt("code") ;
                    }

                    if (json.has("msg"))
                    {
                        msg = json.getString("msg") ;
                    }

                    if (result != 200)
                    {
                        Toast.makeText(PhotoActivity.this, msg, Toast.LENGTH_LONG).show() ;
                    }
                    else
                    {
                        result = 0 ;

                        if (json.has("data"))
                        {
                            result = json.getInt("data") ;
                        }

                        if (result == 1)
                        {
                            btnGood.setImageResource(R.drawable.ic_actioned_good);
                        }
                        else
                        {
                            btnGood.setImageResource(R.drawable.ic_action_good);
                        }
                    }
                }
                catch (JSONException ex)
                {

                }
            }
        }

        /**
         * Uses the same envelope as parseUp. On success it copies only the keys present in "data"
         * into a TravelItem, with distance read as a long, and opens TraceActivity with the item
         * stored under "travel" in a "bun" bundle. A success reply without "data" does nothing.
         */
        private void parseTravel(String response)
        {
            if (response != null)
            {
                try
                {
                    JSONObject json = new JSONObject(response) ;
                    int code = 500 ;
                    String msg = "KO" ;

                    if (json.has("code"))
                    {
                        code = json.getInt("code") ;
                    }

                    if (json.has("msg"))
                    {
                        msg = json.getString("msg") ;
                    }

                    if (code != 200)
                    {
                        Toast.makeText(PhotoActivity.this, msg, Toast.LENGTH_LONG).show() ;
                    }
                    else
                    {
                        JSONObject dat = null ;

                        if (json.has("data"))
                        {
                            dat = json.getJSONObject("data") ;
                        }

                        if (dat != null)
                        {
                            TravelItem datTravel = new TravelItem() ;

                            if (dat.has("id"))
                            {
                                datTravel.setItemID(dat.getString("id")) ;
                            }

                            if (dat.has("max_speed"))
                            {
                                datTravel.setMaxSpeed(dat.getString("max_speed"));
                            }

                            if (dat.has("mean_speed"))
                            {
                                datTravel.setMeanSpeed(dat.getString("mean_speed")) ;
                            }

                            if (dat.has("point_start"))
                            {
                                datTravel.setPointStart(dat.getString("point_start")) ;
                            }

                            if (dat.has("point_end"))
                            {
                                datTravel.setPointEnd(dat.getString("point_end")) ;
                            }

                            if (dat.has("distance"))
                            {
                                datTravel.setDistance(dat.getLong("distance")) ;
                            }

                            Intent intent = new Intent(PhotoActivity.this, TraceActivity.class) ;

                            Bundle bun = new Bundle() ;
                            bun.putSerializable("travel", datTravel) ;
                            intent.putExtra("bun", bun) ;

                            startActivity(intent) ;
                        }
                    }
                }
                catch (JSONException ex)
                {
                    // Unlike the other parsers, malformed travel JSON is logged.
                    Log.e(TAG, ex.getLocalizedMessage()) ;
                }
            }
        }

        /**
         * On a non-200 code it shows a fixed failure toast and ignores "msg". On success it fills
         * the note, the gallery, the count and the like icon from whichever of "note", "imgs" and
         * "updone" are present; absent keys leave their views as the layout set them.
         */
        private void parsePicture(String response)
        {
            if (response != null)
            {
                try
                {
                    JSONObject json = new JSONObject(response) ;
                    int code = 500 ;

                    if (json.has("code"))
                    {
                        code = json.getInt("code") ;
                    }

                    if (json.has("msg"))
                    {
                        json.getString("msg") ;
                    }

                    if (code != 200)
                    {
                        Toast.makeText(PhotoActivity.this, "数据加载失败......", Toast.LENGTH_LONG).show() ;
                    }
                    else
                    {
                        JSONObject obj = null ;

                        if (json.has("data"))
                        {
                            obj = json.getJSONObject("data") ;
                        }

                        if (obj != null)
                        {
                            String s ;

                            if (obj.has("note"))
                            {
                                s = obj.getString("note") ;
                                // An empty note hides the label rather than showing blank space.
                                if (s != null && s.length() > 0)
                                {
                                    tvNote.setText(s) ;
                                }
                                else
                                {
                                    tvNote.setVisibility(View.GONE) ;
                                }
                            }

                            if (obj.has("imgs"))
                            {
                                s = obj.getString("imgs") ;
                                // The item parses the raw "imgs" string itself; only the list it
                                // returns is used here.
                                datPicture.setImages(s) ;

                                int count = 0 ;
                                ArrayList<String> imgs = datPicture.getImages() ;
                                if (imgs != null)
                                {
                                    // The count includes empty entries, but the gallery skips
                                    // them. For example, three entries with one empty show 3 while
                                    // the gallery gets 2 images.
                                    count = imgs.size() ;

                                    ArrayList<GalleryItem> images = new ArrayList<GalleryItem>() ;

                                    for (int i = 0 ; i < imgs.size() ; i++)
                                    {
                                        String img = imgs.get(i) ;

                                        if (img.length() > 0)
                                        {
                                            // Entries are relative paths, so the host prefix is
                                            // added before display.
                                            GalleryItem item = new GalleryItem("http://xche.example" + img) ;
                                            images.add(item) ;
                                        }
                                    }

                                    gvPhoto.initData(images, ImageView.ScaleType.FIT_CENTER);
                                }

                                // When the item yields no list, the count shows 0 and the gallery
                                // is left untouched.
                                tvCount.setText(String.valueOf(count));
                            }

                            if (obj.has("updone"))
                            {
                                int upped = obj.getInt("updone") ;

                                // Stored on the item so it travels with the item when it is passed
                                // to the map screen.
                                datPicture.setUpped(upped) ;

                                if (upped == 1)
                                {
                                    btnGood.setImageResource(R.drawable.ic_actioned_good);
                                }
                                else
                                {
                                    btnGood.setImageResource(R.drawable.ic_action_good);
                                }
                            }
                        }
                    }
                }
                catch (JSONException ex)
                {

                }
            }
        }
    }

    private static final String TAG = PhotoActivity.class.getSimpleName() ;

    /**
     * Does nothing without an item ID, so an empty PictureItem never triggers a request; the reply
     * is routed to parsePicture.
     */
    private void onLoadData()
    {
        if (datPicture != null && datPicture.getItemID() != null)
        {
            String url = String.format("http://xche.example/index.php?m=app&c=picture&a=detail&id=%s", datPicture.getItemID()) ;
            Downloader loader = new Downloader(url, handler, Constants.TRANS_CODE_PICTURE) ;

            taskLoader = app.onStopTask(taskLoader) ;
            taskLoader = new Thread(loader) ;
            taskLoader.start() ;
        }
    }

    @Override
     protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState) ;

        setContentView(R.layout.activity_photo) ;

        app = (TjxApp)getApplication() ;

        ActionBar bar = getActionBar() ;
        bar.setDisplayHomeAsUpEnabled(true) ;
        bar.setDisplayShowHomeEnabled(false) ;

        btnGood = (ImageView)findViewById(R.id.btnGood) ;
        tvAddress = (TextView)findViewById(R.id.tvAddress) ;
        gvPhoto = (GalleryView)findViewById(R.id.gvPhoto) ;
        tvNote = (TextView)findViewById(R.id.tvNote) ;
        tvCount = (TextView)findViewById(R.id.tvImageCount) ;
        btnTravel = (ImageView)findViewById(R.id.btnTravel) ;

        btnTravel.setOnClickListener(this) ;

        Bundle bun = getIntent().getBundleExtra("bun") ;
        // Without a "picture" entry, an empty item is used and no detail request is made.
        if (bun != null && bun.containsKey("picture"))
        {
            datPicture = (PictureItem)bun.getSerializable("picture") ;
            if (datPicture != null)
            {
                onLoadData() ;
            }
        }
        else
        {
            datPicture = new PictureItem() ;
        }
    }

    @Override
    protected void onStart()
    {
        // Runs each time the activity becomes visible, so the address lookup repeats when the user
        // returns to this screen.
        super.onStart() ;

        if (datPicture != null)
        {
            if (datPicture.buildLatLonPoint() != null)
            {
                GeocodeSearch geocoderSearch = new GeocodeSearch(this) ;

                geocoderSearch.setOnGeocodeSearchListener(this) ;
                // Asks for AMap-coordinate results around the item's point with a radius of 100;
                // the answer arrives asynchronously in onRegeocodeSearched.
                RegeocodeQuery query = new RegeocodeQuery(datPicture.buildLatLonPoint(), 100f, GeocodeSearch.AMAP) ;

                geocoderSearch.getFromLocationAsyn(query) ;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false ;

        int id = item.getItemId() ;
        if (id == android.R.id.home)
        {
            finish() ;
            retVal = true ;
        }
        else
        {
            retVal = super.onOptionsItemSelected(item) ;
        }

        return retVal ;
    }

    @Override
    public void onClick(View view)
    {
        // Passes the whole current item, including any like state stored by parsePicture, to the
        // map dialog.
        if (view.getId() == R.id.btnTravel)
        {
            Bundle bun = new Bundle() ;
            bun.putSerializable("picture", datPicture) ;

            Intent intent = new Intent(this, MapDialogActivity.class) ;
            intent.putExtra("bun", bun) ;
            startActivity(intent) ;
        }
    }

    /**
     * Required by the listener interface; only reverse lookups are made here, so forward results
     * are not handled.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode)
    {

    }

    /**
     * Any code other than 1000 shows the fixed fallback text. Otherwise the label reads province,
     * " - ", formatted address, and, when POIs exist, " - ", the first POI's title and a fixed
     * suffix. For example, P, F and POI X give "P - F - X" plus the suffix.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode)
    {
        String addr = "未知地点" ;

        if (rCode != 1000)
        {
            tvAddress.setText(addr) ;
        }
        else
        {
            RegeocodeAddress obj = regeocodeResult.getRegeocodeAddress() ;

            addr = obj.getProvince() + " - " + obj.getFormatAddress() ;

            List<PoiItem> items = obj.getPois() ;
            if (items.size() > 0)
            {
                PoiItem item = items.get(0) ;

                addr += " - " + item.getTitle() + "附近" ;
            }

            tvAddress.setText(addr) ;
        }
    }
}
