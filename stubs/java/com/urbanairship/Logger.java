/*
 * Stand-in for Urban Airship's com.urbanairship.Logger (the SDK is not served): writes to logcat.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {

	private static final String TAG = "UrbanAirship";

	public static void info(String message) {
		Log.i(TAG, message);
	}
}
