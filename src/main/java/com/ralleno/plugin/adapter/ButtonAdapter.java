/*
 * Feeds a list of ButtonItem objects to an AdapterView, inflating one view_button row per item and
 * showing its drawable and title. setItems swaps the backing list and notifies observers, and
 * getView reuses rows through a holder kept in each view's tag.
 */
package com.ralleno.plugin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleno.plugin.data.ButtonItem;
import com.ralleno.xche.R;

import java.util.ArrayList;
import java.util.List;

public class ButtonAdapter extends BaseAdapter {
	private static final String TAG = ButtonAdapter.class.getSimpleName();
	
	/**
	 * Starts empty, so getCount returns 0 until setItems is called.
	 */
	private List<ButtonItem> items = new ArrayList<ButtonItem>();
	private LayoutInflater inflater;
	
	public ButtonAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Keeps the caller's list reference rather than a copy, so later edits to that list show only
	 * after the adapter is notified again.
	 */
	public void setItems(List<ButtonItem> data) {
		this.items = data;
		notifyDataSetChanged();
	}
	
	public List<ButtonItem> getItems() {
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
		// The position doubles as the id, so ids follow list order and change when the list is
		// replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ButtonItem item = this.items.get(position);
		
		ButtonHolder holder;
		// A fresh row gets its two child views looked up once and stored in a holder, so recycled
		// rows skip findViewById.
		if(convertView==null) {
			convertView = this.inflater.inflate(R.layout.view_button, null);
			
			holder = new ButtonHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ivButton);
			holder.title = (TextView) convertView.findViewById(R.id.tvButton);
			
			convertView.setTag(holder);
		} else {
			holder = (ButtonHolder) convertView.getTag();
		}
		// A null drawable or title clears what a reused view showed.
		if(item.getResource()!=null) {
			holder.icon.setImageDrawable(item.getResource());
		} else {
			holder.icon.setImageDrawable(null);
		}
		if(item.getTitle()!=null) {
			holder.title.setText(item.getTitle());
		} else {
			holder.title.setText(null);
		}
		return convertView;
	}
	
	private static class ButtonHolder {
		public ImageView icon;
		public TextView title;
	}

}
