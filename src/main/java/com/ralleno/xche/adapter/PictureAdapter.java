/*
 * Builds feed rows that each show a PictureItem's large thumbnail, a round face image, and its
 * distance, up-count and dateline texts. The constructor builds display options and a loader
 * configuration and initialises the Universal Image Loader singleton. The options fall back to the
 * launcher icon when a URL is missing or a load fails and cache images in memory and on disk.
 * AlbumAdapter and InsuranceAdapter use the same singleton, so goDestroy clears caches and
 * destroys the loader for them too. The thumbnail load uses a listener that puts blank_picture in
 * the view when loading starts and when it fails. The face image uses the plain options.
 */
package com.ralleno.xche.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralleno.plugin.util.CircleImageView;
import com.ralleno.xche.R;
import com.ralleno.xche.data.PictureItem;

import java.util.ArrayList;

public class PictureAdapter extends BaseAdapter {
	private ArrayList<PictureItem> items = new ArrayList<PictureItem>();
	
	private LayoutInflater inflater;
	
	private Context context;
	
	protected ImageLoader imageLoader;
	
	protected DisplayImageOptions imageOptions;
	
	protected ImageLoaderConfiguration imageConfig;
	
	protected LatLng myPoint;
	
	public PictureAdapter(Context context) {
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
		
		// Disk cache files are named by MD5 of the URL, and LIFO order loads the newest requested
		// rows first.
		this.imageConfig = new ImageLoaderConfiguration.Builder(context)
	        .defaultDisplayImageOptions(imageOptions)
	        .denyCacheImageMultipleSizesInMemory()
	        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	        .tasksProcessingOrder(QueueProcessingType.LIFO)
	        .build();
		
		this.imageLoader.init(imageConfig);
	}
	
	public void goDestroy() {
		// Cache clearing needs an initialised loader, so the loader is initialised again if it was
		// destroyed before.
		if(!this.imageLoader.isInited())
			this.imageLoader.init(this.imageConfig);
				
		this.imageLoader.clearDiskCache();
		this.imageLoader.clearMemoryCache();
		this.imageLoader.destroy();
	}
	
	/**
	 * A null argument empties the current list in place; any other list is kept by reference.
	 */
	public void setItems(ArrayList<PictureItem> data) {
		if (data == null)
			this.items.clear();
		else
			this.items = data;
		
        notifyDataSetChanged();
	}
	
	public ArrayList<PictureItem> getItems() {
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
		PictureItem item = this.items.get(position);
		
		Log.e("Postion", String.valueOf(position));
		
		Holder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.view_cell_pic, null);
			
			holder = new Holder();
			
			holder.thumb = (ImageView) convertView.findViewById(R.id.ivPicThumb);
			holder.face = (CircleImageView) convertView.findViewById(R.id.ivPicFace);
			holder.dist = (TextView) convertView.findViewById(R.id.tvPicDist);
			holder.dateline = (TextView) convertView.findViewById(R.id.tvPicDateline);
			holder.upcount = (TextView) convertView.findViewById(R.id.tvPicGood);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		String val = item.getThumb();
		// A goDestroy from any adapter sharing the singleton leaves it uninitialised, so it is
		// initialised again here before any display call.
		if(!this.imageLoader.isInited())
			this.imageLoader.init(this.imageConfig);
		
		if (val != null) {
			// The completion callback is empty, so the loader itself puts the loaded bitmap into
			// the view.
			imageLoader.displayImage(val, holder.thumb, imageOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// The view is always holder.thumb, an ImageView, so the cast holds;
					// blank_picture replaces whatever the view showed when the load failed.
					ImageView image = ((ImageView) view);
					image.destroyDrawingCache();
					image.setImageResource(R.drawable.blank_picture);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Showing blank_picture while loading keeps a recycled row from showing the
					// previous item's picture until the new one arrives.
					ImageView image = ((ImageView) view);
					image.destroyDrawingCache();
					image.setImageResource(R.drawable.blank_picture);
				}
			});
		} else {
			// With no URL, any pending load for this recycled view is cancelled so it cannot
			// replace the blank picture.
			imageLoader.cancelDisplayTask(holder.thumb);
			holder.thumb.destroyDrawingCache();
			holder.thumb.setImageResource(R.drawable.blank_picture);
		}
		
		val = item.getFace();
		if (val != null)
			imageLoader.displayImage(val, holder.face, imageOptions);
		else {
			// Cancelling stops a pending face load for the previous item from replacing the
			// launcher icon.
			imageLoader.cancelDisplayTask(holder.face);
			holder.face.setImageResource(R.drawable.ic_launcher);
		}
		
		val = item.getDist();
		if (val != null)
			holder.dist.setText(val);
		
		val = item.getUpCount();
		if (val != null)
			holder.upcount.setText(val);
		
		val = item.getDateline();
		if (val != null)
			holder.dateline.setText(val);
		
		return convertView;
	}
	
	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	private class Holder {
		ImageView thumb;
		CircleImageView face;
		TextView dist;
		TextView upcount;
		TextView dateline;
	}

}
