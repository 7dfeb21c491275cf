/*
 * Shows the installed app's version name and offers three actions: sharing the app through a
 * ShareDialog, asking the application object to check for updates, and opening AboutActivity.
 * onCreate must run first because it stores the TjxApp reference that onVersionClick uses.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ralleno.app.TjxApp;
import com.ralleno.plugin.data.ShareItem;
import com.ralleno.plugin.view.ShareDialog;

public class SettingsActivity extends Activity {

    private TextView tvVersion;

    private TjxApp app;

    /**
     * Takes a single View, the signature a layout onClick attribute requires. It builds a
     * ShareItem from a fixed link, the app_name string and a fixed description, then shows it in a
     * ShareDialog.
     */
    public void onShareClick(View view) {
        ShareItem share = new ShareItem();
        share.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.ralleno.xche");
        share.setTitle(getResources().getString(R.string.app_name));
        String content = "车易行是一款以位置服务为基础，为用户提供交通路线规划，位置导航服务，个人车辆信息管理，位置定位服务，驾驶行为追踪服务，以及常用位置信息服务等";
        share.setDescription(content);
        ShareDialog dlg = new ShareDialog(this, share);
        dlg.show();
    }

    public void onVersionClick(View view) {
        app.onCheckUpdate();
    }

    public void onAboutClick(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        app = (TjxApp) getApplication();
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(false);

        tvVersion = (TextView) findViewById(R.id.tvVersion);
        PackageManager pm = this.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            // For a versionName of "1.2" the label reads the fixed prefix followed by "v1.2". If
            // the package lookup fails, the label keeps its layout text.
            String version = String.format("当前版本: v%s", pi.versionName);
            tvVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;
        int id = item.getItemId();
        // The action bar's up arrow closes this screen; any other item falls through to the
        // default handling.
        if (id == android.R.id.home) {
            finish();
            done = true;
        } else
            done = super.onOptionsItemSelected(item);
        return done;
    }
}
