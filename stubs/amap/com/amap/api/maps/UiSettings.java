package com.amap.api.maps;

/**
 * Stand-in for the AMap SDK class UiSettings, written here because the real SDK cannot run off a
 * device. The map draws no controls here, so the settings have nothing to change.
 */
public class UiSettings {
	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setZoomPosition(int position) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
