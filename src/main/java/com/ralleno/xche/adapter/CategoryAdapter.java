/*
 * Lists BaseItem titles and marks the row at index selected as selected, so its layout can style
 * it. selected starts at 0, and setSelected changes it and redraws every row. No bounds check is
 * made, so an index outside the list marks no row.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralleno.data.BaseItem;
import com.ralleno.xche.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
	private List<BaseItem> items = new ArrayList<BaseItem>();
	private LayoutInflater inflater;
	
	private int selected = 0;
	
	public CategoryAdapter(Context context, List<BaseItem> items) {
		this.inflater = LayoutInflater.from(context);
		// An empty list leaves the adapter's own empty list in place, a non-empty one is kept by
		// reference, and a null one throws on size().
		if (items.size() > 0)
			this.items = items;
	}
	
	public void setSelected(int pos) {
		this.selected = pos;
		notifyDataSetChanged();
	}
	
	public void setItems(List<BaseItem> data) {
		if (data == null)
			this.items.clear();
		else
			this.items = data;
		
        notifyDataSetChanged();
	}
	
	public List<BaseItem> getItems() {
		return this.items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This fresh Holder is used only for newly inflated rows; recycled rows replace it with
		// the cached one.
		Holder holder = new Holder();
		
		BaseItem item = items.get(position);
		
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.view_cell_category, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.tvCateTitle);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		String val = null;
		
		// Selection is set both ways on every bind so that a recycled row drops its old highlight.
		if (position == this.selected)
			holder.title.setSelected(true);
		else
			holder.title.setSelected(false);
		
		// A null item or title clears the text instead of leaving the previous row's title.
		val = item != null ? item.getTitle() : null;
		if (val != null)
			holder.title.setText(val);
		else
			holder.title.setText(null);
		
	    return convertView;
	}
	
	private class Holder {
		TextView title;
	}

}
