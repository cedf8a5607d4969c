/*
 * Reads the active network from ConnectivityManager to tell whether the device is connected and
 * whether that connection is a 2G mobile one. Both checks answer false when there is no active
 * network or no manager.
 */
package com.prinodor.babybang.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态
 */
public class NetUtil {

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean checkNet(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前是否是2G移动网络
	 */
	public static boolean is2gNet(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Wi-Fi and other non-mobile types are never counted as 2G.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		// Only these five subtypes count as 2G; every other subtype, including unknown ones, gives
		// false.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
