/*
 * Shows a list of Bitmaps already in memory, one per square cell, with no image loader or caching.
 * setItems keeps the caller's list by reference, or empties the current list when given null.
 * getView sets each cell's bitmap directly from that list.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralleno.plugin.view.SquareImageView;
import com.ralleno.xche.R;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private ArrayList<Bitmap> items = new ArrayList<Bitmap>();
	private LayoutInflater inflater;
	@SuppressWarnings("unused")
	private Context context;
	@SuppressWarnings("unused")
	private Resources res = null;
	
	/**
	 * The resources and context are stored, but only the inflater made from the context is used
	 * below.
	 */
	public ImageAdapter(Resources res, Context context) {
		this.context = context;
		this.res = res;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * A null argument empties the current list in place; any other list is kept by reference.
	 */
	public void setItems(ArrayList<Bitmap> data) {
		if (data == null)
			this.items.clear();
		else
			this.items = data;
		
        notifyDataSetChanged();
	}
	
	public List<Bitmap> getItems() {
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
		Bitmap item = this.items.get(position);
		
		Holder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.view_cell_picture, null);
			
			holder = new Holder();
			
			holder.thumb = (SquareImageView) convertView.findViewById(R.id.ivPicture);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// The bitmap is set on every bind, so a recycled cell never shows the previous position's
		// image.
		holder.thumb.setImageBitmap(item);
		
		return convertView;
	}
	
	private class Holder {
		SquareImageView thumb;
	}

}
