/*
 * Shows a static screen from its layout, with an Up arrow in the action bar and a menu inflated
 * from its resource.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class PeccancyActivity extends Activity
{
    @Override
     protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState) ;

        setContentView(R.layout.activity_peccancy) ;

        ActionBar bar = getActionBar() ;

        bar.setDisplayHomeAsUpEnabled(true) ;
        bar.setDisplayShowHomeEnabled(false) ;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.peccancy, menu) ;

        return true ;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false ;

		int id = item.getItemId() ;
		// Up closes this screen; every other item goes to the default handling.
		if (id == android.R.id.home)
		{
			finish() ;
			retVal = true ;
		}
		else
		{
			retVal = super.onOptionsItemSelected(item) ;
		}

		return retVal ;
	}
}
