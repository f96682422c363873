/*
 * Turns a push alert into a system notification while the app is in the background, titled with
 * the alert and subtitled with the region description. buildNotification posts the notification
 * itself and also returns it. It asks getNextId for an id using the original alert text, so a
 * repeat of the same alert reuses the previous id and replaces that notification.
 */
package uk.gov.selrara.android.customviews;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushNotificationBuilder;

import java.util.Date;
import java.util.Map;

import uk.gov.selrara.android.R;
import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.Utils;

public class SelraRaNotificationBuilder implements PushNotificationBuilder {

	/**
	 * Shared by all instances and raised before its first use, so the first id handed out is 1002.
	 */
	private static int current = 1001;
	private String lastAlert;

	@Override
	public Notification buildNotification(String alert, Map<String, String> extras) {
		Context ctx = UAirship.shared().getApplicationContext();
		// In the foreground no notification is built or posted, and null is returned.
		if (Utils.isAppForeground()) {
			return null;
		}
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = Utils.determineIcon(alert);
		Date d = new Date();
		Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), icon);

		String region = "";
		if (extras.get("issued") != null) {
			QLog.i("isued " + extras.get("issued"));
			// Only an issued value in the exact yyyy-MM-ddTHH:mm:ss form replaces the current time
			// as the notification's time.
			if (extras.get("issued").matches("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})")) {
				d = DateSupport.stringToDate(extras.get("issued"), "yyyy-MM-dd'T'HH:mm:ss");
			}
		}

		QLog.i("date "+d.toString());

		String unmodifiedAlert = alert;
		// For cancelled or updated alerts the colour words are removed, so "AMBER warning updated"
		// becomes "warning updated"; the original text still decides the id.
		if (alert.contains("cancelled") || alert.contains("updated")) {
			alert = alert.replaceAll("(?i)AMBER ", "");
			alert = alert.replaceAll("(?i)RED ", "");
			alert = alert.replaceAll("(?i)YELLOW ", "");
		}

		QLog.i("NotBuilder " + extras.get("region"));
		if (Region.getRegionForCode(extras.get("region")) != null) {
			region = Region.getRegionForCode(extras.get("region")).getDesc();
			QLog.i("Region mapped to "+region);
		}

		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(), 20);

		Notification notification = null;

		notification = new NotificationCompat.Builder(ctx).setContentTitle(alert).setContentText(region)
				.setAutoCancel(true).setTicker(alert).setWhen(d.getTime()).setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(bm).getNotification();

		notification.defaults |= Notification.DEFAULT_SOUND;

		mNotificationManager.notify(getNextId(unmodifiedAlert, extras), notification);

		return notification;
	}

	@Override
	public int getNextId(String alert, Map<String, String> extras) {
		if (lastAlert == null ? alert != null : !lastAlert.equals(alert)) {
			lastAlert = alert;
			current++;
		}
		return current;
	}
}
