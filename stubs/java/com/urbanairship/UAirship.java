/*
 * Stand-in for Urban Airship's com.urbanairship.UAirship (the SDK is not served): takeOff keeps
 * the application, shared() hands it out.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {

	private static UAirship sShared;

	private final Context mContext;

	private UAirship(Context context) {
		mContext = context;
	}

	/**
	 * Each take-off replaces the earlier instance, so a new Application gets its own.
	 */
	public static void takeOff(Application application, AirshipConfigOptions options) {
		// The options are ignored here. The SDK's takeOff reads them, and with null it loads its
		// properties file.
		sShared = new UAirship(application);
	}

	public static UAirship shared() {
		if (sShared == null) {
			throw new IllegalStateException("UAirship.takeOff must be called first");
		}
		return sShared;
	}

	public Context getApplicationContext() {
		return mContext;
	}
}
