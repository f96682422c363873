/*
 * Feeds the data layer real feeds from the test server and checks them through parsers, helpers
 * and content providers. Each test starts with the three site assets imported into the sites
 * table. Forecasts are parsed, stored through ForecastProviderHelper and read back through
 * provider URIs with the same projections, selections and sort orders the screens use. The map
 * layer, time-step and tile feeds are parsed and checked against sites' stored positions.
 * Malformed input and unknown URIs are checked to give null or to throw rather than to return
 * rows.
 */
package uk.gov.selrara.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.model.DayForecast;
import uk.gov.selrara.android.model.SiteForecast;
import uk.gov.selrara.android.model.TileIconForecastTimeSteps;
import uk.gov.selrara.android.model.TileIconSiteForecast;
import uk.gov.selrara.android.model.TileImageForecastLayer;
import uk.gov.selrara.android.model.TileImageForecastLayers;
import uk.gov.selrara.android.parsers.ForecastParser;
import uk.gov.selrara.android.parsers.LocationParser;
import uk.gov.selrara.android.parsers.TileIconForecastParser;
import uk.gov.selrara.android.parsers.TileIconTimeStepsParser;
import uk.gov.selrara.android.parsers.TileImageForecastBaseURLParser;
import uk.gov.selrara.android.provider.DayForecastSummaryProvider;
import uk.gov.selrara.android.provider.ForecastProviderHelper;
import uk.gov.selrara.android.provider.ForecastsProvider;
import uk.gov.selrara.android.provider.SitesProvider;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.Utils;

