// Stand-in for com.flurry.android.FlurryAgent (Flurry analytics SDK, not on Maven Central).
// Nothing is sent anywhere: sessions and events are written to the Android log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static long continueSessionMillis = 10000;
	private static boolean reportLocation;

	private FlurryAgent() {
	}

	public static void setContinueSessionMillis(long millis) {
		continueSessionMillis = millis;
	}

	public static void setReportLocation(boolean report) {
		reportLocation = report;
	}

	/**
	 * The API key is ignored here, whereas the Flurry SDK uses it to attach the session to the
	 * app's project.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session " + context.getClass().getSimpleName() + " (continue " + continueSessionMillis
				+ " ms, location " + reportLocation + ")");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session " + context.getClass().getSimpleName());
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters);
	}

	public static void logEvent(String eventId) {
		onEvent(eventId);
	}
}
