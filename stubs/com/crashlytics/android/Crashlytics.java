// Stand-in for the Crashlytics crash-report service: it logs what it is given.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "started");
	}

	public static void logException(Throwable e) {
		Log.e(TAG, "exception logged", e);
	}
}
