/*
 * Robolectric tests that run WeatherService on the download requests the app queues through
 * WeatherServiceHelper and SitesProviderHelper, against the local server that Host starts. setUp
 * registers a receiver that records each broadcast with one of the listed actions and keeps the
 * last message extra it sees. runNextRequests takes queued service intents off the shadow
 * application and runs them in one WeatherService until it stops itself. It then drains the main
 * looper and returns the recorded actions. Each test must consume its queued requests in the order
 * they were started, then checks the providers' rows through count and summaryDays.
 */
package uk.gov.selrara.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import uk.gov.selrara.android.R;
import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.model.RegionForecast;
import uk.gov.selrara.android.model.Site;
import uk.gov.selrara.android.model.WeatherWarning;
import uk.gov.selrara.android.provider.DayForecastSummaryProvider;
import uk.gov.selrara.android.provider.ForecastProviderHelper;
import uk.gov.selrara.android.provider.RegionForecastParagraphsProvider;
import uk.gov.selrara.android.provider.RegionForecastPeriodProvider;
import uk.gov.selrara.android.provider.RegionForecastProvider;
import uk.gov.selrara.android.provider.SitesProvider;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.provider.WeatherWarningProvider;
import uk.gov.selrara.android.provider.WeatherWarningProviderHelper;
import uk.gov.selrara.android.services.WeatherService;
import uk.gov.selrara.android.services.WeatherServiceHelper;
import uk.gov.selrara.android.services.WidgetUpdateService;

