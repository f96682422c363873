/*
 * Delivers warning pushes through PushManager.deliverPush and checks what the app posts to the
 * NotificationManager, and what tapping a posted notification starts. push() empties the manager
 * before each delivery, so the list it returns holds only that push's notifications. open() sends
 * the first notification's content intent and returns the activity the app started from it. The
 * activity foreground flags are static and outlive a test, so every test resets them to false
 * first. The server is restarted after each test because one test stops it.
 */
package uk.gov.selrara.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.urbanairship.push.PushManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import uk.gov.selrara.android.DashboardCurrentActivity;
import uk.gov.selrara.android.FaqActivity;
import uk.gov.selrara.android.FragmentBaseActivity;
import uk.gov.selrara.android.InfoActivity;
import uk.gov.selrara.android.PreferencesActivity;
import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.SearchSitesActivity;
import uk.gov.selrara.android.UserSitesActivity;
import uk.gov.selrara.android.WeatherMapActivity;
import uk.gov.selrara.android.WeatherSymbolsActivity;
import uk.gov.selrara.android.WeatherWarningActivity;
import uk.gov.selrara.android.fragments.WarningFragment;
import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.host.StartApp;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.services.WeatherServiceHelper;

/** Warning pushes, as the push service hands them to the app (PushManager.deliverPush). */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	/** Any of the app's screens. */
	public static class Screen extends FragmentBaseActivity {
	}

	/**
	 * The Robolectric application shared by the helpers; the notification service and the
	 * activity-start records are read from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs after every test, so a test that stopped the server does not leave it down for the
	 * tests that follow.
	 */
	@After
	public void serverUp() throws Exception {
		Host.startServer();
	}

	/** The app in the background: screens other tests left started count as stopped. */
	@Before
	public void inBackground() {
		// Chained assignment: every flag on these three lines is set to false. A started Screen
		// makes the app count as foreground, as noNotificationWhileAppInForeground shows.
		FragmentBaseActivity.foreground = SearchSitesActivity.foreground = WeatherMapActivity.foreground = false;
		PreferencesActivity.foreground = WeatherWarningActivity.foreground = FaqActivity.foreground = false;
		InfoActivity.foreground = UserSitesActivity.foreground = WeatherSymbolsActivity.foreground = false;
	}

	/**
	 * Returns an empty list when the app posts nothing, as it does while in the foreground.
	 */
	private List<Notification> push(String alert, String region) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("region", region);
		// The fixed issue time is what the notification's when field is checked against.
		extras.put("issued", "2024-05-01T09:00:00");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without this, notifications left by an earlier push in the same test would also be
		// returned.
		manager.cancelAll();
		PushManager.shared().deliverPush(alert, extras);
		return shadowOf(manager).getAllNotifications();
	}

	/** The app has run before: the sites imported, Exeter saved, and the server's warnings stored or none. */
	private void appHasRun(boolean warningsStored) throws Exception {
		Host.startServer();
		// Marks the app as already run and turns off the location check, so the start-up does not
		// take the first-run path.
		PreferencesConfig.setFirstTime(app, false);
		PreferencesConfig.setLocationCheckEnabled(app, false);
		StartApp.settle(30);
		// 351017 is Exeter, the site the Javadoc describes as saved.
		SitesProviderHelper.addSavedSite(app, 351017);
		// The no-warning test passes false, so the dashboard then finds no stored warning for the
		// region.
		if (warningsStored) {
			WeatherServiceHelper.updateWeatherWarnings(app);
		}
		StartApp.settle(30);
	}

	/** Taps the notification of a warning for the region: the activity the app starts. */
	private Intent open(String region) throws Exception {
		// get(0) throws if nothing was posted, so this helper relies on the app being in the
		// background, which inBackground ensures.
		push("Yellow warning of rain", region).get(0).contentIntent.send();
		// Idling the main looper lets the start the intent triggers be recorded before it is read
		// back.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private static String title(Notification n) {
		// String.valueOf turns a missing title into the text "null" rather than throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void warningInTheBackgroundBecomesNotification() {
		List<Notification> shown = push("Amber warning of snow", "sw");

		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("Amber warning of snow", title(n));
		assertEquals("Amber warning of snow", String.valueOf(n.tickerText));
		assertEquals("South West England", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The issued extra as epoch milliseconds, that wall-clock time taken as UTC.
		assertEquals(1714554000000L, n.when);
		Bitmap icon = n.getLargeIcon().getBitmap();
		Bitmap snowAmber = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_warn_snow_amber);
		// The bitmap in the notification may have another size than the drawable, so the drawable
		// is scaled to the icon's size before the pixels are compared.
		assertTrue(Bitmap.createScaledBitmap(snowAmber, icon.getWidth(), icon.getHeight(), true).sameAs(icon));
	}

	@Test
	public void openingNotificationOpensTheRegionsWarningOnTheDashboard() throws Exception {
		appHasRun(true);
		Intent started = open("wl");
		assertEquals(DashboardCurrentActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("wl", started.getStringExtra("Region"));
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// Masking checks that both flags are set while allowing any others.
		assertEquals(flags, started.getFlags() & flags);

		// Opening the dashboard with the notification's intent makes it go on to the warning
		// screen for that region.
		Robolectric.buildActivity(DashboardCurrentActivity.class, started).setup();
		StartApp.settle(30);
		Intent warning = shadowOf(app).getNextStartedActivity();
		assertEquals(WeatherWarningActivity.class.getName(), warning.getComponent().getClassName());
		// The region travels as its enum ordinal, and the level as the stored warning's level
		// text.
		assertEquals(Region.getRegionForCode("wl").ordinal(), warning.getIntExtra(WarningFragment.WARNING_REGION_KEY, -1));
		assertEquals("YELLOW", warning.getStringExtra(WarningFragment.WARNING_LEVEL_KEY));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void openingNotificationWithNoWarningStoredSaysItCannotBeFound() throws Exception {
		appHasRun(false);
		// With warnings never stored and the server stopped, the dashboard cannot find the
		// warning, so it shows a toast instead of starting the warning screen.
		Host.stopServer();
		Robolectric.buildActivity(DashboardCurrentActivity.class, open("wl")).setup();
		StartApp.settle(30);
		assertEquals("NOTIFICATIONS\nThe warning that triggered this notifcation can not be found.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void noNotificationWhileAppInForeground() {
		// A created and started Screen marks the app as being in the foreground.
		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).create().start();
		try {
			assertTrue(push("Amber warning of snow", "sw").isEmpty());
		} finally {
			// Stopped in finally, so a failed assertion still leaves no screen started.
			screen.stop();
		}
	}

	@Test
	public void cancelledOrUpdatedWarningDropsLevelWords() {
		// The level word is dropped in either case: "AMBER warning of rain cancelled" becomes
		// "warning of rain cancelled".
		assertEquals("warning of rain cancelled", title(push("AMBER warning of rain cancelled", "se").get(0)));
		assertEquals("warning of ice updated", title(push("Yellow warning of ice updated", "se").get(0)));
	}

	@Test
	public void unknownRegionGivesNoRegionName() {
		Notification n = push("Yellow warning of fog", "zz").get(0);
		// An unknown region code gives empty text, not a missing extra, because missing text would
		// print as "null".
		assertEquals("", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}
}
