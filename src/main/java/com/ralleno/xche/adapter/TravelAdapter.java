/*
 * Lists recorded trips, one view_cell_foot row per TravelItem with its date, start and end points,
 * distance and duration. setItems takes an ArrayList and swaps it in before notifyDataSetChanged,
 * and getView reads from the same list by position. Each row caches its five TextViews in a Holder
 * stored as the view's tag, so recycled rows only rebind text.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralleno.xche.R;
import com.ralleno.xche.data.TravelItem;

import java.util.ArrayList;

public class TravelAdapter extends BaseAdapter {
	private static final String TAG = TravelAdapter.class.getSimpleName();

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<TravelItem> items;
	
	public TravelAdapter(Context ctx) {
		this.context = ctx;
		this.items = new ArrayList<TravelItem>();
		this.inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Null clears the current list; any other list is used as it is, without a copy.
	 */
	public void setItems(ArrayList<TravelItem> data) {
		if (data == null) {
			this.items.clear();
		} else {
			this.items = data;
		}
		notifyDataSetChanged();
	}

	public ArrayList<TravelItem> getItems() {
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
		TravelItem item = items.get(position);

		if (view == null) {
			holder = new Holder();
			view = inflater.inflate(R.layout.view_cell_foot, null);
			holder.dateline = (TextView) view
					.findViewById(R.id.tvDateline);
			holder.distance = (TextView) view
					.findViewById(R.id.tvDistance);
			holder.duration = (TextView) view
					.findViewById(R.id.tvDuration);
			holder.pointStart = (TextView) view.findViewById(R.id.tvSrc);
			holder.pointEnd = (TextView) view.findViewById(R.id.tvTo);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		String dateline = item.getDateline();
		if (dateline != null) {
			holder.dateline.setText(dateline);
		}

		String startPoint = item.getPointStart();
		// A missing start or end point shows a fixed placeholder text instead of staying blank, so
		// both place fields are written on every bind.
		if (startPoint != null) {
			holder.pointStart.setText(startPoint);
		} else {
			holder.pointStart.setText("未知位置");
		}

		String endPoint = item.getPointEnd();
		if (endPoint != null) {
			holder.pointEnd.setText(endPoint);
		} else {
			holder.pointEnd.setText("未知位置");
		}

		String distance = item.getDistanceValue();
		// The distance gets a kilometre unit after a space, so "12.5" shows as "12.5 公里". A null
		// distance skips the write and keeps the old text.
		if (distance != null) {
			holder.distance.setText(distance+" 公里");
		}

		// The duration is written on every call, with no null check.
		holder.duration.setText(item.getDuration());

		return view;
	}

	private class Holder {
		TextView dateline;
		TextView pointStart;
		TextView pointEnd;
		TextView distance;
		TextView duration;
	}

}
