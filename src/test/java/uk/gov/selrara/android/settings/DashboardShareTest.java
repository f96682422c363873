/*
 * Drives the dashboard's share menu under Robolectric against the local server that Host starts,
 * and checks the intent that each dialog choice starts. setUp resets the app's first-run and
 * location settings and the dashboard's static observer map, adds one saved site, and drains the
 * main looper before any test builds the activity. launch builds the dashboard and waits on
 * StartApp.settle. share opens the menu, picks a dialog row by index and returns the next started
 * intent. The first test walks three dashboard views and checks the subject, text and screenshot
 * height of each; the second stops the server and expects an image with no text, and serverUp
 * restarts the server after every test.
 */
package uk.gov.selrara.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.gov.selrara.android.Consts;
import uk.gov.selrara.android.DashboardCurrentActivity;
import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.host.StartApp;
import uk.gov.selrara.android.provider.SitesProviderHelper;

/** Share from the dashboard's menu, with the forecast the server gave its page. */
@RunWith(RobolectricTestRunner.class)
public class DashboardShareTest {

	/**
	 * Saved site id: addSavedSite stores it, and the dashboard tags that site's pager page with
	 * it, so findViewWithTag must use the same value.
	 */
	private static final long NEW_YORK = 352001;
	/**
	 * Row indexes in the share dialog, as share passes them to clickOnItem; they must follow the
	 * dialog's item order.
	 */
	private static final int EMAIL = 2, OTHER = 3;

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		app = RuntimeEnvironment.getApplication();
		// Both are set before any activity is built, so launch starts as a returning user with
		// location checks off.
		PreferencesConfig.setFirstTime(app, false);
		PreferencesConfig.setLocationCheckEnabled(app, false);
		StartApp.settle(30);
		// one JVM plays many app starts: the last site map a dashboard saw is static
		Field lastSeen = DashboardCurrentActivity.class.getDeclaredField("mLastObserverObject");
		lastSeen.setAccessible(true);
		lastSeen.set(null, new HashMap<Long, String>());
		SitesProviderHelper.addSavedSite(app, NEW_YORK);
		// Drains the main-looper work queued by adding the site, so the dashboard built later
		// already sees it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void serverUp() throws Exception {
		// Restarts the server after every test, because
		// aPageThatCouldNotLoadIsSharedAsItsScreenshotAlone stops it and the next test needs it
		// up.
		Host.startServer();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command runs the app
	public void eachViewGoesToEmailAsItsScreenshotWithTheWorldSitesForecastText() throws Exception {
		ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/*");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(gmail);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(gmail, filter);
		DashboardCurrentActivity a = launch();
		View page = ((View) a.findViewById(R.id.view_pager_current_forecast)).findViewWithTag(NEW_YORK);
		String temp = ((TextView) page.findViewById(R.id.fragment_current_site_forecast_temp)).getText().toString();
		// shown on two lines, shared on one
		String weather = ((TextView) page.findViewById(R.id.fragment_current_site_forecast_weathertext)).getText().toString().replace('\n', ' ');
		int screen = a.findViewById(R.id.activity_dashboard_root_layout).getHeight();
		// The logo band is 50dp in pixels: at density 2.0 it is 100 px, so views 1 and 2 must be
		// 100 px taller than the root layout.
		int band = Math.round(50 * a.getResources().getDisplayMetrics().density);

		// the overview as it is, then the five-day and three-hourly panels under the logo band
		for (int view = 0; view < 3; view++) {
			Intent share = share(a, EMAIL);
			assertEquals(gmail, share.getComponent());
			assertEquals(String.format(Consts.SHARE_TEXT_SUBJECT, "New York"), share.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals("Weather for New York: " + temp + "C " + weather
					+ " via @SelraRa app http://www.selrara.gov.uk/public/weather/world-forecasts/new-york", share.getStringExtra(Intent.EXTRA_TEXT));
			// The stream extra is a file Uri, and its path is read as a local file, so the decoded
			// bitmap is the image that was actually shared.
			assertEquals(view == 0 ? screen : screen + band, BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getHeight());
			if (view == 0) {
				// The summary click leads from the overview to the next panel; on later passes a
				// click on row 1 of the five-day list moves on again.
				page.findViewById(R.id.activity_dashboard_current_summary).performClick();
			} else {
				ListView days = (ListView) page.findViewById(R.id.fragment_current_site_forecast_fiveday_listview);
				days.performItemClick(days.getChildAt(1), 1, 0);
			}
			// Lets the switch settle, so the next screenshot captures the new panel and not the
			// old one.
			StartApp.settle(5);
		}
	}

	@Test
	public void aPageThatCouldNotLoadIsSharedAsItsScreenshotAlone() throws Exception {
		// The server is stopped before launch, so the page's forecast request fails.
		Host.stopServer();
		DashboardCurrentActivity a = launch();
		// Moves the main looper clock 31 seconds on, so any callbacks posted up to that far ahead
		// run before sharing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// The OTHER row starts a chooser, and the share itself travels as the chooser's
		// EXTRA_INTENT.
		Intent share = share(a, OTHER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
		assertFalse(share.hasExtra(Intent.EXTRA_TEXT));
	}

	private DashboardCurrentActivity launch() throws InterruptedException {
		// setup() runs the activity through create, start, resume and visible before
		// StartApp.settle waits on it.
		DashboardCurrentActivity a = Robolectric.buildActivity(DashboardCurrentActivity.class).setup().get();
		StartApp.settle(30);
		return a;
	}

	private static Intent share(DashboardCurrentActivity a, int item) {
		shadowOf(a).clickMenuItem(R.id.menu_share);
		// The latest alert dialog is the one that the menu click just opened, and item is the
		// position in its list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so every call inside the loop
		// reads only that pass's share.
		return shadowOf(a).getNextStartedActivity();
	}
}
