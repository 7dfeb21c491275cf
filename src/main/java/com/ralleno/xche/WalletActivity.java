/*
 * Shows the wallet layout under an action bar with an up arrow and no app icon. Its one card
 * button opens CardAddActivity, and the up arrow closes the screen.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

/**
 * My wallet (MineActivity, 10019): its card entry opens CardAddActivity.
 */
public class WalletActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);

		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);

		// Only this button uses the listener, so onClick does not check the view id.
		findViewById(R.id.btnCardPay).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(this, CardAddActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		// android.R.id.home is the up arrow, and finishing returns to whichever screen started
		// this one.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			done = true;
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}
}
