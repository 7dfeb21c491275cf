/*
 * Backs a list view with DistrictItem rows, each a single-title cell. setItems replaces the list
 * and calls notifyDataSetChanged, and getView binds the row at a position into a cell whose
 * TextView is cached in a tagged Holder, so recycled cells skip findViewById.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralleno.xche.DistrictItem;
import com.ralleno.xche.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Districts of one level, one row per DistrictItem showing its name.
 */
public class DistrictAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<DistrictItem> items;

	public DistrictAdapter(Context ctx) {
		this.items = new ArrayList<DistrictItem>();
		this.inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Holds the caller's list as given; null clears the list held now, leaving an empty adapter.
	 */
	public void setItems(List<DistrictItem> data) {
		if (data == null) {
			this.items.clear();
		} else {
			this.items = data;
		}
		notifyDataSetChanged();
	}

	public List<DistrictItem> getItems() {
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
		// Positions serve as ids.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		DistrictItem item = items.get(position);
		
		if (view == null) {
			view = inflater.inflate(R.layout.view_cell_title, null);
			holder = new Holder();
			holder.title = (TextView) view.findViewById(R.id.tvTitle);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		String val = item.getTitle();
		if (val != null) {
			holder.title.setText(val);
		}
		return view;
	}

	private class Holder {
		TextView title;
	}
}
