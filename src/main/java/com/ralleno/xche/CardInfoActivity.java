/*
 * Shows the card details screen with its own options menu and closes it when the action bar's up
 * arrow is pressed.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class CardInfoActivity extends Activity {
	
	public void onLicenseClick(View view){
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_info);
		
		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.card_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The initial true is never returned as it stands: the home branch sets true again, and
		// every other item takes the superclass result.
		boolean done = true;
		if(item.getItemId() == android.R.id.home){
			this.finish();
			done = true;
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

}
