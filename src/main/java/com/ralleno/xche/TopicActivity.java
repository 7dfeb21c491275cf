/*
 * Shows a horizontally laid out row of topic categories above a paged list of topics, and opens a
 * topic's detail page when it is tapped. onCreate seeds the category list with a fixed entry of ID
 * "0", then starts the category download and the first topic page for that entry. TopicHandler
 * receives both replies on the main thread. It appends categories and rebuilds the grid, or
 * appends topics to datTopics. Choosing a category resets page, count and the list before loading
 * again. Each idle scroll requests the next page while the server's count exceeds the number of
 * topics held.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ralleno.app.Constants;
import com.ralleno.app.TjxApp;
import com.ralleno.data.BaseItem;
import com.ralleno.plugin.util.Downloader;
import com.ralleno.xche.adapter.CategoryAdapter;
import com.ralleno.xche.adapter.TopicAdapter;
import com.ralleno.xche.data.TopicItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicActivity extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private static final String TAG = TopicActivity.class.getSimpleName();

    private TopicAdapter adpTopic;
    private CategoryAdapter adpCategory;

    private ListView lvTopics;
    private GridView gvCategory;

    /**
     * Topics for the current category across all loaded pages; list click positions index into
     * this list.
     */
    private List<TopicItem> datTopics = new ArrayList<TopicItem>();
    private List<BaseItem> datCategory = new ArrayList<BaseItem>();

    /**
     * Page sent with the next topic request; reset to 1 when the category changes.
     */
    private int page = 1;
    /**
     * Total topics the server reports for the current category. It stays 0 until a reply sets it,
     * and while it is 0 no further pages are requested.
     */
    private int count = 0;
    /**
     * ID of the current category; "0" is the fixed first entry added in onCreate.
     */
    private String sCate = "0";

    private TjxApp app;
    private TopicHandler handler = new TopicHandler();
    private Thread taskCategory;
    private Thread taskTopic;

    /**
     * The category list is fetched once; its reply arrives as TRANS_CODE_TOPIC_CATEGORY.
     */
    private void onLoadCategory() {
	String sUrl = "http://app.example/index.php?m=app&c=blog&a=category";
	Downloader d = new Downloader(sUrl, handler, Constants.TRANS_CODE_TOPIC_CATEGORY);
	taskCategory = new Thread(d);
	taskCategory.start();
    }

    /**
     * Reads the current page field, so callers must set page before calling. The previous topic
     * thread is passed to app.onStopTask before the new one starts.
     */
    private void onLoadTopic(String cate) {
	String sUrl = String.format("http://app.example/index.php?m=app&c=blog&a=index&cate=%s&page=%d", cate, page);

	taskTopic = app.onStopTask(taskTopic);
	Downloader d = new Downloader(sUrl, handler, Constants.TRANS_CODE_TOPIC);
	taskTopic = new Thread(d);
	taskTopic.start();
    }

    /**
     * Lays the categories out as one row with one column per item, so the grid is as wide as all
     * of them together and does not wrap. Widths are given in dp and turned into pixels by the
     * display density.
     */
    private void setGridView() {
	int size = datCategory.size();
	int itemWidthDp = 60;

	// 根据屏幕密度计算GridView总宽度和每个item宽度
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	float density = dm.density;
	// Each column gets 64dp of row width for a 60dp column; with 5 categories at density 2.0, the
	// grid is 640 px wide and each column is 120 px.
	int gridviewWidth = (int) (size * 64 * density);
	int itemWidth = (int) (itemWidthDp * density);

	// 设置GridView每列的宽高
	// 设置和屏幕适应的参数
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth,
		LinearLayout.LayoutParams.MATCH_PARENT);
	gvCategory.setLayoutParams(params);
	gvCategory.setColumnWidth(itemWidth); // 设置每列宽度
	// This spacing is in pixels and is not scaled by density.
	gvCategory.setHorizontalSpacing(5); // 设置每列间隔
	gvCategory.setStretchMode(GridView.NO_STRETCH);
	gvCategory.setNumColumns(size); // 设置列数量=列表集合数

	// 设置数据适配器
	adpCategory = new CategoryAdapter(this, datCategory);
	gvCategory.setAdapter(adpCategory);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_topic);

	app = (TjxApp) getApplication();

	ActionBar bar = getActionBar();
	bar.setDisplayHomeAsUpEnabled(true);
	bar.setDisplayShowHomeEnabled(false);

	lvTopics = (ListView) findViewById(R.id.lvTopics);
	lvTopics.setOnItemClickListener(this);
	lvTopics.setOnScrollListener(this);
	adpTopic = new TopicAdapter(this);
	lvTopics.setAdapter(adpTopic);

	gvCategory = (GridView) findViewById(R.id.gvCategory);
	gvCategory.setOnItemClickListener(this);

	// The fixed first category is added before the download, so downloaded categories follow it at
	// index 1 and above.
	BaseItem cate = new BaseItem();
	cate.setItemID("0");
	cate.setTitle("推荐");
	datCategory.add(0, cate);

	onLoadCategory();
	onLoadTopic("0");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean ret = true;
	switch (item.getItemId()) {
	case android.R.id.home: {
	    this.finish();
	    break;
	}
	default:
	    ret = super.onOptionsItemSelected(item);
	    break;
	}
	return ret;
    }

    @Override
    public void onScrollStateChanged(AbsListView v, int state) {
	// Only an idle scroll state triggers paging. With count 45 and 20 topics loaded, page goes
	// from 1 to 2 and that page is requested for sCate.
	if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && count > datTopics.size()) {
	    page++;
	    onLoadTopic(sCate);
	}
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Copied into a final local so the posted Runnable can read it.
	final int pos = position;

	int parentId = parent.getId();
	if (parentId == R.id.gvCategory) {
	    // The selection highlight is posted to the grid's queue, so it runs after this click has
	    // been handled.
	    gvCategory.post(new Runnable() {
		@Override
		public void run() {
		    CategoryAdapter adp = (CategoryAdapter) gvCategory.getAdapter();
		    adp.setSelected(pos);
		}
	    });

	    BaseItem category = datCategory.get(position);
	    sCate = category.getItemID();

	    // The list is cleared and count zeroed before the request, so the reply starts a fresh
	    // list and no paging happens for the old category in the meantime.
	    datTopics.clear();
	    page = 1;
	    count = 0;
	    // A category without an ID loads nothing, and the adapter is shown the now empty list.
	    if (sCate != null)
		onLoadTopic(sCate);
	    else
		adpTopic.setItems(datTopics);
	} else if (parentId == R.id.lvTopics && datTopics != null) {
	    TopicItem topic = datTopics.get(position);
	    Bundle bun = new Bundle();
	    // The detail URL is built from the topic's ID. The topic's own url only decides whether a
	    // URL is passed at all; otherwise PageActivity receives an empty bundle.
	    if (topic.getUrl() != null)
		bun.putString(
			"url",
			String.format(
				"http://app.example/index.php?m=app&c=blog&a=detail&id=%s",
				topic.getItemID()));
	    Intent intent = new Intent(this, PageActivity.class);
	    intent.putExtra("bun", bun);
	    startActivity(intent);
	}
    }

    // *******************************************************************************
    //
    // 异步消息
    //
    // *******************************************************************************
    private class TopicHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case Constants.TRANS_CODE_TOPIC_CATEGORY:
		parseCategory((String) msg.obj);
		break;
	    case Constants.TRANS_CODE_TOPIC:
		parseTopic((String) msg.obj);
		break;
	    default:
		super.handleMessage(msg);
	    }
	}

	/**
	 * Appends each entry of "data" using its "id" and "name"; the "count" value is read but not
	 * kept. JSON errors are caught and dropped, which leaves the categories already added in
	 * place.
	 */
	private void parseCategory(String json) {
	    if (json != null) {
		try {
		    JSONObject jRoot = new JSONObject(json);
		    int code = 500;
		    String msg = "数据加载失败";
		    JSONArray jData = null;
		    if (jRoot.has("code"))
			code = jRoot.getInt("code");
		    if (jRoot.has("msg"))
			msg = jRoot.getString("msg");
		    if (jRoot.has("count"))
			jRoot.getInt("count");

		    if (code != 200)
			Log.e(TAG, msg);
		    else {
			if (jRoot.has("data"))
			    jData = jRoot.getJSONArray("data");

			if (jData != null) {
			    for (int i = 0; i < jData.length(); i++) {
				JSONObject jItem = jData.getJSONObject(i);
				BaseItem cate = new BaseItem();
				if (jItem.has("id"))
				    cate.setItemID(jItem.getString("id"));
				if (jItem.has("name"))
				    cate.setTitle(jItem.getString("name"));
				datCategory.add(cate);
			    }

			    setGridView();
			}
		    }
		} catch (JSONException e) {

		}
	    }
	}

	private void parseTopic(String json) {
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
		    // Stored before the code check, so onScrollStateChanged pages against the latest
		    // total.
		    if (jRoot.has("count"))
			count = jRoot.getInt("count");

		    if (code != 200 && count > 0)
			Toast.makeText(TopicActivity.this, msg, Toast.LENGTH_LONG).show();
		    else {
			if (jRoot.has("data"))
			    jData = jRoot.getJSONArray("data");
			if (jData != null) {
			    // New topics go after those already held, so page 2 follows page 1 in the list.
			    int cnt = datTopics.size();
			    for (int i = 0; i < jData.length(); i++) {
				JSONObject jItem = jData.getJSONObject(i);
				TopicItem topic = new TopicItem();
				if (jItem.has("id"))
				    topic.setItemID(jItem.getString("id"));
				if (jItem.has("title"))
				    topic.setTitle(jItem.getString("title"));
				if (jItem.has("thumb"))
				    topic.setThumb(jItem.getString("thumb"));
				if (jItem.has("url"))
				    topic.setUrl(jItem.getString("url"));
				if (jItem.has("hits"))
				    topic.setHit(jItem.getString("hits"));
				if (jItem.has("dataline")) {
				    // The timestamp is in seconds; multiplying by 1000 gives the milliseconds Date
				    // expects, and the result is formatted in the device's default time zone.
				    long stamp = jItem.getLong("dataline");
				    Date date = new Date(stamp * 1000L);
				    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
				    topic.setDateline(format.format(date));
				}
				datTopics.add(cnt + i, topic);
			    }
			    adpTopic.setItems(datTopics);
			}
		    }
		} catch (JSONException e) {

		}
	    }
	}

    }
}
