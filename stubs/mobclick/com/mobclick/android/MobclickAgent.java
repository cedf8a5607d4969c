package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics and app-update SDK the activities report to. No registry serves
 * that SDK, so these are the five calls the app makes, and they send and check nothing.
 */
public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void update(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}
}
