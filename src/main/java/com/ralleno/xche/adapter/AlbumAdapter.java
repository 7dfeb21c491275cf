/*
 * Shows one square thumbnail per PictureItem, loaded through the Universal Image Loader singleton.
 * The constructor builds display options and a loader configuration, then initialises the shared
 * loader. The options fall back to the launcher icon when a URL is missing or a load fails, cache
 * images in memory and on disk, and decode with in-sample scaling. InsuranceAdapter and
 * PictureAdapter use the same ImageLoader.getInstance(), so goDestroy here clears the caches and
 * destroys the loader they use too. For that reason getView re-initialises the loader whenever it
 * finds it uninitialised.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ralleno.plugin.view.SquareImageView;
import com.ralleno.xche.R;
import com.ralleno.xche.data.PictureItem;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {
	private List<PictureItem> items = new ArrayList<PictureItem>();
	
	private LayoutInflater inflater;
	
	private Context context;
	
	protected ImageLoader imageLoader;
	
	protected DisplayImageOptions imageOptions;
	
	protected ImageLoaderConfiguration imageConfig;
	
	public AlbumAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		this.imageLoader = ImageLoader.getInstance();
		
		this.imageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
		
		// Disk cache files are named by MD5 of the URL, and LIFO order loads the most recently
		// requested cells first, which favours the rows just scrolled into view.
		this.imageConfig = new ImageLoaderConfiguration.Builder(context)
	        .defaultDisplayImageOptions(imageOptions)
	        .denyCacheImageMultipleSizesInMemory()
	        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	        .tasksProcessingOrder(QueueProcessingType.LIFO)
	        .build();
		
		this.imageLoader.init(imageConfig);
	}
	
	public void goDestroy() {
		// Cache clearing needs an initialised loader, so the loader is initialised again if an
		// earlier destroy left it uninitialised.
		if(!this.imageLoader.isInited())
			this.imageLoader.init(this.imageConfig);
				
		this.imageLoader.clearDiskCache();
		this.imageLoader.clearMemoryCache();
		this.imageLoader.destroy();
	}
	
	/**
	 * A null argument empties the current list in place; any other list is kept by reference.
	 */
	public void setItems(List<PictureItem> data) {
		if (data == null)
			this.items.clear();
		else
			this.items = data;
		
        notifyDataSetChanged();
	}
	
	public List<PictureItem> getItems() {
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
		// Ids are list positions, so they are not stable across calls to setItems.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PictureItem item = this.items.get(position);
		
		Holder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.view_cell_picture, null);
			
			holder = new Holder();
			
			holder.thumb = (SquareImageView) convertView.findViewById(R.id.ivPicture);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		String val = item.getThumb();
		// Any goDestroy, from this or another adapter sharing the singleton, leaves the loader
		// uninitialised, and displayImage needs it initialised.
		if(!this.imageLoader.isInited())
			this.imageLoader.init(this.imageConfig);
		
		if (val != null) {
			imageLoader.displayImage(val, holder.thumb, imageOptions);
		} else {
			// Cancelling first stops a pending load for the recycled view's previous item from
			// replacing the placeholder.
			imageLoader.cancelDisplayTask(holder.thumb);
			holder.thumb.setImageResource(R.drawable.ic_launcher);
		}
		
		return convertView;
	}

	private class Holder {
		SquareImageView thumb;
	}

}
