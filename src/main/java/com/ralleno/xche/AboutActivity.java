package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.ralleno.app.TjxApp;
import com.ralleno.app.Util;

public class AboutActivity extends Activity{
	public static final String TAG = AboutActivity.class.getSimpleName();
	
	private TjxApp app;
	private TextView tvVersion;
	private TextView tvCopyright;
	
	private Util util = new Util();
	
	/**
	 * Must run after onCreate has found the text views. If the package manager cannot find this
	 * package, the version label is set to a single space.
	 */
	private void initView(){
		PackageManager packManager = this.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packManager.getPackageInfo(app.getPackageName(), 0);
			String ver = "当前版本: " + packInfo.versionName;
			tvVersion.setText(ver);
		} catch (PackageManager.NameNotFoundException e) {
			tvVersion.setText(" ");
			e.printStackTrace();
		}
		String copyright = String.format("Copyright 2014-%s, examplesoft All right reserved", util.getYear());
		tvCopyright.setText(copyright);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		app = (TjxApp) this.getApplication();
		
		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		
		tvVersion = (TextView) findViewById(R.id.tvAboutVersion);
		tvCopyright = (TextView) findViewById(R.id.tvCopyright);
		
		initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		if(item.getItemId() == android.R.id.home){
			this.finish();
			done = true;
		} else {
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

}
