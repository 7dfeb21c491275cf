/*
 * Binds topic items to view_cell_topic rows with a thumbnail, title, hit count and date, loading
 * thumbnails through Universal Image Loader. The constructor builds display options and a loader
 * configuration, then initialises the ImageLoader singleton. getView initialises the loader again
 * when it has been torn down, and goDestroy clears its caches and destroys it. So goDestroy may
 * run before more rows are drawn: the next getView brings the loader back with the same
 * configuration.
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralleno.xche.R;
import com.ralleno.xche.data.TopicItem;

import java.util.ArrayList;
import java.util.List;

public class TopicAdapter extends BaseAdapter {
	private Context context;

	private LayoutInflater inflater;
	private List<TopicItem> items;
	protected int selected;

	/**
	 * ImageLoader.getInstance returns one process-wide loader, so init and destroy here affect
	 * every user of it.
	 */
	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageOptions;
	protected ImageLoaderConfiguration imageConfig;

	public TopicAdapter(Context ctx) {
		this.items = new ArrayList<TopicItem>();
		this.inflater = LayoutInflater.from(ctx);

		this.selected = 0;
		this.imageLoader = ImageLoader.getInstance();
		// Memory and disk caching are on. An empty URI or a failed load falls back to ic_launcher,
		// and IN_SAMPLE_INT downsamples by whole-number factors while decoding.
		this.imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// LIFO order runs the most recently requested loads first, which favours rows just
		// scrolled into view. Disk files are named by the MD5 of the URI, and only one size per
		// image is kept in memory.
		this.imageConfig = new ImageLoaderConfiguration.Builder(ctx)
				.defaultDisplayImageOptions(imageOptions)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		this.imageLoader.init(imageConfig);
	}

	/**
	 * The clear calls need a configured loader, so it is initialised first if destroy already ran.
	 * After this the loader stays uninitialised until getView, or another init, brings it back.
	 */
	public void goDestroy() {
		if (!this.imageLoader.isInited()) {
			this.imageLoader.init(imageConfig);
		}
		this.imageLoader.clearDiskCache();
		this.imageLoader.clearMemoryCache();
		this.imageLoader.destroy();
	}

	public void setSelected(int sel) {
		this.selected = sel;
	}

	public void setItems(List<TopicItem> data) {
		if (data == null) {
			this.items.clear();
		} else {
			this.items = data;
		}
		notifyDataSetChanged();
	}

	public List<TopicItem> getItems() {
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
		TopicItem item = items.get(position);

		if (view == null) {
			view = inflater.inflate(R.layout.view_cell_topic, null);
			holder = new Holder();
			holder.thumb = (ImageView) view.findViewById(R.id.ivTopicThumb);
			holder.title = (TextView) view.findViewById(R.id.tvTopicTitle);
			holder.hit = (TextView) view.findViewById(R.id.tvHits);
			holder.dateline = (TextView) view.findViewById(R.id.tvDateline);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		String thumb = item.getThumb();
		// goDestroy may have destroyed the loader, so it is initialised again before use.
		if (!this.imageLoader.isInited()) {
			this.imageLoader.init(imageConfig);
		}
		// A null or empty thumb drops a load still pending for a reused row and shows the blank
		// picture.
		if (thumb != null && thumb.length() > 0) {
			// The full URI is the fixed prefix followed by the thumb value as given, with no
			// separator added.
			this.imageLoader.displayImage("http://images.example" + thumb,
					holder.thumb, imageOptions, new ImageLoadingListener() {
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// A failed load leaves blank_picture in the view.
							ImageView iv = (ImageView) view;
							view.destroyDrawingCache();
							iv.setImageResource(R.drawable.blank_picture);
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// While a load runs, the view shows blank_picture rather than the
							// image a reused row last held.
							ImageView iv = (ImageView) view;
							view.destroyDrawingCache();
							iv.setImageResource(R.drawable.blank_picture);
						}
					});
		} else {
			this.imageLoader.cancelDisplayTask(holder.thumb);
			holder.thumb.setImageResource(R.drawable.blank_picture);
		}

		String title = item.getTitle();
		if (title != null) {
			holder.title.setText(title);
		}

		String hit = item.getHit();
		if (hit != null) {
			// The hit count is shown after a fixed label. A null hit leaves the earlier text.
			holder.hit.setText("点击量：" + hit);
		}

		String dateline = item.getDateline();
		if (dateline != null) {
			holder.dateline.setText(dateline);
		}

		return view;
	}

	private class Holder {
		ImageView thumb;
		TextView title;
		TextView hit;
		TextView dateline;
	}
}
