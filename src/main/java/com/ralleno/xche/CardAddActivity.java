/*
 * Shows a card-adding screen whose credit option opens CardInfoActivity. The action bar's home
 * button acts as an up arrow that closes this screen, and onCreateOptionsMenu adds the screen's
 * own menu items.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class CardAddActivity extends Activity {
	
	/**
	 * The View parameter fits a layout onClick handler; it starts CardInfoActivity without
	 * expecting a result.
	 */
	public void onCreditClick(View view){
		Intent intent = new Intent(this, CardInfoActivity.class);
		this.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart_add);
		
		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cart_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			done = true;
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

}
