/*
 * Reports through ConnectivityManager whether the device has a connected active network, and
 * whether that network is Wi-Fi or mobile.
 */
package io.evvanix.plugins.inappupdater;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {
	private static NetworkInfo getConnectedInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// An active network that is not connected counts as none, so all three checks return false
		// while a connection is still being set up.
		return info != null && info.isConnected() ? info : null;
	}

	public static boolean isConnected(Context context) {
		return getConnectedInfo(context) != null;
	}

	public static boolean isConnectedWifi(Context context) {
		NetworkInfo info = getConnectedInfo(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isConnectedMobile(Context context) {
		NetworkInfo info = getConnectedInfo(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
