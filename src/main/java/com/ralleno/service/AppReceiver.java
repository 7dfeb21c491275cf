/*
 * Reacts to each broadcast it receives by looking up the device's active network and showing a
 * long toast: a fixed offline text when there is none, otherwise the network's type name.
 */
package com.ralleno.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class AppReceiver extends BroadcastReceiver {
	public ConnectivityManager oConnector;
	public String sNetworkType;

	@Override
	public void onReceive(Context context, Intent intent) {
		oConnector = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = oConnector.getActiveNetworkInfo();
		// A null active network is the no-connection case; the stored type name is then left as it
		// was.
		if (netInfo == null) {
			Toast.makeText(context, "Mobile Offline", Toast.LENGTH_LONG).show();
		} else {
			sNetworkType = netInfo.getTypeName();
			Toast.makeText(context, sNetworkType, Toast.LENGTH_LONG).show();
		}
	}

}
