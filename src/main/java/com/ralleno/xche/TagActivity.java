/*
 * Lets the user pick a tag and returns it to the caller as a result; the tag comes from a
 * recommended grid, from a paged list, or is typed in as a new one. onCreate makes this activity
 * the click listener of both views and calls onLoadData, which starts two Downloader threads.
 * Their replies reach TagHandler on the main thread, keyed by transfer code. A click or search
 * sets tagSelected and calls onPostTag, which posts either a new title or a hit for an existing
 * ID. The handler then puts tagSelected into the result Intent and finishes, so the selection must
 * stay as it is until the post reply arrives.
 */
package com.ralleno.xche;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.plugin.util.Poster;
import com.ralleno.plugin.view.FixGridView;
import com.ralleno.plugin.view.FixListView;
import com.ralleno.xche.adapter.TagAdapter;
import com.ralleno.xche.adapter.TagRecommendAdapter;
import com.ralleno.xche.data.TagItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = TagActivity.class.getSimpleName();

    /**
     * Tags loaded from the paged list endpoint; each reply is appended here, and click positions
     * from flvTag index into this list directly.
     */
    private List<TagItem> dataTag = new ArrayList<TagItem>();
    /**
     * Total reported by the server's "count" field, stored by parseTag.
     */
    private int cntTag = 0;
    /**
     * Page number sent with the tag list request, starting at 1.
     */
    private int pageTag = 1;
    private List<TagItem> dataRecommend = new ArrayList<TagItem>();
    /**
     * The tag being chosen; null means nothing was picked, and onPostTag then finishes without
     * setting a result.
     */
    private TagItem tagSelected = null;

    private EditText etTag;
    private FixGridView fgvRecommend;
    private FixListView flvTag;

    private TagAdapter adpTag;
    private TagRecommendAdapter adpRecommend;

    private Thread taskPoster;
    private Thread taskTagLoader;
    private Thread taskRecommendLoader;
    private TjxApp app;

    /**
     * Created while the activity is constructed on the main thread, so its messages run there and
     * may touch the views and the lists above.
     */
    private TagHandler handler = new TagHandler();

    public void onBackClick(View v) {
	this.finish();
    }

    /**
     * Starts from an empty TagItem so that onPostTag takes its add branch when the item has no ID,
     * which posts the text typed into etTag.
     */
    public void onSearchClick(View v) {
	tagSelected = new TagItem();
	onPostTag();
    }

    /**
     * Issues the recommend request and the tag list request in parallel. Each earlier thread in
     * the same slot is first handed to app.onStopTask. The list URL carries pageTag and the
     * current user's key.
     */
    public void onLoadData() {
	String url = "http://app.example/index.php?m=app&c=tag&a=recommends";

	Downloader d = new Downloader(url, handler, Constants.TRANS_CODE_TAG_RECOMMEND);
	taskRecommendLoader = app.onStopTask(taskRecommendLoader);
	taskRecommendLoader = new Thread(d);
	taskRecommendLoader.start();

	url = String.format("http://app.example/index.php?m=app&c=tag&a=index&page=%d&auid=%s", pageTag,
		app.getUserItem().getUserKey());
	
	d = new Downloader(url, handler, Constants.TRANS_CODE_TAG);
	taskTagLoader = app.onStopTask(taskTagLoader);
	taskTagLoader = new Thread(d);
	taskTagLoader.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_tag);

	app = (TjxApp) getApplication();

	etTag = (EditText) findViewById(R.id.etTag);

	fgvRecommend = (FixGridView) findViewById(R.id.fgvRecommend);
	// The string tags let onItemClick tell the two views apart; they must match the literals
	// compared there.
	fgvRecommend.setTag("recommend");
	fgvRecommend.setOnItemClickListener(this);
	adpRecommend = new TagRecommendAdapter(this);
	fgvRecommend.setAdapter(adpRecommend);

	flvTag = (FixListView) findViewById(R.id.flvTag);
	flvTag.setTag("tag");
	flvTag.setOnItemClickListener(this);
	adpTag = new TagAdapter(this);
	flvTag.setAdapter(adpTag);

	onLoadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// A view with any other tag leaves tagSelected as it was before onPostTag runs.
	if (parent.getTag().equals("recommend"))
	    tagSelected = dataRecommend.get(position);
	else if (parent.getTag().equals("tag"))
	    tagSelected = dataTag.get(position);
	
	onPostTag();
    }

    /**
     * Three cases. No selection finishes with the default canceled result. An item without an ID
     * is created on the server by posting the typed title, and the reply comes back under
     * CODE_POST_TAG. An existing item gets its hit counted by posting its ID, and the reply comes
     * back under CODE_POST_TAG_HITS. Only one post thread slot is kept, so a new post takes the
     * place of the previous one.
     */
    private void onPostTag() {
	if (tagSelected == null)
	    this.finish();
	else if (tagSelected.getItemID() == null) {
	    String url = String.format("http://app.example/index.php?m=app&c=tag&a=add&auid=%s", app
		    .getUserItem().getUserKey());
	    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("title", etTag.getText().toString()));
	    Poster p = new Poster(url, params, handler, Constants.CODE_POST_TAG);
	    taskPoster = app.onStopTask(taskPoster);
	    taskPoster = new Thread(p);
	    taskPoster.start();
	}
	else {
	    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("id", tagSelected.getItemID()));
	    Poster p = new Poster("http://app.example/index.php?m=app&c=tag&a=hits", params, handler,
		    Constants.CODE_POST_TAG_HITS);
	    taskPoster = app.onStopTask(taskPoster);
	    taskPoster = new Thread(p);
	    taskPoster.start();
	}
    }

    private class TagHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	    if (msg.what == Constants.TRANS_CODE_TAG) {
		parseTag((String) msg.obj);
	    } else if (msg.what == Constants.CODE_POST_TAG) {
		parseTagPoster((String) msg.obj);
	    } else if(msg.what == Constants.TRANS_CODE_TAG_RECOMMEND)
		parseRecommend((String) msg.obj);
	    else if (msg.what == Constants.CODE_POST_TAG_HITS) {
		// The hit reply body is not read. The already known tagSelected is returned in a Bundle
		// under "tag", wrapped as the "bun" extra.
		Intent intent = new Intent();
		Bundle bun = new Bundle();
		bun.putSerializable("tag", tagSelected);
		intent.putExtra("bun", bun);
		setResult(RESULT_OK, intent);
		finish();
	    }
	    else
		super.handleMessage(msg);
	}

	/**
	 * Every parser reads "code" and "msg" with defaults of 500 and a load failure message, so a
	 * reply without "code" counts as an error and is only logged.
	 */
	private void parseRecommend(String json) {
	    if (json != null) {
		try {
		    JSONObject jRoot = new JSONObject(json);
		    int code = 500;
		    String msg = "数据加载失败!";
		    JSONArray jData = null;
		    if (jRoot.has("code"))
			code = jRoot.getInt("code");
		    if (jRoot.has("msg"))
			msg = jRoot.getString("msg");

		    if (code != 200)
			Log.e(TAG, msg);
		    else {
			if(jRoot.has("data"))
			    jData = jRoot.getJSONArray("data");
			
			if(jData != null) {
			    for(int i=0; i<jData.length(); i++) {
				JSONObject jItem = jData.getJSONObject(i);
				TagItem item = new TagItem();
				if(jItem.has("id"))
				    item.setItemID(jItem.getString("id"));
				if(jItem.has("title"))
				    item.setTitle(jItem.getString("title"));
				if(jItem.has("hits"))
				    item.setHits(jItem.getString("hits"));
				
				// Items are inserted at their index within the reply: position i of the array goes
				// to position i of the list.
				dataRecommend.add(i, item);
			    }
			    
			    adpRecommend.setItems(dataRecommend);
			}
		    }
		} catch (JSONException e) {
		    Log.e(TAG, e.getLocalizedMessage());
		}
	    }
	}

	private void parseTag(String json) {
	    if (json != null) {
		try {
		    JSONObject jRoot = new JSONObject(json);
		    int code = 500;
		    String msg = "数据加载失败!";
		    JSONArray jData = null;
		    if (jRoot.has("code"))
			code = jRoot.getInt("code");
		    if (jRoot.has("msg"))
			msg = jRoot.getString("msg");

		    if (code != 200)
			Log.e(TAG, msg);
		    else {
			if (jRoot.has("count"))
			    cntTag = jRoot.getInt("count");
			if (jRoot.has("data"))
			    jData = jRoot.getJSONArray("data");
			if (jData != null) {
			    // New items go after those already held; with 20 loaded and a 10-item reply, they
			    // fill positions 20 to 29.
			    int cnt = dataTag.size();
			    for (int i = 0; i < jData.length(); i++) {
				JSONObject jItem = jData.getJSONObject(i);
				TagItem item = new TagItem();
				if (jItem.has("id"))
				    item.setItemID(jItem.getString("id"));
				if (jItem.has("title"))
				    item.setTitle(jItem.getString("title"));
				if(jItem.has("hits"))
				    item.setHits(jItem.getString("hits"));

				dataTag.add(cnt + i, item);
			    }
			    // The adapter is given the same list instance each time it is refilled.
			    adpTag.setItems(dataTag);
			}
		    }
		} catch (JSONException e) {
		    Log.e(TAG, e.getLocalizedMessage());
		}
	    }
	}

	/**
	 * The add reply carries the created tag as an object in "data". Its "id" and "title" overwrite
	 * those on tagSelected, so the caller gets the server's version. Without "data" nothing is
	 * returned and the activity stays open.
	 */
	private void parseTagPoster(String json) {
	    if (json != null) {
		try {
		    JSONObject jRoot = new JSONObject(json);
		    int code = 500;
		    String msg = "数据加载失败!";
		    JSONObject jData = null;
		    if (jRoot.has("code"))
			code = jRoot.getInt("code");
		    if (jRoot.has("msg"))
			msg = jRoot.getString("msg");

		    if (code != 200)
			Log.e(TAG, msg);
		    else {
			if (jRoot.has("data"))
			    jData = jRoot.getJSONObject("data");

			if (jData != null) {
			    if (tagSelected == null)
				tagSelected = new TagItem();
			    if (jData.has("id"))
				tagSelected.setItemID(jData
					.getString("id"));
			    if (jData.has("title"))
				tagSelected.setTitle(jData
					.getString("title"));

			    Intent intent = new Intent();
			    Bundle bun = new Bundle();
			    bun.putSerializable("tag", tagSelected);
			    intent.putExtra("bun", bun);

			    setResult(RESULT_OK, intent);
			    finish();
			}
		    }
		} catch (JSONException e) {
		    Log.e(TAG, e.getLocalizedMessage());
		}
	    }
	}

    }

}
