/*
 * Application subclass that collects activities handed to addActivity in one list; getActivitys
 * returns that same list, not a copy, so changes by callers affect the stored list.
 */
package com.prinodor.babybang;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

public class BabybangApplication extends Application {

	private ArrayList<Activity> allActivity = new ArrayList<Activity>();

	public void addActivity(Activity mActivity) {
		allActivity.add(mActivity);
	}

	public ArrayList<Activity> getActivitys() {
		return allActivity;
	}

}
