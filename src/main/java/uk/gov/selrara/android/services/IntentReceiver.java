/*
 * Reacts only to the push library's notification-opened broadcast and ignores every other action.
 * It logs the alert text, then starts the dashboard in a new task with the pushed region code, and
 * finally records the launch as an analytics event.
 */
package uk.gov.selrara.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.urbanairship.push.PushManager;

import uk.gov.selrara.android.Consts;
import uk.gov.selrara.android.DashboardCurrentActivity;
import uk.gov.selrara.android.utils.QLog;

/**
 * Receives the push library's intents. Opening a warning notification starts the dashboard with
 * the warning's region, which it shows at once.
 */
public class IntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			QLog.i("Notification opened: " + intent.getStringExtra(PushManager.EXTRA_ALERT));
			// A receiver's context is not an Activity, so the launch needs FLAG_ACTIVITY_NEW_TASK
			// before startActivity accepts it.
			Intent launch = new Intent(context, DashboardCurrentActivity.class);
			// CLEAR_TOP recreates a running dashboard, so its onCreate reads the new extra.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The push extra "region" holds the region code the dashboard reads as "Region".
			launch.putExtra("Region", intent.getStringExtra("region"));
			context.startActivity(launch);
			// The event is recorded after startActivity, so it is skipped if the launch throws.
			FlurryAgent.onEvent(Consts.flurryAppLaunchedFromNotification);
		}
	}
}
