/*
 * Lets the user choose a start and an end place for a route. Tapping either field opens
 * PointActivity with a source code. Its result comes back under request 10022 carrying lat, lng,
 * address and that same source, which decides whether it fills from or to. The switch icon swaps
 * the two places. Every change redraws both fields through onShowPoints.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ralleno.app.Constants;
import com.ralleno.xche.data.PointItem;

/**
 * Route search: a start and an end place, each picked through PointActivity, and a swap of the
 * two.
 */
public class SearchActivity extends Activity implements View.OnClickListener {
	private TextView tvFrom;
	private TextView tvTo;

	/**
	 * Both places are null until one is picked, and a null place shows the field's hint.
	 */
	private PointItem from = null;
	private PointItem to = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);

		tvFrom = (TextView) findViewById(R.id.tvSearchFrom);
		tvTo = (TextView) findViewById(R.id.tvSearchTo);
		tvFrom.setOnClickListener(this);
		tvTo.setOnClickListener(this);
		findViewById(R.id.ivSwitch).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.tvSearchFrom) {
			onLoadPoint(Constants.SEARCH_CODE_FROM);
		} else if (id == R.id.tvSearchTo) {
			onLoadPoint(Constants.SEARCH_CODE_TO);
		} else if (id == R.id.ivSwitch) {
			// The swap works even when one or both places are unset, and simply moves the nulls
			// across.
			PointItem point = from;
			from = to;
			to = point;
			onShowPoints();
		}
	}

	private void onLoadPoint(int source) {
		Intent intent = new Intent(this, PointActivity.class);
		// The source is sent out and read back from the result, because both fields share request
		// code 10022.
		intent.putExtra("source", source);
		startActivityForResult(intent, 10022);
	}

	private void onShowPoints() {
		// an unset place shows the layout's hint
		tvFrom.setText(from != null ? from.getAddress() : null);
		tvTo.setText(to != null ? to.getAddress() : null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10022 && resultCode == RESULT_OK && data != null) {
			// A result without lat or lng gives 0 for that coordinate.
			PointItem point = new PointItem(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0));
			point.setAddress(data.getStringExtra("address"));

			// A source that is neither FROM nor TO changes no place, but the fields are still
			// redrawn.
			int source = data.getIntExtra("source", Constants.SEARCH_CODE_NONE);
			if (source == Constants.SEARCH_CODE_FROM) {
				from = point;
			} else if (source == Constants.SEARCH_CODE_TO) {
				to = point;
			}
			onShowPoints();
		}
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
