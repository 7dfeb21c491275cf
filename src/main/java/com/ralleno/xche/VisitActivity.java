/*
 * Lists the three visibility choices with single-choice rows, with the passed-in "visit" code
 * checked. Tapping a row returns its position as the new "visit" code with RESULT_OK and closes
 * the screen.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralleno.app.Constants;

/**
 * Chooses who sees a post. Takes the current choice under "visit" and returns the tapped one
 * under "visit": one of Constants PRIV_CODE_NONE, PRIV_CODE_PRIVATE and PRIV_CODE_FRIEND.
 */
public class VisitActivity extends Activity implements AdapterView.OnItemClickListener {

	// positions follow the codes: PRIV_CODE_NONE 0, PRIV_CODE_PRIVATE 1, PRIV_CODE_FRIEND 2
	static final String[] VISITS = {"全部可见", "私密", "朋友可见"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit);

		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);

		// Without the extra, the first row, PRIV_CODE_NONE, is checked.
		int visit = getIntent().getIntExtra("visit", Constants.PRIV_CODE_NONE);

		ListView lvVisit = (ListView) findViewById(android.R.id.list);
		lvVisit.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvVisit.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, VISITS));
		// The code is used directly as a row position, which relies on the code-to-position order
		// given above VISITS.
		lvVisit.setItemChecked(visit, true);
		lvVisit.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// The row position is returned as the code, so tapping "私密" gives 1.
		data.putExtra("visit", position);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		if (item.getItemId() == android.R.id.home) {
			// The up arrow finishes without setting a result, so the caller gets RESULT_CANCELED
			// and keeps its current choice.
			this.finish();
			done = true;
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}
}
