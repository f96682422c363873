/*
 * Stand-in for Urban Airship's com.urbanairship.push.PushManager (the SDK is not served). The push
 * switch, tags and APID are kept in SharedPreferences; the intent receiver and notification
 * builder in memory. deliverPush takes the place of the push transport: it shows the builder's
 * notification, whose tap sends ACTION_NOTIFICATION_OPENED to the intent receiver.
 */
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.urbanairship.UAirship;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushManager {

	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

	private static final String PREFS_NAME = "com.urbanairship.push";
	private static final String KEY_ENABLED = "push_enabled";
	private static final String KEY_TAGS = "tags";
	private static final String KEY_APID = "apid";

	private static PushManager sShared;

	private final UAirship mAirship;
	private final SharedPreferences mPrefs;
	private Class<? extends BroadcastReceiver> mIntentReceiver;
	private PushNotificationBuilder mNotificationBuilder;

	private PushManager(UAirship airship) {
		mAirship = airship;
		mPrefs = airship.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * One instance per take-off.
	 */
	public static synchronized PushManager shared() {
		UAirship airship = UAirship.shared();
		if (sShared == null || sShared.mAirship != airship) {
			sShared = new PushManager(airship);
		}
		return sShared;
	}

	public static void enablePush() {
		// Only a stored flag changes here, while the SDK's enablePush also starts its push service
		// and registers the device.
		shared().mPrefs.edit().putBoolean(KEY_ENABLED, true).commit();
	}

	public static void disablePush() {
		// Only a stored flag changes here, while the SDK's disablePush also stops its push
		// service.
		shared().mPrefs.edit().putBoolean(KEY_ENABLED, false).commit();
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		mIntentReceiver = receiver;
	}

	public void setNotificationBuilder(PushNotificationBuilder builder) {
		mNotificationBuilder = builder;
	}

	/**
	 * The id of this install, made once and kept.
	 */
	public String getAPID() {
		String apid = mPrefs.getString(KEY_APID, null);
		if (apid == null) {
			apid = UUID.randomUUID().toString();
			mPrefs.edit().putString(KEY_APID, apid).commit();
		}
		return apid;
	}

	public void setTags(Set<String> tags) {
		// The tags are only stored here, while the SDK also sends them with the device's
		// registration.
		mPrefs.edit().putStringSet(KEY_TAGS, new HashSet<String>(tags)).commit();
	}

	public Set<String> getTags() {
		return new HashSet<String>(mPrefs.getStringSet(KEY_TAGS, Collections.<String>emptySet()));
	}

	/**
	 * Handles one incoming push. Nothing is shown while push is disabled or when the builder
	 * returns no notification.
	 */
	public void deliverPush(String alert, Map<String, String> extras) {
		if (!mPrefs.getBoolean(KEY_ENABLED, true) || mNotificationBuilder == null) {
			return;
		}
		Notification notification = mNotificationBuilder.buildNotification(alert, extras);
		if (notification == null) {
			return;
		}
		Context context = mAirship.getApplicationContext();
		int id = mNotificationBuilder.getNextId(alert, extras);
		Intent opened = new Intent(ACTION_NOTIFICATION_OPENED);
		if (mIntentReceiver != null) {
			opened.setClass(context, mIntentReceiver);
		}
		for (Map.Entry<String, String> extra : extras.entrySet()) {
			opened.putExtra(extra.getKey(), extra.getValue());
		}
		opened.putExtra(EXTRA_ALERT, alert);
		opened.putExtra(EXTRA_NOTIFICATION_ID, id);
		notification.contentIntent = PendingIntent.getBroadcast(context, id, opened,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
