/*
 * Drives the dashboard activity under Robolectric against the local replacement server, checking
 * its pages, dialogs, expandable panels and warnings bar from end to end. Each test saves sites
 * through SitesProviderHelper and launches through launch, which builds a fresh ActivityController
 * and lets StartApp.settle run the main looper and every service the app starts. Views are then
 * found by site-id tag and resource id. setUp restarts the server, turns off the first-run popup
 * and the location check, and empties the static map the dashboard keeps between instances. Tests
 * that need a popup or the check turn it back on before launching. The helpers share the app and
 * controller fields, so resume and the lifecycle calls always act on the activity launched last.
 */
package uk.gov.selrara.android.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.gov.selrara.android.DashboardCurrentActivity;
import uk.gov.selrara.android.InfoActivity;
import uk.gov.selrara.android.PreferencesActivity;
import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.UserSitesActivity;
import uk.gov.selrara.android.WeatherWarningActivity;
import uk.gov.selrara.android.fragments.WarningFragment;
import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.host.StartApp;
import uk.gov.selrara.android.model.WeatherWarning;
import uk.gov.selrara.android.provider.DayForecastProvider;
import uk.gov.selrara.android.provider.DayForecastSummaryProvider;
import uk.gov.selrara.android.provider.SitesProvider;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.provider.WeatherWarningProviderHelper;
import uk.gov.selrara.android.services.WeatherService;