/**
 * The data layer as the app joins it: feeds from the replacement server parsed and stored, and
 * read back through the providers the way the screens read them. (Warnings per region and the
 * regional forecast rows are read back in WeatherServiceTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	/**
	 * Base addresses the parsers are built with; each test appends a feed path to one of them.
	 */
	private static final String APP = "https://www.selrara.gov.uk/public/data/PWSCache/mobileapp/";
	private static final String MAP = "http://www.forecast-data.example/public/data/";
	/**
	 * Site ids present in the imported assets, named by the sites they stand for in these tests.
	 */
	private static final long EXETER = 351017, GLASGOW = 351004, LONDON = 351019, YORK = 351013;

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		app = RuntimeEnvironment.getApplication();
		// The parser is given the locations feed URL, but parse(app, asset) reads the named asset.
		// All three assets go into the same table.
		for (String asset : new String[] { "sites.xml", "sites_phase-4.xml", "intolsen.xml" }) {
			SitesProviderHelper.insertMultipleNewSites(app, new LocationParser(APP + "PwsLocations/ForecastsList").parse(app, asset));
		}
	}

	/**
	 * The helpers return site ids as strings; converting them lets whole lists be compared with
	 * the long constants.
	 */
	private List<Long> ids(List<String> ids) {
		List<Long> longs = new ArrayList<Long>();
		for (String id : ids) {
			longs.add(Long.valueOf(id));
		}
		return longs;
	}

	@Test
	public void savedSitesKeepTheirOrderWithTheCurrentSiteFirst() {
		SitesProviderHelper.addSavedSite(app, EXETER);
		SitesProviderHelper.addSavedSite(app, GLASGOW);
		SitesProviderHelper.addSavedSite(app, LONDON);
		// Saved sites come back in the order they were added.
		assertEquals(List.of(EXETER, GLASGOW, LONDON), ids(SitesProviderHelper.getSelectedSiteIds(app)));

		// The new order is then kept, the current site is put ahead of it and the removed site is
		// dropped: London, Exeter, Glasgow becomes York, London, Glasgow.
		SitesProviderHelper.setSitesOrder(app, List.of(String.valueOf(LONDON), String.valueOf(EXETER), String.valueOf(GLASGOW)));
		SitesProviderHelper.addCurrentSite(app, YORK);
		SitesProviderHelper.removeSavedSite(app, EXETER);
		assertEquals(List.of(YORK, LONDON, GLASGOW), ids(SitesProviderHelper.getSavedSiteIds(app)));
	}

	@Test
	public void sitesAreFoundByNameAndByPosition() {
		// A prefix search on the site names; copying the map's values keeps the order the helper
		// returns them in.
		assertEquals(List.of("London", "London Heathrow"), new ArrayList<String>(SitesProviderHelper.getSearchSites(app, "Lon").values()));
		// GeoPoint takes microdegrees, so this is latitude 50.7, longitude -3.4, and the nearest
		// imported site is Exeter.
		assertEquals("Exeter", Utils.findNearestSite(app, new GeoPoint(50700000, -3400000)).getmSiteName());
	}

	@Test
	public void aParsedForecastIsStoredAndReadBackAsTheScreensReadIt() {
		SiteForecast forecast = new ForecastParser(APP + "BestForecast/5DayForecast/" + EXETER).parse();
		assertEquals(EXETER, forecast.getmSiteId());
		List<DayForecast> days = forecast.getmDayForecasts();
		assertEquals(5, days.size());
		// Storing again replaces the site's forecast.
		ForecastProviderHelper.updateNewSiteForecast(app, forecast);
		// Storing the same forecast twice and still counting five rows below shows a second store
		// replaces the rows rather than adding to them.
		ForecastProviderHelper.updateNewSiteForecast(app, forecast);

		// The five-day summary: one row a day, the day's own values, sunrise before sunset that day.
		Cursor summary = app.getContentResolver().query(ContentUris.withAppendedId(DayForecastSummaryProvider.SITE_ID_FIELD_CONTENT_URI, EXETER),
				new String[] { "day_date", "forecast_temperature", "sunrise_time", "sunset_time" }, null, null, null);
		assertEquals(5, summary.getCount());
		for (DayForecast day : days) {
			summary.moveToNext();
			String date = DateSupport.formatToISODate(day.getmDayDate());
			assertEquals(date, summary.getString(0));
			assertEquals(day.getmDayValues().getmTemperature(), summary.getDouble(1), 1e-6);
			// Sunrise must fall before 10:00 on the same date (hour 00 to 09) and sunset between
			// 10:00 and 19:59, which checks both times belong to that day.
			assertTrue(summary.getString(2).startsWith(date + "T0"));
			assertTrue(summary.getString(3).startsWith(date + "T1"));
		}

		// A day's three-hourly rows, as the dashboard's sub-daily loader asks for them.
		DayForecast third = days.get(2);
		// The selection matches only the date part of forecast_time, and the sort orders that
		// day's rows by time of day.
		Cursor steps = app.getContentResolver().query(ContentUris.withAppendedId(ForecastsProvider.FORECAST_FOR_DAY_CONTENT_URI, EXETER),
				new String[] { "forecast_time", "temperature" }, "date(forecast_time) = date(?)",
				new String[] { DateSupport.formatToISODate(third.getmDayDate()) }, "time(forecast_time) ASC");
		// Eight three-hourly steps a day, from 00:00 to 21:00.
		assertEquals(8, steps.getCount());
		// Position 7 is the last step, so its time is 21:00 and its temperature must match the
		// parsed eighth time step.
		steps.moveToPosition(7);
		assertTrue(steps.getString(0).endsWith("T21:00:00"));
		assertEquals(third.getmTimeSteps().get(7).getmTemperature(), steps.getDouble(1), 1e-6);
	}

	@Test
	public void theMapFeedsParse() {
		TileImageForecastLayers layers = new TileImageForecastBaseURLParser(MAP + "LayerCache/mobileapp/GetCapabilities/Item/Forecast").parse();
		// The base URL is a template whose placeholders are filled with a layer name and tile
		// coordinates.
		assertTrue(layers.getmBaseUrlTimesteps().contains("{LayerName}/{X}/{Y}/{Z}"));
		List<String> names = new ArrayList<String>();
		for (TileImageForecastLayer layer : layers.getmTileImageForecastLayers()) {
			names.add(layer.getmLayerDisplayName());
		}
		assertEquals(List.of("Rainfall", "Cloud", "Pressure"), names);

		// The first model run gives the data date and the time step that the tile request below
		// needs.
		TileIconForecastTimeSteps run = new TileIconTimeStepsParser(MAP + "PWSCache/mobileapp/ForecastMetadata/Forecast").parse().get(0);
		assertEquals("SubdailyForecast", run.getmModelType());
		String step = run.getmTimeSteps().iterator().next();

		// Tile 51/-3 at zoom 9 (latitude 50.5 to 51.5, longitude -4 to -3) holds Exeter and Cardiff; their
		// positions come from the sites table.
		List<TileIconSiteForecast> sites = TileIconForecastParser.parse(app, MAP + "PWSCache/mobileapp/ForecastTiledData/Forecast/tile/SubdailyForecast/51/-3/9?dataDate="
				+ run.getmDataDate() + "&timeStep=" + step).getmTileIconSiteForecasts();
		assertEquals(2, sites.size());
		for (TileIconSiteForecast site : sites) {
			// Each site must lie in the tile: exclusive at the lower edges, inclusive at the upper
			// edges.
			assertTrue(site.getLat() > 50.5 && site.getLat() <= 51.5 && site.getLon() > -4 && site.getLon() <= -3);
		}
	}

	@Test
	public void badFeedsAndUnknownUrisAreRefused() {
		// A search text file where XML is expected.
		String notXml = "http://www.selrara.gov.uk/public/locations/placename_site/l/lon_.txt";
		// Both parsers give null on a body that is not XML rather than throwing.
		assertNull(new ForecastParser(notXml).parse());
		assertNull(new TileImageForecastBaseURLParser(notXml).parse());
		try {
			// An unknown path under the sites provider is refused with IllegalArgumentException.
			app.getContentResolver().query(Uri.withAppendedPath(SitesProvider.CONTENT_URI, "nowhere/1"), null, null, null, null);
			fail("unknown URI answered");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// The summary provider is read-only, so any insert throws
			// UnsupportedOperationException.
			app.getContentResolver().insert(DayForecastSummaryProvider.CONTENT_URI, new ContentValues());
			fail("the summary view took a row");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
