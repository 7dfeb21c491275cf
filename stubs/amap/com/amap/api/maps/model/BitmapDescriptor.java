package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the AMap SDK class BitmapDescriptor, written here because the real SDK cannot run
 * off a device. The image a marker is drawn with.
 */
public class BitmapDescriptor {
	BitmapDescriptor(Bitmap bitmap) {
	}
}
