/*
 * Runs the app's widgets end to end under Robolectric: each test saves the Exeter site through
 * Launcher, places a 4x1 or 4x2 widget, runs the service starts the app queues in order, then
 * reads the widget's drawn views, started activities and scheduled alarms. Expected temperatures
 * come from the forecast rows the download stored, read back by storedDays, and weekday names from
 * the calendar at run time, so the assertions depend on no fixed forecast values or dates.
 */
package uk.gov.selrara.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.gov.selrara.android.widgets.Launcher.add;
import static uk.gov.selrara.android.widgets.Launcher.app;
import static uk.gov.selrara.android.widgets.Launcher.runWeatherService;
import static uk.gov.selrara.android.widgets.Launcher.runWidgetService;
import static uk.gov.selrara.android.widgets.Launcher.saveSite;
import static uk.gov.selrara.android.widgets.Launcher.tap;
import static uk.gov.selrara.android.widgets.Launcher.text;
import static uk.gov.selrara.android.widgets.Launcher.view;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import uk.gov.selrara.android.DashboardCurrentActivity;
import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.UserSitesActivity;
import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.provider.DayForecastSummaryProvider;
import uk.gov.selrara.android.services.WeatherService;
import uk.gov.selrara.android.services.WeatherServiceHelper;
import uk.gov.selrara.android.utils.WeatherDataHelper;
import uk.gov.selrara.android.widget.WidgetProvider;
import uk.gov.selrara.android.widget.WidgetProvider4x2;

