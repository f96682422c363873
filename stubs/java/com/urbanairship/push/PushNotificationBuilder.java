/*
 * Stand-in for Urban Airship's com.urbanairship.push.PushNotificationBuilder (the SDK is not
 * served): builds the notification for a push and picks its id.
 */
package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

public interface PushNotificationBuilder {

	/**
	 * @return the notification to show, or null to show none
	 */
	Notification buildNotification(String alert, Map<String, String> extras);

	int getNextId(String alert, Map<String, String> extras);
}
