package com.ralleno.data;

import java.util.ArrayList;

/**
 * One album of the device's image store: its bucket name as title, the photo count and the photos.
 */
public class AlbumItem extends BaseItem {

	private static final long serialVersionUID = 1L;

	private int count = 0;
	private ArrayList<PhotoItem> images = new ArrayList<PhotoItem>();

	public void addCount() {
		count++;
	}

	public int getCount() {
		return count;
	}

	public void setImages(ArrayList<PhotoItem> val) {
		images = val;
	}

	public ArrayList<PhotoItem> getImages() {
		return images;
	}

	/**
	 * Appends one photo to the album.
	 */
	public void setImage(PhotoItem val) {
		images.add(val);
	}
}