/**
 * The background download jobs, each started through WeatherServiceHelper as the app starts them,
 * run by WeatherService against the replacement server, parsed into the providers and announced
 * by the service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

	/**
	 * Site ids the imported site assets are expected to hold; the tests check Glasgow's name and
	 * Paris's international region by these ids.
	 */
	private static final long GLASGOW = 351004, PARIS = 352002, EXETER = 351017;

	private Application app;
	/**
	 * Filled by the receiver and emptied by runNextRequests after each run, so each call returns
	 * only the broadcasts of its own run.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Only broadcasts that carry the message extra overwrite this, and nothing clears it, so it
	 * holds the most recent error within a test.
	 */
	private String lastError;

	@Before
	public void setUp() throws Exception {
		// The server must be up before any request runs; serverDownSendsTheErrorBroadcasts stops
		// it partway through.
		Host.startServer();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// The two region actions are matched by literal strings rather than WeatherService
		// constants.
		for (String action : new String[] { WeatherService.FORECASTS_UPDATED_BROADCAST, WeatherService.WARNINGS_UPDATED_BROADCAST,
				WeatherService.DOWNLOAD_ERROR_BROADCAST, "region_update_broadcast", "region_update_broadcast_fail" }) {
			filter.addAction(action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
				if (intent.hasExtra(WeatherService.DOWNLOAD_BROADCAST_MESSAGE_EXTRA)) {
					lastError = intent.getStringExtra(WeatherService.DOWNLOAD_BROADCAST_MESSAGE_EXTRA);
				}
			}
		}, filter);
	}

	private List<String> runNextRequest() throws InterruptedException {
		return runNextRequests(1);
	}

	/** Runs the next requests the app started in one WeatherService until it stops itself; returns the broadcast actions. */
	private List<String> runNextRequests(int count) throws InterruptedException {
		// The next queued request must be for WeatherService; a leftover request, such as the
		// widget one, fails this check.
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(WeatherService.class.getName(), request.getComponent().getClassName());
		// The first intent gets start id 1 and each further one gets the next id, 2 up to count,
		// all in the same service instance.
		ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class, request).create().startCommand(0, 1);
		for (int i = 2; i <= count; i++) {
			service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, i);
		}
		// Polls every 20 ms and fails with "service still running" if the service has not stopped
		// itself within 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!shadowOf(service.get()).isStoppedBySelf()) {
			assertTrue("service still running", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		service.destroy();
		// Broadcasts reach the receiver only when the main looper runs, so it is idled before the
		// actions are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<String>();
		for (Intent intent : received) {
			actions.add(intent.getAction());
		}
		received.clear();
		return actions;
	}

	private int count(Uri uri) {
		// A query with no projection, selection or sort counts every row the URI matches; the
		// cursor is closed before returning.
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private int summaryDays(long siteId) {
		// Counts the day summary rows stored for the site whose id is appended to the URI; a full
		// forecast in these tests gives 5.
		return count(ContentUris.withAppendedId(DayForecastSummaryProvider.SITE_ID_FIELD_CONTENT_URI, siteId));
	}

	@Test
	public void firstStartImportsTheSiteAssetsOnce() throws Exception {
		// The app's start saves the blank site, which asks the service for its (skipped) forecast.
		assertTrue(runNextRequest().isEmpty());
		// 5 + 16 + 6 = 27 sites, plus 1 more, gives 28 rows after the first import.
		assertEquals(5 + 16 + 6 + 1, count(SitesProvider.CONTENT_URI));
		assertEquals(Region.INTERNATIONAL, SitesProviderHelper.getSiteRegion(app, PARIS));
		assertEquals("Glasgow", SitesProviderHelper.getSiteName(app, GLASGOW));

		// A later request does not import again: a removed site stays removed.
		assertTrue(SitesProviderHelper.deleteSite(app, String.valueOf(GLASGOW)));
		// If the assets were imported again, this run would bring Glasgow back and the null check
		// below would fail.
		WeatherServiceHelper.updateAllSavedSites(app);
		runNextRequest();
		assertNull(SitesProviderHelper.getSiteName(app, GLASGOW));
	}

	@Test
	public void aNewlySavedSiteGetsItsForecast() throws Exception {
		runNextRequest();
		assertTrue(SitesProviderHelper.addSavedSite(app, EXETER));
		// A single site's refresh sends no broadcast; the dashboard watches the provider instead.
		assertTrue(runNextRequest().isEmpty());
		assertEquals(5, summaryDays(EXETER));
		// Matches values like 2026-12-18T03:00:00, meaning the latest data date falls on a whole
		// hour.
		assertTrue(ForecastProviderHelper.getLatestDataDateForSite(app, EXETER).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:00:00"));
	}

	@Test
	public void allSavedSitesAreUpdatedThenTheWidgets() throws Exception {
		runNextRequest();
		SitesProviderHelper.addSavedSite(app, GLASGOW);
		SitesProviderHelper.addSavedSite(app, PARIS);
		// Drops the requests queued by the two addSavedSite calls, so the next request run is the
		// update of all saved sites.
		shadowOf(app).clearStartedServices();
		WeatherServiceHelper.updateAllSavedSites(app);
		assertEquals(List.of(WeatherService.FORECASTS_UPDATED_BROADCAST), runNextRequest());
		assertEquals(5, summaryDays(GLASGOW));
		// An international forecast is regrouped by the site's time zone, which may leave four days.
		assertTrue(summaryDays(PARIS) >= 4);
		// Once the forecasts are stored, a WidgetUpdateService request with normalView set to true
		// is left in the queue.
		Intent widgets = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdateService.class.getName(), widgets.getComponent().getClassName());
		assertTrue(widgets.getBooleanExtra("normalView", false));
	}

	@Test
	public void theWarningsListIsStoredPerRegion() throws Exception {
		// Drops earlier queued starts so the first request run is the warnings download.
		shadowOf(app).clearStartedServices();
		WeatherServiceHelper.updateWeatherWarnings(app);
		assertEquals(List.of(WeatherService.WARNINGS_UPDATED_BROADCAST), runNextRequest());
		List<WeatherWarning> sw = WeatherWarningProviderHelper.getWeatherWarningsForRegion(app, "sw");
		// One warning with an amber and a yellow zone over the region, the higher level first.
		assertEquals(2, sw.size());
		assertEquals("RAIN", sw.get(0).getmWeatherType());
		assertEquals("AMBER", sw.get(0).getmWarningLevel());
		assertTrue(WeatherWarningProviderHelper.getWeatherWarningsForRegion(app, "ni").isEmpty());
		// A field's value finds the warning too
		WeatherWarningProviderHelper.testWeatherWarningCursor(app, "RAIN").close();
		// A warning whose end can't be read is left out; the ones after it are still listed
		Cursor first = WeatherWarningProviderHelper.getWeatherWarningsForRegionCursor(app, "sw");
		first.moveToFirst();
		ContentValues unreadable = new ContentValues();
		unreadable.put(WeatherWarningProvider.VALID_TO, "not a date");
		// The first column of the first sw row is appended as the row id, and that row's end date
		// is made unreadable.
		app.getContentResolver().update(Uri.withAppendedPath(WeatherWarningProvider.CONTENT_URI, first.getString(0)), unreadable, null, null);
		first.close();
		// Of the two sw rows, only the one with a readable end is still returned.
		assertEquals(1, WeatherWarningProviderHelper.getWeatherWarningsForRegion(app, "sw").size());
	}

	@Test
	public void aRegionsTextForecastIsStoredWithItsPeriodsAndParagraphs() throws Exception {
		shadowOf(app).clearStartedServices();
		WeatherServiceHelper.updateRegion(app, Region.SW_ENGLAND);
		// Another region asked for while the first is queued is fetched too
		WeatherServiceHelper.updateRegion(app, Region.STRATHCLYDE);
		// Both queued requests run in one service instance, and each stored region gives its own
		// success broadcast.
		assertEquals(List.of("region_update_broadcast", "region_update_broadcast"), runNextRequests(2));
		assertEquals(1, count(Uri.withAppendedPath(RegionForecastProvider.REGION_CODE_FIELD_CONTENT_URI, "st")));
		Cursor forecast = app.getContentResolver().query(Uri.withAppendedPath(RegionForecastProvider.REGION_CODE_FIELD_CONTENT_URI, "sw"),
				null, null, null, null);
		assertTrue(forecast.moveToFirst());
		Cursor periods = app.getContentResolver().query(Uri.withAppendedPath(RegionForecastPeriodProvider.REGION_ID_FIELD_CONTENT_URI,
				forecast.getString(forecast.getColumnIndex("_id"))), null, null, null, "_id ASC");
		assertEquals(2, periods.getCount());
		periods.moveToFirst();
		Cursor paragraphs = app.getContentResolver().query(Uri.withAppendedPath(RegionForecastParagraphsProvider.PERIOD_ID_FIELD_CONTENT_URI,
				periods.getString(periods.getColumnIndex("_id"))), null, null, null, "_id ASC");
		assertTrue(paragraphs.moveToFirst());
		assertEquals("Headline:", paragraphs.getString(paragraphs.getColumnIndex("paragraph_title")));
		assertTrue(paragraphs.getString(paragraphs.getColumnIndex("paragraph")).contains("South West England"));
		// A region fetched again replaces only its own rows
		int periodRows = count(RegionForecastPeriodProvider.CONTENT_URI), paragraphRows = count(RegionForecastParagraphsProvider.CONTENT_URI);
		WeatherServiceHelper.updateRegion(app, Region.SW_ENGLAND);
		runNextRequest();
		assertEquals(1, count(Uri.withAppendedPath(RegionForecastProvider.REGION_CODE_FIELD_CONTENT_URI, "st")));
		assertEquals(periodRows, count(RegionForecastPeriodProvider.CONTENT_URI));
		assertEquals(paragraphRows, count(RegionForecastParagraphsProvider.CONTENT_URI));
		// A copy keeps the region and dates
		RegionForecast given = new RegionForecast();
		given.setmRegionCode("sw");
		given.setmCreatedDate("2026-12-18T03:00:00");
		given.setmIssuedDate("2026-12-18T04:00:00");
		RegionForecast copy = given.copy();
		assertEquals(List.of("sw", "2026-12-18T03:00:00", "2026-12-18T04:00:00"), List.of(copy.getmRegionCode(), copy.getmCreatedDate(), copy.getmIssuedDate()));
	}

	@Test
	public void aSiteTheServerDoesNotKnowSendsTheErrorBroadcast() throws Exception {
		// A blank site with an id the server does not know is inserted first, so that addSavedSite
		// has a row to save.
		Site site = SitesProviderHelper.getBlankSite(false);
		site.setmSiteId("359999");
		SitesProviderHelper.insertNewSite(app, site);
		shadowOf(app).clearStartedServices();
		assertTrue(SitesProviderHelper.addSavedSite(app, 359999));
		assertEquals(List.of(WeatherService.DOWNLOAD_ERROR_BROADCAST), runNextRequest());
		assertEquals(0, summaryDays(359999));
	}

	@Test
	public void serverDownSendsTheErrorBroadcasts() throws Exception {
		// The three runs consume the startup request, Glasgow's forecast and the warnings, in the
		// order they were queued.
		runNextRequest();
		SitesProviderHelper.addSavedSite(app, GLASGOW);
		WeatherServiceHelper.updateWeatherWarnings(app);
		runNextRequest();
		runNextRequest();
		Host.stopServer();

		WeatherServiceHelper.updateAllSavedSites(app);
		// A failed update still ends with the forecasts broadcast, which comes after the error
		// broadcast carrying the message.
		assertEquals(List.of(WeatherService.DOWNLOAD_ERROR_BROADCAST, WeatherService.FORECASTS_UPDATED_BROADCAST), runNextRequest());
		assertEquals(app.getString(R.string.service_no_site_forecast_available), lastError);
		// The stored forecast is kept and the widgets are not redrawn.
		assertEquals(5, summaryDays(GLASGOW));
		// No widget request is queued when the download fails.
		assertNull(shadowOf(app).getNextStartedService());

		WeatherServiceHelper.updateWeatherWarnings(app);
		assertEquals(List.of(WeatherService.DOWNLOAD_ERROR_BROADCAST, WeatherService.WARNINGS_UPDATED_BROADCAST), runNextRequest());
		assertEquals(app.getString(R.string.service_no_weather_warnings_available), lastError);
		// A failed warnings download leaves no warnings listed for sw.
		assertTrue(WeatherWarningProviderHelper.getWeatherWarningsForRegion(app, "sw").isEmpty());

		WeatherServiceHelper.updateRegion(app, Region.SW_ENGLAND);
		// A failed region download sends only the fail action, not the success one.
		assertEquals(List.of("region_update_broadcast_fail"), runNextRequest());
	}
}
