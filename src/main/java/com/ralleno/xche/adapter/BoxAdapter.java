/*
 * Grid adapter for the toolbox that inflates view_cell_box for each BoxItem. Each cell shows the
 * item's title, and its thumb is loaded asynchronously through the shared ImageLoader. The
 * constructor builds the display options and loader configuration and initialises the singleton
 * with them. setItems replaces the list and refreshes the grid. getView reuses recycled cells
 * through a Holder kept in each cell's tag.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ralleno.xche.R;
import com.ralleno.xche.data.BoxItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbox tiles, one cell per BoxItem with its thumb and title.
 */
public class BoxAdapter extends BaseAdapter {

	/**
	 * setItems stores the caller's list by reference, so outside changes to that list appear here
	 * after the next refresh.
	 */
	private List<BoxItem> items = new ArrayList<BoxItem>();
	
	private LayoutInflater inflater;
	
	protected ImageLoader imageLoader;
	
	protected DisplayImageOptions imageOptions;
	
	protected ImageLoaderConfiguration imageConfig;
	
	public BoxAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		
		// ImageLoader is a process-wide singleton, so this configuration is shared with any other
		// adapter that also initialises it.
		this.imageLoader = ImageLoader.getInstance();
		
		this.imageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
		
		this.imageConfig = new ImageLoaderConfiguration.Builder(context)
	        .defaultDisplayImageOptions(imageOptions)
	        .denyCacheImageMultipleSizesInMemory()
	        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	        .tasksProcessingOrder(QueueProcessingType.LIFO)
	        .build();
		
		this.imageLoader.init(imageConfig);
	}
	
	public void setItems(List<BoxItem> data) {
		// A null argument empties the list currently held instead of replacing it.
		if (data == null)
			this.items.clear();
		else
			this.items = data;
		
        notifyDataSetChanged();
	}
	
	public List<BoxItem> getItems() {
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
		// The id is just the position, because BoxItem supplies no stable id here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BoxItem item = this.items.get(position);
		
		Holder holder;
		// A new cell is inflated only when there is none to recycle, and its views are looked up
		// once and stored in the tag.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.view_cell_box, null);
			
			holder = new Holder();
			
			holder.thumb = (ImageView) convertView.findViewById(R.id.ivBoxThumb);
			holder.title = (TextView) convertView.findViewById(R.id.tvBoxTitle);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// the thumb is already an absolute url
		String val = item.getThumb();
		if (val != null) {
			// Re-initialises the loader if it is no longer initialised, so displayImage never runs
			// on an uninitialised loader.
			if(!this.imageLoader.isInited())
				this.imageLoader.init(this.imageConfig);
			
			imageLoader.displayImage(val, holder.thumb, imageOptions);
		}
		
		val = item.getTitle();
		if (val != null)
			holder.title.setText(val);
		
		return convertView;
	}
	
	/**
	 * Caches a cell's two views so that recycled cells skip findViewById.
	 */
	private class Holder {
		ImageView thumb;
		TextView title;
	}
}
