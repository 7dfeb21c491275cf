/*
 * Feeds a list view with ClassItem rows. setItems swaps in a list and calls notifyDataSetChanged,
 * and getCount, getItem and getView then read that list by position. getView inflates the class
 * cell only for a fresh view and keeps its two TextViews in a tagged Holder, so a recycled row is
 * bound without another findViewById.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralleno.xche.R;
import com.ralleno.xche.data.ClassItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Licence classes, one row per ClassItem showing its title and alias.
 */
public class ClassAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ClassItem> items;

	public ClassAdapter(Context ctx) {
		this.items = new ArrayList<ClassItem>();
		this.inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Keeps the passed list itself, not a copy, so later changes to it show after the next notify;
	 * null clears whatever list is held at that moment.
	 */
	public void setItems(List<ClassItem> data) {
		if (data == null) {
			this.items.clear();
		} else {
			this.items = data;
		}
		notifyDataSetChanged();
	}

	public List<ClassItem> getItems() {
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
		// The position doubles as the id, so an id names a different row once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		ClassItem item = items.get(position);
		
		// Only a fresh view is inflated and given a Holder; a recycled view brings its Holder back
		// through getTag.
		if (view == null) {
			view = inflater.inflate(R.layout.view_cell_class, null);
			holder = new Holder();
			holder.title = (TextView) view.findViewById(R.id.tvTitle);
			holder.alias = (TextView) view.findViewById(R.id.tvAlias);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		String val = item.getTitle();
		if (val != null) {
			holder.title.setText(val);
		}
		
		val = item.getAlias();
		if (val != null) {
			holder.alias.setText(val);
		}
		return view;
	}

	private class Holder {
		TextView title;
		TextView alias;
	}
}
