/*
 * Shows the favourites layout under an action bar with an up arrow and no app icon; the arrow
 * closes the screen.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * My favourites (MineActivity, 10013): a plain screen; no favourite endpoint exists.
 */
public class FavoriteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);

		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		// android.R.id.home is the up arrow, and finishing returns to whichever screen started
		// this one. Other menu items fall through to the default handling.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			done = true;
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}
}
