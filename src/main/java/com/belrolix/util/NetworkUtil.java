/*
 * Classifies the active network for callers that need only a coarse status number.
 */
package com.belrolix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * 0 when the device is not connected, 1 on Wi-Fi and 2 on any other connection.
	 */
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as offline.
		if (network == null || !network.isConnected()) return 0;
		return network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
