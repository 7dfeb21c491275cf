/*
 * Pages a list of SliderItem images in a ViewPager, one ImageView per page, loading each picture
 * by URL through the shared Universal Image Loader singleton. The constructor builds display
 * options and initialises the loader; these options show the launcher icon for empty or failed
 * URLs and cache images in memory and on disk. instantiateItem re-initialises the loader if needed
 * before displaying an image. Each image's tag holds the item's urlData, and a click opens
 * PageActivity with that value. goDestroy wipes both caches and shuts the loader down.
 */
package com.ralleno.plugin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ralleno.plugin.data.SliderItem;
import com.ralleno.xche.PageActivity;
import com.ralleno.xche.R;

import java.util.ArrayList;

public class SliderAdapter extends PagerAdapter implements View.OnClickListener {
	private static final String TAG = SliderAdapter.class.getSimpleName();
	
	private Context context;
	private ImageView.ScaleType scale;
	private ArrayList<SliderItem> mItems = new ArrayList<SliderItem>();
	private ArrayList<ImageView> images = new ArrayList<ImageView>();
	
	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageOptions;
	protected ImageLoaderConfiguration imageConfig;

	public SliderAdapter(Context context, ImageView.ScaleType scale) {
		super();
		this.context = context;
		this.scale = scale;
		this.imageLoader = ImageLoader.getInstance();
		this.imageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
		// LIFO loads the most recently requested image first, and MD5 of the URL names the disk
		// cache files.
		this.imageConfig = new ImageLoaderConfiguration.Builder(context)
			.defaultDisplayImageOptions(this.imageOptions)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.build();
		this.imageLoader.init(this.imageConfig);	
	}
	
	// destroy loader
	public void goDestroy() {
		// Initialising first lets the cache clears run even after an earlier destroy. The loader
		// ends destroyed, and instantiateItem initialises it again on next use.
		if(!this.imageLoader.isInited()) this.imageLoader.init(this.imageConfig);		
		this.imageLoader.clearDiskCache();
		this.imageLoader.clearMemoryCache();
		this.imageLoader.destroy();
	}
	
	// setup items
	public void setItems(ArrayList<SliderItem> items) {
		// A null argument empties the held list in place, and that list may be one a caller passed
		// in earlier.
		if(items==null)
			this.mItems.clear();
		else
			this.mItems = items;
		notifyDataSetChanged();
	}
	
	// get items
	public ArrayList<SliderItem> getItems() {
		return this.mItems;
	}

	@Override
	public int getCount() {
		return this.mItems.size();
	}
	

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// Each page's key object is its ImageView itself, so identity comparison is enough.
		return view == obj;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// the page view is the object returned by instantiateItem
		if(object != null)
			((ViewPager) container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = null;
		// Without a container, no view is added and null is returned as the page key.
		if(container == null) Log.e(TAG, "Unknown PagerView!");
		else {
			SliderItem item = this.mItems.get(position);
			if(item != null) {
				if(this.images.size() <= position) {
					image = new ImageView(this.context);
					ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					image.setLayoutParams(viewParams);
					image.setScaleType(this.scale);
					image.setOnClickListener(this);
					
					if(!this.imageLoader.isInited()) this.imageLoader.init(this.imageConfig);
					String urlData = item.getUrlData();
					// The tag carries urlData rather than the image URL, and onClick reads it back
					// to decide where to go.
					image.setTag(urlData);
					String url = item.getUrl();
					// A null url skips loading, leaving the page without an image.
					if(url!=null) this.imageLoader.displayImage(url, image, this.imageOptions);
				}
				else
					image = this.images.get(position);
				((ViewPager) container).addView(image);
			}
		}
		return image;
	}

	
	// onClick event
	@Override
	public void onClick(View v) {
		String url = (String) v.getTag();
		// A null or empty tag means the page has no target, so the click does nothing.
		if(url!=null && url.length()>0) {
			Intent intent = new Intent(this.context, PageActivity.class);
			Bundle bun = new Bundle();
	        bun.putString("url", url);
	        // PageActivity receives the value as the string "url" inside a Bundle stored under the
	        // extra "bun".
	        intent.putExtra("bun", bun);
	        
			this.context.startActivity(intent);
		}
	}
}