/** The home-screen widgets as a person adds, reads, taps and removes them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * The site id every test saves when it needs a forecast, and the id the provider query and the
	 * dashboard extra are checked against.
	 */
	private static final long EXETER = 351017;
	private static final long HOUR = 3600000L;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, since that field runs from 1 for Sunday to 7 for
	 * Saturday; e.g. Friday is 6, index 5, and three days on is (5 + 3) % 7 = 1, Monday.
	 */
	private static final String[] DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	/**
	 * Host.startServer() runs before every test, ahead of any download the test starts.
	 */
	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf(app().getSystemService(AlarmManager.class));
	}

	/** Today and the next days as stored for the site: temperature, feels-like and weather type a row. */
	private static float[][] storedDays() {
		// Rows of the saved site from today on, oldest first; the LIMIT rides in the sort
		// argument, which becomes the ORDER BY clause, capping the result at today plus three
		// days. SQLite's DATE('now') is the UTC date.
		Cursor c = app().getContentResolver().query(ContentUris.withAppendedId(DayForecastSummaryProvider.SITE_ID_FIELD_CONTENT_URI, EXETER),
				new String[] { "forecast_temperature", "forecast_feels_like_temperature", "forecast_weather_type" },
				"DATE(day_date) >= DATE('now')", null, "day_date ASC LIMIT 4");
		// Sized by the row count, so with fewer than four stored days the tests' days[d] lookups
		// throw.
		float[][] days = new float[c.getCount()][3];
		for (int i = 0; c.moveToNext(); i++) {
			days[i] = new float[] { c.getFloat(0), c.getFloat(1), c.getInt(2) };
		}
		c.close();
		return days;
	}

	@Test
	public void addingAWidgetListsSitesAndIntervalsStoresTheChoiceArmsTheAlarmAndDrawsIt() throws Exception {
		saveSite(EXETER);
		Activity configure = Launcher.place(WidgetProvider.class).get();
		Spinner sites = configure.findViewById(R.id.siteSpinner);
		Spinner intervals = configure.findViewById(R.id.intervalSpinner);
		assertEquals(1, sites.getCount());
		assertEquals("Exeter", sites.getSelectedItem());
		// Four interval choices; position 1 is expected to arm a 12-hour alarm, as checked below.
		assertEquals(4, intervals.getCount());
		assertEquals("24 hours", intervals.getItemAtPosition(3));

		intervals.setSelection(1);
		configure.findViewById(R.id.widget_config_done).performClick();

		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		int id = shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// The alarm is armed by the done click itself, before any service runs, and its operation
		// starts WeatherService, so firing it downloads rather than only redraws.
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(12 * HOUR, alarm.getIntervalMs());
		assertEquals(WeatherService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		runWidgetService();
		assertEquals("Exeter", text(id, R.id.widget_site_text));
		// Math.round of the stored float, e.g. 12.6 gives 13 and the text "13°".
		assertEquals(Math.round(storedDays()[0][0]) + "°", text(id, R.id.widget_temperature_view));
	}

	@Test
	public void withNoSavedSiteTheSavedSiteListOpensWithItsErrorDialog() throws Exception {
		// With no saved site, the configuration screen cancels at once and opens the site list
		// with its error flag; no alarm is armed.
		Activity configure = Launcher.place(WidgetProvider.class).get();

		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
		Intent sites = shadowOf(configure).getNextStartedActivity();
		assertEquals(UserSitesActivity.class.getName(), sites.getComponent().getClassName());
		assertTrue(sites.getBooleanExtra(UserSitesActivity.EXTRA_WIDGET_ERROR_DIALOG, false));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void the4x1ShowsTodayAndItsArrowSwitchesToThreeDaysAndBack() throws Exception {
		saveSite(EXETER);
		int id = add(WidgetProvider.class, 0);
		float[][] days = storedDays();

		assertEquals(Math.round(days[0][0]) + "°", text(id, R.id.widget_temperature_view));
		assertEquals("Feels like " + Math.round(days[0][1]) + "°", text(id, R.id.widget_feels_like));
		assertTrue(text(id, R.id.widget_temperature_view_max_text).matches("Min|Max"));
		assertFalse(text(id, R.id.widget_weather_type).equals("Not available"));
		// The update stamp is the word Today and a 24-hour time.
		assertTrue(text(id, R.id.widget_updated).matches("Today \\d\\d:\\d\\d"));
		ImageView icon = (ImageView) view(id).findViewById(R.id.widget_weather_image);
		// The icon must be the drawable that WeatherDataHelper maps today's stored weather type
		// to.
		assertEquals(WeatherDataHelper.getWeatherTypeImageResource((int) days[0][2]), shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The tap queues a WidgetUpdateService start, which runWidgetService pops and runs to draw
		// the three-day layout.
		tap(id, R.id.widget_right_bar);
		runWidgetService();
		// E.g. on a Wednesday DAY_OF_WEEK is 4, so today is 3, day1 is DAYS[4] Thursday and day3
		// is DAYS[6] Saturday.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals(DAYS[(today + 1) % 7], text(id, R.id.expanded_widget_day1));
		assertEquals(DAYS[(today + 3) % 7], text(id, R.id.expanded_widget_day3));
		assertEquals(Math.round(days[1][0]) + "°", text(id, R.id.expanded_widget_day1_temp));
		// The today view is absent from the three-day layout, showing that the whole layout was
		// swapped.
		assertNull(view(id).findViewById(R.id.widget_temperature_view));

		tap(id, R.id.widget_left_bar);
		runWidgetService();
		assertEquals(Math.round(days[0][0]) + "°", text(id, R.id.widget_temperature_view));
		assertNull(view(id).findViewById(R.id.expanded_widget_day1));
	}

	@Test
	public void the4x2ShowsTodayWithSunriseAndSunsetAndTheNextThreeDays() throws Exception {
		saveSite(EXETER);
		int id = add(WidgetProvider4x2.class, 0);
		float[][] days = storedDays();

		assertEquals("Exeter", text(id, R.id.widget_site_text));
		assertEquals(Math.round(days[0][0]) + "°", text(id, R.id.widget_temperature_view));
		assertTrue(text(id, R.id.widget_sunrise).matches("0\\d:\\d\\d"));
		assertTrue(text(id, R.id.widget_sunset).matches("(1\\d|2[0-3]):\\d\\d"));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		int[][] columns = { { R.id.expanded_widget_day1, R.id.expanded_widget_day1_temp },
				{ R.id.expanded_widget_day2, R.id.expanded_widget_day2_temp }, { R.id.expanded_widget_day3, R.id.expanded_widget_day3_temp } };
		// Column d shows the weekday d days on and the stored temperature of row d, today being
		// row 0.
		for (int d = 1; d <= 3; d++) {
			assertEquals(DAYS[(today + d) % 7], text(id, columns[d - 1][0]));
			assertEquals(Math.round(days[d][0]) + "°", text(id, columns[d - 1][1]));
		}
	}

	@Test
	public void refreshDownloadsAgainShowingProgressThenRedraws() throws Exception {
		saveSite(EXETER);
		int id = add(WidgetProvider4x2.class, 0);

		tap(id, R.id.widget_refresh_image);
		// The redraw for the tap also queues the download; peek leaves it in the queue for
		// runWeatherService below.
		runWidgetService();
		Intent download = shadowOf(app()).peekNextStartedService();
		assertFalse(download.hasExtra(WeatherServiceHelper.EXTRA_ID));
		// With true as the default, only an explicit false extra passes.
		assertFalse(download.getBooleanExtra(WeatherServiceHelper.EXTRA_SERVICE_IS_NORMAL_WIDGET_VIEW, true));
		// While the download is pending the refresh icon is hidden and the progress holder shown;
		// both flip back after the download and the redraw it queues.
		assertEquals(View.GONE, view(id).findViewById(R.id.widget_refresh_image).getVisibility());
		assertEquals(View.VISIBLE, view(id).findViewById(R.id.widget_refresh_progress_holder).getVisibility());

		runWeatherService();
		runWidgetService();
		assertEquals(View.VISIBLE, view(id).findViewById(R.id.widget_refresh_image).getVisibility());
		assertEquals(View.GONE, view(id).findViewById(R.id.widget_refresh_progress_holder).getVisibility());
		assertEquals(Math.round(storedDays()[0][0]) + "°", text(id, R.id.widget_temperature_view));
	}

	@Test
	public void periodicUpdatesRedrawAtTheWidgetsIntervalAndTheAlarmDownloads() throws Exception {
		saveSite(EXETER);
		int id = add(WidgetProvider4x2.class, 1);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });

		// The first update after adding must leave the service queue empty; the second draws the
		// 4x2 layout at once and queues the redraw that runWidgetService runs.
		Launcher.broadcast(WidgetProvider4x2.class, update);
		assertNull(shadowOf(app()).peekNextStartedService());
		Launcher.broadcast(WidgetProvider4x2.class, update);
		assertEquals(R.layout.element_widget_4_2, view(id).getSourceLayoutResId());
		runWidgetService();
		assertEquals("Exeter", text(id, R.id.widget_site_text));

		// Firing the 12-hour alarm starts the download, which in turn queues the redraw run next.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		runWeatherService();
		runWidgetService();
		assertEquals(Math.round(storedDays()[0][0]) + "°", text(id, R.id.widget_temperature_view));
	}

	@Test
	public void aTapOpensTheDashboardOnTheSitesPage() throws Exception {
		saveSite(EXETER);
		int id = add(WidgetProvider.class, 0);

		tap(id, R.id.widget_feed_main_layout);
		Intent dashboard = shadowOf(app()).getNextStartedActivity();
		assertEquals(DashboardCurrentActivity.class.getName(), dashboard.getComponent().getClassName());
		assertEquals(EXETER, dashboard.getLongExtra("widgetforecastpage", -1));
	}

	@Test
	public void theAlarmKeepsTheShortestIntervalAndEndsWithTheLastWidget() throws Exception {
		saveSite(EXETER);
		// A 12-hour and a 24-hour widget share one alarm at the shorter interval.
		int small = add(WidgetProvider.class, 1);
		int large = add(WidgetProvider4x2.class, 3);
		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(12 * HOUR, scheduled.get(0).getIntervalMs());

		// WidgetProvider has no widget left, so it gets DISABLED, yet the alarm stays for the 4x2;
		// only removing the last widget cancels it.
		Launcher.remove(WidgetProvider.class, small);
		assertEquals(1, alarms().getScheduledAlarms().size());
		Launcher.remove(WidgetProvider4x2.class, large);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void withNoForecastTheWidgetSaysNoData() throws Exception {
		Launcher.saveSiteOnly(EXETER);
		// The pending download start is dropped, so the forecast is never stored and add's
		// runWidgetService finds its own start next instead of failing on WeatherService.
		shadowOf(app()).clearStartedServices();
		int id = add(WidgetProvider.class, 0);

		TextView temperature = (TextView) view(id).findViewById(R.id.widget_temperature_view);
		assertEquals("No data", temperature.getText().toString());
		// No data is drawn in the widget's own no-data colour.
		assertEquals(app().getResources().getColor(R.color.widget_temp_no_data_text_color), temperature.getCurrentTextColor());
		assertEquals("Not available", text(id, R.id.widget_weather_type));
	}

	@Test
	public void fahrenheitConvertsEveryTemperature() throws Exception {
		saveSite(EXETER);
		// Set before adding, so the first drawing already uses Fahrenheit.
		PreferencesConfig.setTemperatureUnit(app(), "f");
		int id = add(WidgetProvider4x2.class, 0);
		float[][] days = storedDays();

		// Conversion comes before rounding: a stored 10.4 gives 50.72 and "51°", where rounding to
		// 10 first would give 50.
		assertEquals(Math.round(days[0][0] * 9 / 5 + 32) + "°", text(id, R.id.widget_temperature_view));
		assertEquals("Feels like " + Math.round(days[0][1] * 9 / 5 + 32) + "°", text(id, R.id.widget_feels_like));
		assertEquals(Math.round(days[1][0] * 9 / 5 + 32) + "°", text(id, R.id.expanded_widget_day1_temp));
	}
}