/** The dashboard's jobs, from the launcher activity through the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * Site ids as stored by the sites provider. BLANK is the id whose page is the add-a-site page,
	 * and it is the one row the location test keeps when it empties the sites table.
	 */
	private static final long EXETER = 351017, LONDON = 351019, GLASGOW = 351004, BLANK = 2097151;

	private Application app;
	/**
	 * Set by launch and by the location test. resume and the tests' pause, stop and restart calls
	 * all act on it, so it must hold the activity under test.
	 */
	private ActivityController<DashboardCurrentActivity> controller;

	@Before
	public void setUp() throws Exception {
		// startServer does nothing while a server is already running, so this only matters after a
		// test that stopped it.
		Host.startServer();
		app = RuntimeEnvironment.getApplication();
		// First-run and location check are switched off so that a plain launch shows no popup;
		// tests that want one set the flag before launching.
		PreferencesConfig.setFirstTime(app, false);
		PreferencesConfig.setLocationCheckEnabled(app, false);
		// With GPS off no location is reported, so no current-location page appears unless a test
		// calls StartApp.setLocation.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// the application's own start: the sites import
		StartApp.settle(30);
		// one JVM plays many app starts: the last site map a dashboard saw is static
		Field lastSeen = DashboardCurrentActivity.class.getDeclaredField("mLastObserverObject");
		lastSeen.setAccessible(true);
		// The field is static and outlives each activity, so without this reset the previous
		// test's sites would count as already seen.
		lastSeen.set(null, new HashMap<Long, String>());
	}

	@After
	public void serverUp() throws Exception {
		// Brings the server back after a test that stopped it, so the next test class in the same
		// JVM finds it running.
		Host.startServer();
	}

	@Test
	public void firstStartImportsTheSitesAndOffersTheSettingsOnce() throws Exception {
		// With the first-time flag set, the launch imports the sites and shows the settings popup.
		PreferencesConfig.setFirstTime(app, true);
		launch(null);
		assertEquals("Exeter", SitesProviderHelper.getSiteName(app, EXETER));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.popup_body), shadowOf(dialog).getMessage().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		// The positive button opens Preferences. The next launch then shows no new dialog, so the
		// latest dialog is still this instance.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		launch(null);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theLocationBecomesTheNearestSitesFirstPage() throws Exception {
		PreferencesConfig.setLocationCheckEnabled(app, true);
		StartApp.setLocation(50.72, -3.53);
		// a fresh install whose launcher activity opens at once: the fix comes before the sites are imported
		app.getContentResolver().delete(SitesProvider.CONTENT_URI, "_id != ?", new String[] { String.valueOf(BLANK) });
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		controller = Robolectric.buildActivity(DashboardCurrentActivity.class).setup();
		// Two seconds of looper time let the location arrive before settle runs the import.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		StartApp.settle(30);
		DashboardCurrentActivity a = controller.get();
		// The location is near Exeter, so Exeter becomes the current site with order "0". The
		// pager then holds Exeter's page plus the add page, giving a count of two.
		assertEquals("0", SitesProviderHelper.getSiteOrder(app, EXETER));
		assertEquals(2, pager(a).getAdapter().getCount());
		assertEquals("Exeter", text(page(a, EXETER), R.id.fragment_current_site_forecast_sitename));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutAFixThePromptOffersSettingsThenNoStopsIt() throws Exception {
		PreferencesConfig.setLocationCheckEnabled(app, true);
		// GPS is enabled but reports no location, which brings up the settings prompt.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		DashboardCurrentActivity a = launch(null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dashboard_location_settings_prompt), shadowOf(prompt).getMessage().toString());
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		// A duration of 1 is Toast.LENGTH_LONG.
		assertEquals(1, ShadowToast.getLatestToast().getDuration());
		// Each resume repeats the location check, so a new prompt appears; its neutral "No" clears
		// the check, and after that a resume shows nothing new.
		resume();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotEquals(prompt, again);
		assertEquals("No", again.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		click(again, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(PreferencesConfig.isLocationCheckEnabled(app));
		resume();
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void notNowDropsTheCurrentLocationPage() throws Exception {
		PreferencesConfig.setLocationCheckEnabled(app, true);
		StartApp.setLocation(50.72, -3.53);
		DashboardCurrentActivity a = launch(null);
		// Clearing the last known location makes the next resume find no position and prompt.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		resume();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not Now", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// "Not Now" removes the current-location site: its name lookup returns null and only the
		// add page remains.
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		StartApp.settle(10);
		assertNull(SitesProviderHelper.getSiteName(app, EXETER));
		assertEquals(1, pager(a).getAdapter().getCount());
		assertTrue(page(a, BLANK).findViewById(R.id.activity_dashboard_no_saved_sites_text_layout).isShown());
	}

	@Test
	public void eachSavedSiteHasAPageWithItsRegionsWarningsThenTheAddPage() throws Exception {
		// Two saved sites give three pages, with the add page always last.
		save(EXETER, GLASGOW);
		DashboardCurrentActivity a = launch(null);
		assertEquals(3, pager(a).getAdapter().getCount());
		// The warnings bar follows the page in view: Exeter's region has a warning and Glasgow's
		// has none.
		assertEquals("Weather warning issued", text(a.getWindow().getDecorView(), R.id.warnings_detail_text));
		swipeToNextPage(pager(a));
		assertEquals(1, pager(a).getCurrentItem());
		assertEquals("Glasgow", text(page(a, GLASGOW), R.id.fragment_current_site_forecast_sitename));
		assertEquals("No warnings issued", text(a.getWindow().getDecorView(), R.id.warnings_detail_text));
		// Forecast pages show the expand button, while the add page hides it and shows the
		// no-sites text. Clicking that text opens UserSitesActivity.
		assertTrue(page(a, GLASGOW).findViewById(R.id.fragment_current_site_forecast_expand_button).isShown());
		swipeToNextPage(pager(a));
		View add = page(a, BLANK);
		assertTrue(add.findViewById(R.id.activity_dashboard_no_saved_sites_text_layout).isShown());
		assertFalse(add.findViewById(R.id.fragment_current_site_forecast_expand_button).isShown());
		add.findViewById(R.id.activity_dashboard_no_saved_sites_text_layout).performClick();
		assertEquals(UserSitesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOverviewShowsTheForecastInTheUnitsChosenInSettings() throws Exception {
		save(EXETER);
		View page = page(launch(null), EXETER);
		// off to Settings and back
		controller.pause().stop();
		app.getSharedPreferences("selrara_prefs", Context.MODE_PRIVATE).edit().putString(app.getString(R.string.pref_temperature_key), "f")
				.putString(app.getString(R.string.pref_wind_speed_key), "km/h").commit();
		controller.restart().resume();
		StartApp.settle(10);
		// On return the dashboard sees the changed units, shows the refresh toast and redraws the
		// page.
		assertEquals(app.getString(R.string.settings_refresh_msg), ShadowToast.getTextOfLatestToast());
		Cursor today = today(EXETER);
		// Columns 1 to 5 follow the projection in today(). Celsius becomes Fahrenheit as c*9/5+32,
		// so 10.0 shows as "50°".
		assertEquals(Math.round(today.getFloat(1) * 9 / 5 + 32) + "°", text(page, R.id.fragment_current_site_forecast_temp));
		assertEquals("Feels like " + Math.round(today.getFloat(2) * 9 / 5 + 32) + "°", text(page, R.id.fragment_current_site_forecast_feelsliketemp));
		// Multiplying by 3.6 turns metres per second into km/h, so 5.0 shows as "18".
		assertEquals(String.valueOf(Math.round(today.getFloat(3) * 3.6)), text(page, R.id.fragment_current_site_forecast_windspeed_overlay));
		assertEquals("km/h", text(page, R.id.fragment_current_site_forecast_windspeed));
		// Characters 11 to 15 of a "yyyy-MM-ddTHH:mm:ss" timestamp are the HH:mm part.
		assertEquals(today.getString(4).substring(11, 16), text(page, R.id.fragment_current_site_sunrise));
		assertEquals(today.getString(5).substring(11, 16), text(page, R.id.fragment_current_site_sunset));
		assertTrue(text(page, R.id.fragment_current_site_forecast_weathertime).matches("Updated \\d\\d:00 GMT"));
		assertFalse(text(page, R.id.fragment_current_site_forecast_weathertext).isEmpty());
		today.close();
	}

	@Test
	public void theDayOrNightLabelFollowsTheSunTimes() throws Exception {
		save(EXETER);
		DashboardCurrentActivity a = launch(null);
		long now = System.currentTimeMillis(), hour = 3600000;
		// With sunrise an hour ago and sunset an hour ahead, the page is in day mode and shows
		// "Today" and "Max".
		setSunTimes(a, EXETER, now - hour, now + hour);
		View page = page(a, EXETER);
		assertEquals("Today", text(page, R.id.fragment_current_site_forecast_weathertext_label));
		assertEquals("Max", text(page, R.id.fragment_current_site_forecast_max_text));
		// With both sun times in the future the page is in night mode: "Tonight", "Min", and
		// "None" for UV.
		setSunTimes(a, EXETER, now + hour, now + 2 * hour);
		assertEquals("Tonight", text(page, R.id.fragment_current_site_forecast_weathertext_label));
		assertEquals("Min", text(page, R.id.fragment_current_site_forecast_max_text));
		assertEquals("None", text(page, R.id.fragment_current_site_forecast_uv));
	}

	@Test
	public void backOnTheDashboardNewForecastDataStillRedrawsThePage() throws Exception {
		save(EXETER);
		DashboardCurrentActivity a = launch(null);
		controller.pause().stop();
		controller.restart().resume();
		StartApp.settle(10);
		long now = System.currentTimeMillis(), hour = 3600000;
		// Unlike setSunTimes, no broadcast is sent here, so the redraw must come from the provider
		// change alone after the stop and restart.
		storeSunTimes(EXETER, now - hour, now + hour);
		StartApp.settle(10);
		assertEquals("Today", text(page(a, EXETER), R.id.fragment_current_site_forecast_weathertext_label));
		storeSunTimes(EXETER, now + hour, now + 2 * hour);
		StartApp.settle(10);
		assertEquals("Tonight", text(page(a, EXETER), R.id.fragment_current_site_forecast_weathertext_label));
	}

	@Test
	public void theFiveDayAndThreeHourlyPanelsOpenAndBackClosesThem() throws Exception {
		save(EXETER);
		DashboardCurrentActivity a = launch(null);
		View page = page(a, EXETER);
		// Clicking the summary opens the five-day list, with one row per day.
		page.findViewById(R.id.activity_dashboard_current_summary).performClick();
		StartApp.settle(5);
		ListView days = (ListView) page.findViewById(R.id.fragment_current_site_forecast_fiveday_listview);
		assertTrue(days.isShown());
		assertEquals(5, days.getCount());
		// The flip button turns the row's flipper to child 0, which carries the expanded details
		// including sunrise.
		days.getChildAt(1).findViewById(R.id.list_row_flip_button).performClick();
		assertEquals(0, ((ViewFlipper) days.getChildAt(1).findViewById(R.id.list_row_flipper)).getDisplayedChild());
		assertFalse(text(days.getChildAt(1), R.id.expanded_info_sunrise_time).isEmpty());
		// Clicking row 1, which is tomorrow, opens its three-hourly list: eight steps, the second
		// at 03:00.
		days.performItemClick(days.getChildAt(1), 1, 0);
		StartApp.settle(5);
		ListView steps = (ListView) page.findViewById(R.id.fragment_current_site_forecast_subday_listview);
		assertTrue(steps.isShown());
		assertEquals(8, steps.getCount());
		// 86400000 ms is one day; the UK locale gives the English day name.
		String tomorrow = new SimpleDateFormat("EEEE", Locale.UK).format(new Date(System.currentTimeMillis() + 86400000));
		assertEquals(tomorrow, text(page, R.id.fragment_current_site_forecast_weathertime_subday));
		assertEquals("03:00", text(steps.getChildAt(1), R.id.text_time));
		// Each back press closes one level: first the three-hourly list, then the five-day list,
		// and the third finishes the activity.
		a.onBackPressed();
		assertFalse(steps.isShown());
		assertTrue(days.isShown());
		a.onBackPressed();
		assertFalse(days.isShown());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void theWarningsBarOpensTheRegionsHighestWarning() throws Exception {
		save(EXETER);
		DashboardCurrentActivity a = launch(null);
		// The warnings bar opens the region's AMBER warning, with the region passed as the Region
		// ordinal for "sw".
		a.findViewById(R.id.warnings_container_layout).performClick();
		Intent warning = shadowOf(app).getNextStartedActivity();
		assertEquals(WeatherWarningActivity.class.getName(), warning.getComponent().getClassName());
		assertEquals("AMBER", warning.getStringExtra(WarningFragment.WARNING_LEVEL_KEY));
		assertEquals(Region.getRegionForCode("sw").ordinal(), warning.getIntExtra(WarningFragment.WARNING_REGION_KEY, -1));
		Cursor rows = WeatherWarningProviderHelper.getAllWeatherWarningsCursor(app);
		String amberId = null;
		// The loop keeps the id of the last AMBER row it meets.
		while (rows.moveToNext()) {
			if (rows.getString(rows.getColumnIndex("warning_level")).equals("AMBER")) {
				amberId = rows.getString(rows.getColumnIndex("_id"));
			}
		}
		// That id must differ from the last row's id, so a match shows the activity picked by
		// level rather than taking the last warning.
		assertTrue(rows.moveToLast() && !amberId.equals(rows.getString(rows.getColumnIndex("_id"))));
		rows.close();
		assertEquals(amberId, warning.getStringExtra(WarningFragment.WARNING_ID_KEY));
	}

	@Test
	public void anotherRegionsWarningWithNoEndLeavesTheRegionWithoutWarnings() throws Exception {
		save(EXETER);
		DashboardCurrentActivity a = launch(null);
		// A YELLOW warning for region "se" with no end time is inserted, and the broadcast makes
		// the dashboard reload its warnings.
		WeatherWarning london = new WeatherWarning();
		london.setmWarningLevel("YELLOW");
		london.setmWeatherType("RAIN");
		london.setmWarningClass("WARNING");
		london.setRegionsEffected(Set.of("se"));
		WeatherWarningProviderHelper.insertWeatherWarnings(app, List.of(london));
		a.sendBroadcast(new Intent(WeatherService.WARNINGS_UPDATED_BROADCAST));
		StartApp.settle(10);
		// Exeter's region is not "se", so its bar still reads "No warnings issued".
		assertEquals("No warnings issued", text(a.findViewById(R.id.warnings_container_layout), R.id.warnings_detail_text));
	}

	@Test
	public void refreshFromTheMenuReloadsThePages() throws Exception {
		save(EXETER);
		DashboardCurrentActivity a = launch(null);
		View spinner = page(a, EXETER).findViewById(R.id.fragment_current_site_forecast_updating_spinner);
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		assertTrue(spinner.isShown());
		// peek leaves the WeatherService start queued, so settle still runs it and the spinner
		// then hides.
		assertTrue(shadowOf(app).peekNextStartedService().getComponent().getClassName().equals(WeatherService.class.getName()));
		StartApp.settle(30);
		assertFalse(spinner.isShown());
	}

	@Test
	public void withTheServerDownTheNoConnectionButtonRetries() throws Exception {
		save(EXETER);
		// The server is stopped before launch, so every load during launch fails.
		Host.stopServer();
		DashboardCurrentActivity a = launch(null);
		// Moves the looper clock 31 seconds on before the error texts are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		View page = page(a, EXETER);
		assertEquals(app.getString(R.string.current_location_not_loaded), text(page, R.id.activity_dashboard_no_saved_sites_text));
		assertEquals("Warnings could not be loaded", text(a.getWindow().getDecorView(), R.id.warnings_detail_text));
		View button = a.findViewById(R.id.actionbar_no_connection_button);
		assertTrue(button.isShown());
		Host.startServer();
		// The retry button first shows an error dialog. Its OK starts loading again, and after
		// settle the button hides and the forecast layout shows.
		button.performClick();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.service_no_site_forecast_available), shadowOf(error).getMessage().toString());
		click(error, DialogInterface.BUTTON_POSITIVE);
		StartApp.settle(30);
		assertFalse(button.isShown());
		assertTrue(page.findViewById(R.id.activity_dashboard_current_forecast_layout).isShown());
	}

	@Test
	public void theAdvertShowsWithTheFiveDayPanelUntilRemovalIsBought() throws Exception {
		save(EXETER);
		DashboardCurrentActivity a = launch(null);
		View page = page(a, EXETER);
		page.findViewById(R.id.activity_dashboard_current_summary).performClick();
		StartApp.settle(5);
		// The advert banner is added with the five-day panel and removed from the hierarchy when
		// back closes it, so findViewById returns null.
		assertTrue(a.findViewById(R.id.fragment_advert_banner_4th_screen).isShown());
		a.onBackPressed();
		StartApp.settle(5);
		assertNull(a.findViewById(R.id.fragment_advert_banner_4th_screen));
		// Once removal is bought the banner is not added again and the dummy ad root stays hidden.
		PreferencesConfig.setPurchasedAdRemoval(true);
		page.findViewById(R.id.activity_dashboard_current_summary).performClick();
		StartApp.settle(5);
		assertNull(a.findViewById(R.id.fragment_advert_banner_4th_screen));
		assertFalse(a.findViewById(R.id.dummy_ad_view_root).isShown());
	}

	@Test
	public void theWidgetsSiteOpensItsPageAndTheMenuOpensSettingsAndInfo() throws Exception {
		save(EXETER, LONDON, GLASGOW);
		// The widget extra names London, which is second in save order, so the pager opens at item
		// 1.
		DashboardCurrentActivity a = launch(new Intent(app, DashboardCurrentActivity.class)
				.putExtra(DashboardCurrentActivity.EXTRA_WIDGET_FORECAST_PAGE, LONDON));
		assertEquals(1, pager(a).getCurrentItem());
		assertEquals("London", text(page(a, LONDON), R.id.fragment_current_site_forecast_sitename));
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.menu_info);
		assertEquals(InfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// the current location at a saved site: its page comes first, and only once
		controller.pause().stop().destroy();
		// Glasgow now becomes the current location. Its page moves to the front instead of
		// appearing twice, giving Glasgow, Exeter, London, so London's page is item 2.
		SitesProviderHelper.addCurrentSite(app, GLASGOW);
		a = launch(new Intent(app, DashboardCurrentActivity.class).putExtra(DashboardCurrentActivity.EXTRA_WIDGET_FORECAST_PAGE, LONDON));
		assertEquals(2, pager(a).getCurrentItem());
	}

	@Test
	public void placesReorderedInPlacesReorderThePages() throws Exception {
		save(EXETER, LONDON, GLASGOW);
		DashboardCurrentActivity a = launch(null);
		controller.pause().stop();
		// Places: the first site dragged to the end
		SitesProviderHelper.setSitesOrder(app, Arrays.asList(String.valueOf(LONDON), String.valueOf(GLASGOW), String.valueOf(EXETER)));
		controller.restart().resume();
		StartApp.settle(10);
		// Moving to the middle item and settling lays out the pages on either side, so all three
		// have positions to compare.
		pager(a).setCurrentItem(1, false);
		StartApp.settle(5);
		assertTrue(place(a, LONDON) < place(a, GLASGOW));
		assertTrue(place(a, GLASGOW) < place(a, EXETER));
	}

	// ---- helpers

	private DashboardCurrentActivity launch(Intent intent) throws InterruptedException {
		// setup runs create, start and resume. settle then lets the services load the pages from
		// the server.
		controller = Robolectric.buildActivity(DashboardCurrentActivity.class, intent).setup();
		StartApp.settle(30);
		return controller.get();
	}

	private void resume() throws InterruptedException {
		// Pausing and resuming reruns the dashboard's resume-time checks, such as the location
		// prompt.
		controller.pause().resume();
		StartApp.settle(10);
	}

	/** Saves the sites in this order, as the search screen does. */
	private void save(long... ids) {
		for (long id : ids) {
			SitesProviderHelper.addSavedSite(app, id);
		}
		// Idling runs the work the inserts posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the button's listener and whatever it posts, so its effects are visible on
		// return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drags the pager one page to the left and lets go; the page settles. */
	private static void swipeToNextPage(ViewPager pager) throws InterruptedException {
		// Down at 0.9 of the width, ten moves of 0.08 width every 10 ms reach 0.1 width at 100 ms,
		// and the finger lifts at 110 ms. That distance and speed are enough for the pager to turn
		// one page.
		long t = SystemClock.uptimeMillis();
		float w = pager.getWidth(), y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		// Fifty 20 ms steps of looper time, each followed by computeScroll, play one second of the
		// settle animation.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pager.computeScroll();
		}
		StartApp.settle(10);
	}

	private LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private static ViewPager pager(DashboardCurrentActivity a) {
		return (ViewPager) a.findViewById(R.id.view_pager_current_forecast);
	}

	private static View page(DashboardCurrentActivity a, long siteId) {
		// The site id is boxed to a Long, so a page's tag matches only if it is a Long of the same
		// value.
		return pager(a).findViewWithTag(siteId);
	}

	/** Where the site's page stands in the pager. */
	private static int place(DashboardCurrentActivity a, long siteId) {
		View view = page(a, siteId);
		// Climbs from the tagged view to the pager's direct child. That child's left edge is 0 for
		// the first page and one pager width further for each page after it.
		while (view.getParent() != pager(a)) {
			view = (View) view.getParent();
		}
		return view.getLeft();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Today's row of the site's forecast: temperature, feels like, wind speed, sunrise, sunset. */
	private Cursor today(long siteId) {
		// The projection fixes the column order that callers read by index: 1 temperature, 2 feels
		// like, 3 wind speed, 4 sunrise, 5 sunset.
		Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(DayForecastSummaryProvider.SITE_ID_FIELD_CONTENT_URI, siteId),
				new String[] { "_id", "forecast_temperature", "forecast_feels_like_temperature", "forecast_wind_speed", "sunrise_time", "sunset_time" },
				null, null, null);
		// The cursor is returned on its first row and the caller must close it.
		c.moveToFirst();
		return c;
	}

	/** Stores new sun times for the site's days and has the dashboard reload its pages. */
	private void setSunTimes(DashboardCurrentActivity a, long siteId, long sunrise, long sunset) throws InterruptedException {
		storeSunTimes(siteId, sunrise, sunset);
		// The broadcast makes the dashboard reload its pages from the updated rows.
		a.sendBroadcast(new Intent(WeatherService.FORECASTS_UPDATED_BROADCAST));
		StartApp.settle(10);
	}

	private void storeSunTimes(long siteId, long sunrise, long sunset) {
		// Times are written in UTC without a zone suffix, in the same pattern the sunrise and
		// sunset assertions cut HH:mm from.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		ContentValues sun = new ContentValues();
		sun.put(DayForecastProvider.SUNRISE_TIME, iso.format(new Date(sunrise)));
		sun.put(DayForecastProvider.SUNSET_TIME, iso.format(new Date(sunset)));
		// The update URI selects by site id, so every day row of that site gets the same sun
		// times.
		app.getContentResolver().update(ContentUris.withAppendedId(DayForecastProvider.SITE_ID_FIELD_CONTENT_URI, siteId), sun, null, null);
	}
}
