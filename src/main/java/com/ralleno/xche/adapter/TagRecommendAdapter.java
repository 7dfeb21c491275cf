/*
 * Lists recommended tags, one row per TagItem in view_cell_tag_recommend showing only its title.
 * setItems swaps the list and calls notifyDataSetChanged, after which getCount and getView read
 * the new list. Each row's TextView is cached in a Holder on the view's tag, so recycled rows skip
 * the lookup.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralleno.xche.R;
import com.ralleno.xche.data.TagItem;

import java.util.ArrayList;
import java.util.List;

public class TagRecommendAdapter extends BaseAdapter {
	private static final String TAG = TagRecommendAdapter.class
			.getSimpleName();

	private Context context;
	private LayoutInflater inflater;
	private List<TagItem> items;

	public TagRecommendAdapter(Context ctx) {
		this.context = ctx;
		this.items = new ArrayList<TagItem>();
		this.inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Null empties the current list rather than replacing it. A non-null list becomes the
	 * adapter's list itself, shared with the caller.
	 */
	public void setItems(List<TagItem> data) {
		if (data == null) {
			this.items.clear();
		} else {
			this.items = data;
		}
		notifyDataSetChanged();
	}

	public List<TagItem> getItems() {
		return items;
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TagItem item = items.get(position);
		Holder holder;
		// The view is null only when there is no row to recycle. Then the layout is inflated and
		// its tvTagTitle is kept in a new Holder.
		if (view == null) {
			view = inflater.inflate(R.layout.view_cell_tag_recommend, null);
			holder = new Holder();
			holder.title = (TextView) view.findViewById(R.id.tvTagTitle);
			view.setTag(holder);
		}else{
			holder = (Holder) view.getTag();
		}

		String title = item.getTitle();
		// A null title skips setText, so the row keeps whatever text its view held before.
		if(title != null){
			holder.title.setText(title);
		}
		return view;
	}

	private class Holder {
		TextView title;
	}
}
