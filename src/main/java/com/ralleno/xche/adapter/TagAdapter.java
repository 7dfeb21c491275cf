/*
 * Holds the tag list that the list view reads: setItems replaces it and triggers a redraw, while
 * getCount, getItem and getView index into it by position. Row views are reused, with their
 * TextView cached in a Holder stored as the view's tag.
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

/**
 * Adapter for TagItem rows. Each row inflates view_cell_tag and shows the tag's title.
 */
public class TagAdapter extends BaseAdapter {
	private static final String TAG = TagAdapter.class.getSimpleName();

	private Context context;
	private LayoutInflater inflater;
	private List<TagItem> items;

	public TagAdapter(Context ctx) {
		this.context = ctx;
		this.items = new ArrayList<TagItem>();
		this.inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Null clears the held list in place. Any other list replaces it by reference, so later edits
	 * the caller makes reach the adapter without a copy.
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
		Holder holder;
		TagItem item = items.get(position);

		// A new row is inflated once and its TextView cached. A reused row gets the Holder back
		// from getTag, so each view must have been built here.
		if (view == null) {
			view = inflater.inflate(R.layout.view_cell_tag, null);
			holder = new Holder();
			holder.title = (TextView) view.findViewById(R.id.tvTag);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		// The title is set on every call, even when null, which TextView shows as empty text, so a
		// reused row does not keep the previous tag's text.
		holder.title.setText(item.getTitle());

		return view;
	}

	private class Holder {
		TextView title;
		TextView hits;
	}
}
