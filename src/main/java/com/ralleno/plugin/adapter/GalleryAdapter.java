/*
 * Shows remote images as swipeable pages, one full-size ImageView per GalleryItem, using the
 * item's scale type. The constructor builds the display options and a loader configuration, then
 * initialises the shared ImageLoader singleton with them. setItems swaps the list and tells the
 * pager to rebuild. instantiateItem creates each page and starts an asynchronous load of the
 * item's url. destroyItem drops the page from the container.
 */
package com.ralleno.plugin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ralleno.plugin.data.GalleryItem;
import com.ralleno.xche.R;

import java.util.ArrayList;

/**
 * Pager of remote images for GalleryView. Each page is an ImageView with the given scale type.
 */
public class GalleryAdapter extends PagerAdapter {

	private Context context;
	private ImageView.ScaleType scale;
	/**
	 * setItems keeps the caller's list by reference rather than copying it, so later changes to
	 * that list show up here.
	 */
	private ArrayList<GalleryItem> mItems = new ArrayList<GalleryItem>();

	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageOptions;
	protected ImageLoaderConfiguration imageConfig;

	public GalleryAdapter(Context context, ImageView.ScaleType scale) {
		super();
		this.context = context;
		this.scale = scale;
		// ImageLoader is a process-wide singleton, so the init below also configures it for every
		// other user of the loader.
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
			.defaultDisplayImageOptions(this.imageOptions)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.build();
		this.imageLoader.init(this.imageConfig);
	}

	// setup items
	public void setItems(ArrayList<GalleryItem> items) {
		// A null argument empties the list currently held, which may be a list a caller passed in
		// earlier.
		if(items==null)
			this.mItems.clear();
		else
			this.mItems = items;
		notifyDataSetChanged();
	}

	// get items
	public ArrayList<GalleryItem> getItems() {
		return this.mItems;
	}

	@Override
	public int getCount() {
		return this.mItems.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// Each page's key object is the ImageView that instantiateItem returns, so identity
		// comparison is enough.
		return view == obj;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(this.context);
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		image.setScaleType(this.scale);

		String url = this.mItems.get(position).getUrl();
		// An item with a null url gets a blank page and no load is started.
		if(url != null) {
			// Re-initialises the loader if it is no longer initialised, so displayImage is never
			// called on an uninitialised loader.
			if(!this.imageLoader.isInited()) this.imageLoader.init(this.imageConfig);
			this.imageLoader.displayImage(url, image, this.imageOptions);
		}
		container.addView(image);
		return image;
	}
}
