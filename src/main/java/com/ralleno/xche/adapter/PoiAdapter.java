/*
 * Feeds a list view with map points of interest, one row per PoiItem, showing each item's title
 * and snippet in the view_cell_poi layout. setItems swaps the backing list and tells the list to
 * redraw, and getCount, getItem and getView then read that same list. Rows are recycled through a
 * Holder kept in each view's tag.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.ralleno.xche.R;

import java.util.ArrayList;
import java.util.List;

public class PoiAdapter extends BaseAdapter {
	private static final String TAG = PoiAdapter.class.getSimpleName();

	private Context context;
	private LayoutInflater inflater;
	private List<PoiItem> items = new ArrayList<PoiItem>();

	public PoiAdapter(Context ctx) {
		this.context = ctx;
		this.inflater = LayoutInflater.from(ctx);
	}

	/**
	 * A non-null list is kept by reference, not copied. Null empties the list held now, which
	 * after an earlier non-null call is the caller's own list.
	 */
	public void setItems(List<PoiItem> data) {
		if (data == null) {
			this.items.clear();
		} else {
			this.items = data;
		}
		notifyDataSetChanged();
	}

	public List<PoiItem> getItems() {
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
		// The id is just the position, so it does not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		PoiItem item = items.get(position);

		// Only a fresh view is inflated and looked up. A recycled one brings its Holder back from
		// the tag, which saves the findViewById calls.
		if (view == null) {
			view = inflater.inflate(R.layout.view_cell_poi, null);
			holder = new Holder();
			// The title is written into tvAddress and the snippet into tvBuilding.
			holder.title = (TextView) view.findViewById(R.id.tvAddress);
			holder.address = (TextView) view.findViewById(R.id.tvBuilding);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		String title = item.getTitle();
		// A null title or snippet leaves the text the view already shows.
		if (title != null) {
			holder.title.setText(title);
		}

		String address = item.getSnippet();
		if (address != null) {
			holder.address.setText(address);
		}
		return view;
	}

	private class Holder {
		TextView title;
		TextView address;
	}

}
