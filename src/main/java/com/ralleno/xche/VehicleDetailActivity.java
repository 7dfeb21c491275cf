/*
 * Shows the activity_vehicle_detail layout with an up arrow in the action bar. Pressing the arrow
 * finishes the activity, and any other menu item gets the default handling.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class VehicleDetailActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_detail);
		
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);		
	}

	// override item click listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle presses on the action bar items
		int id = item.getItemId();
		
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
