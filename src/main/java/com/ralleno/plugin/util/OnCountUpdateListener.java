/*
 * Callback reporting a new count together with the View it belongs to.
 */
package com.ralleno.plugin.util;

import android.view.View;

public interface OnCountUpdateListener {
	public void onCountUpdate(View parent, int count);
}
