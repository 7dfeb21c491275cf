/*
 * Dialog that shows a grid of share icons from ShareIconAdapter. Tapping any icon builds a
 * plain-text send intent from the ShareItem, opens the system chooser titled with that icon's
 * title, and then closes the dialog.
 */
package com.ralleno.plugin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralleno.plugin.adapter.ShareIconAdapter;
import com.ralleno.plugin.data.ShareItem;
import com.ralleno.xche.R;

import java.util.HashMap;

/**
 * Share menu over view_share. A tap on an icon hands the item's title, description and url to
 * Android's share intent, as no share SDK is built in.
 */
public class ShareDialog extends Dialog implements AdapterView.OnItemClickListener {
	private Context context;
	private ShareItem share;

	public ShareDialog(Context context, ShareItem share) {
		super(context);
		this.context = context;
		this.share = share;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_share);
		setCanceledOnTouchOutside(true);

		GridView gvShare = (GridView) findViewById(R.id.gvShare);
		gvShare.setAdapter(new ShareIconAdapter(context));
		gvShare.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the text carries the description, then the url
		StringBuilder text = new StringBuilder();
		// With description "Nice" and no url, the text is "Nice " and the trim at the extra gives
		// "Nice".
		if (share.getDescription() != null) {
			text.append(share.getDescription()).append(' ');
		}
		if (share.getUrl() != null) {
			text.append(share.getUrl());
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (share.getTitle() != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, share.getTitle());
		}
		intent.putExtra(Intent.EXTRA_TEXT, text.toString().trim());

		// Each grid item is a map, and its "title" entry becomes the chooser's heading.
		HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
		Intent chooser = Intent.createChooser(intent, (String) item.get("title"));
		context.startActivity(chooser);
		// The dialog closes once the chooser has been started.
		dismiss();
	}
}
