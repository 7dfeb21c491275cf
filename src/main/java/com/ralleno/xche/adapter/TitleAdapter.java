/*
 * Shows title tags in the view_cell_tag layout and marks one position as selected. setSelected and
 * setItems both change state that getView reads, then call notifyDataSetChanged, so the list
 * redraws with the new highlight or data. The selected index is compared with each row's position,
 * so it must be a position in the current list for any row to show as selected.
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

public class TitleAdapter extends BaseAdapter {
	private static final String TAG = TitleAdapter.class.getSimpleName();

	private Context context;
	private LayoutInflater inflater;
	private List<TagItem> items;
	/**
	 * Starts at 1, so the second row is highlighted until setSelected is called. A value outside
	 * 0..getCount()-1 highlights no row.
	 */
	int selected = 1;

	public TitleAdapter(Context ctx) {
		this.context = ctx;
		this.items = new ArrayList<TagItem>();
		this.inflater = LayoutInflater.from(ctx);
	}

	public void setSelected(int sel) {
		this.selected = sel;
		notifyDataSetChanged();
	}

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
			view = inflater.inflate(R.layout.view_cell_tag, null);
			holder = new Holder();
			holder.title = (TextView) view.findViewById(R.id.tvTag);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		// Both branches set the state, since a recycled view may carry another row's highlight.
		// With selected at 2, only position 2 gets setSelected(true).
		if (selected == position) {
			holder.title.setSelected(true);
		} else {
			holder.title.setSelected(false);
		}

		String title = null;
		// A null item is tolerated here: title stays null and the text is left unchanged.
		if (item != null) {
			title = item.getTitle();
		}
		if (title != null) {
			holder.title.setText(title);
		}
		return view;
	}

	private class Holder {
		TextView title;
	}
}
