// Stand-in for Google Analytics v3's EasyTracker: sends nothing, writes each hit to the device log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
	static final String TAG = "EasyTracker";

	private static EasyTracker instance;

	private EasyTracker() {
	}

	/**
	 * The first call also puts an ExceptionReporter in front of the default uncaught exception
	 * handler, as the library does when it reports uncaught exceptions.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(instance,
					Thread.getDefaultUncaughtExceptionHandler(), context.getApplicationContext()));
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		// The library also starts a session and sends a screen view here; this stub only logs.
		Log.i(TAG, "activityStart: " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop: " + activity.getClass().getName());
	}

	public void send(Map<String, String> hit) {
		Log.i(TAG, "hit: " + hit);
	}
}
