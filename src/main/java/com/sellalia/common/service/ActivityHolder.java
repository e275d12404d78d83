/*
 * Keeps one process-wide weak reference to the Activity set most recently; getActivity returns
 * null before any set, or once that Activity has been garbage-collected.
 */
package com.sellalia.common.service;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 用弱引用记录当前设置的Activity，设置新的Activity时替换前一个。
 */
public class ActivityHolder {

	private WeakReference<Activity> activityRef;
	private static final ActivityHolder INSTANCE = new ActivityHolder();

	private ActivityHolder() {
	}

	public static ActivityHolder getInstance() {
		return INSTANCE;
	}

	public Activity getActivity() {
		if (activityRef != null) {
			return activityRef.get();
		}
		return null;
	}

	public void setActivity(Activity activity) {
		this.activityRef = new WeakReference<>(activity);
	}
}
