/*
 * Supplies a fixed menu of three share targets to an AdapterView, each a map holding a "title"
 * string and a "thumb" drawable id. The constructor builds the list once, and getView inflates
 * view_icon when no recycled view is given, then copies the two map values into its text and image
 * views.
 */
package com.ralleno.plugin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleno.xche.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareIconAdapter extends BaseAdapter {
	private static final String TAG = ShareIconAdapter.class.getSimpleName();
	
	private Context context;
	/**
	 * Each map stores a String under "title" and an Integer resource id under "thumb", and getView
	 * casts to exactly those types.
	 */
	private ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
	
	public ShareIconAdapter(Context context) {
		super();
		this.context = context;
		
		HashMap<String,Object> btnWeixin = new HashMap<String,Object>();
		btnWeixin.put("title", "分享到微信");
		btnWeixin.put("thumb", R.drawable.ic_share_weixin);
		
		// Explicit indexes fix the order as 0, 1 and 2, and those positions are also the ids
		// getItemId returns.
		items.add(0, btnWeixin);
		
		HashMap<String,Object> btnGroup = new HashMap<String,Object>();
		btnGroup.put("title", "分享到朋友圈");
		btnGroup.put("thumb", R.drawable.ic_share_group);
		
		items.add(1, btnGroup);
		
		HashMap<String,Object> btnFavorite = new HashMap<String,Object>();
		btnFavorite.put("title", "收藏到微信");
		btnFavorite.put("thumb", R.drawable.ic_share_favorite);
		
		items.add(2, btnFavorite);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, which is stable here because the list never changes after
		// construction.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_icon, null);
		}
		HashMap<String,Object> item = items.get(position);

		// Each field is set only when its key is present in the map.
		if(item!=null && item.containsKey("title")) {
			TextView tv = (TextView) convertView.findViewById(R.id.tvBtnTitle);
			String title = (String) item.get("title");
			tv.setText(title);
		}
		if(item!=null && item.containsKey("thumb")) {
			ImageView iv = (ImageView) convertView.findViewById(R.id.ivBtnThumb);
			// Unboxes the stored Integer, so a "thumb" value of any other type would fail the
			// cast.
			int thumb = (Integer) item.get("thumb");
			iv.setImageResource(thumb);
		}
		
		return convertView;
	}
	
}
