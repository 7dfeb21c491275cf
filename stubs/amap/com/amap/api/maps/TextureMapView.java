package com.amap.api.maps;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the AMap SDK class TextureMapView, written here because the real SDK cannot run off
 * a device. The same plain view as MapView here.
 */
public class TextureMapView extends MapView {
	public TextureMapView(Context context) {
		super(context);
	}

	public TextureMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
