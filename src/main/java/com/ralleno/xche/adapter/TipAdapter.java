/*
 * Shows tips as rows of view_cell_tip, each with a TagItem's title and note. The list passed to
 * setItems is the one getCount, getItem and getView read, and each redraw follows
 * notifyDataSetChanged. Each row view keeps a Holder in its tag with the title and note TextViews,
 * so reuse only rebinds text.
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

public class TipAdapter extends BaseAdapter {
	private static final String TAG = TipAdapter.class.getSimpleName();

	private Context context;
	private LayoutInflater inflater;
	private List<TagItem> items;

	public TipAdapter(Context ctx) {
		this.context = ctx;
		this.items = new ArrayList<TagItem>();
		this.inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Passing null clears the held list; otherwise the given list is adopted by reference.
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
		
		if (view == null) {
			view = inflater.inflate(R.layout.view_cell_tip, null);
			holder = new Holder();
			holder.title = (TextView) view.findViewById(R.id.tvTipTitle);
			// The note's TextView is tvTipNote, held in the Holder's tip field.
			holder.tip = (TextView) view.findViewById(R.id.tvTipNote);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		// Title and note are each written only when non-null. A null leaves the earlier text of a
		// reused row.
		String title = item.getTitle();
		if (title != null) {
			holder.title.setText(title);
		}
		
		String note = item.getNote();
		if (note != null){
			holder.tip.setText(note);
		}
		return view;
	}

	private class Holder {
		TextView title;
		TextView tip;
	}
}
