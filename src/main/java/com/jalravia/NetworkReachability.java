package com.jalravia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * How the device is connected right now.
 */
public class NetworkReachability {

	public enum ReachabilityStatus {
		NotReachable,
		ReachableViaWiFi,
		ReachableViaWWAN
	}

	/**
	 * Wi-Fi and Ethernet count as Wi-Fi; any other connected network as WWAN.
	 */
	public static ReachabilityStatus getStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return ReachabilityStatus.NotReachable;
		}
		int type = info.getType();
		return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET
				? ReachabilityStatus.ReachableViaWiFi : ReachabilityStatus.ReachableViaWWAN;
	}
}
