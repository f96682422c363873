/*
 * Drives the saved-site screens end to end under Robolectric against the replacement server that
 * Host starts. Each test builds activities from intents the way the system would send them, then
 * checks the lists, the sites provider and the saved pages map held by the application. Two
 * helpers bring background work to completion. runStartedServices runs each queued WeatherService
 * start until the service stops itself, and waitFor pumps the main looper while the app's own
 * threads finish. setUp must start the server before the first service run, because that run
 * already depends on it.
 */
package uk.gov.selrara.android.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.DashboardCurrentActivity;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.SearchSitesActivity;
import uk.gov.selrara.android.UserSitesActivity;
import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.provider.ForecastProviderHelper;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.services.WeatherService;
import uk.gov.selrara.android.services.WeatherServiceHelper;

/** The saved-site jobs: search by place name and postcode, suggestions, reorder, delete, the limit, the widget's error. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

	/**
	 * Site ids that save(n) saves in this order. The tenth-site test also rebuilds its expected
	 * page order from entries 1 to 8, so changing the order or content of this array changes those
	 * expectations.
	 */
	private static final String[] UK_SITES = { "351001", "351002", "351003", "351004", "351005", "351006", "351007", "351008", "351010", "351012" };

	/**
	 * The Robolectric application of the current test. Its getSavedSites() map is compared by key
	 * order with the expected dashboard pages.
	 */
	private ApplicationSelraRa app;

	@Before
	public void setUp() throws Exception {
		// The server goes up first because the service run below needs it. Tests that stop it
		// start it again in a finally block, so later tests find it running.
		Host.startServer();
		app = (ApplicationSelraRa) RuntimeEnvironment.getApplication();
		// As at the app's start: the service imports the site list (and fetches the saved sites' forecasts).
		WeatherServiceHelper.updateAllSavedSites(app);
		// Without this run the queued intent would stay in the queue and be picked up by the
		// test's own first runStartedServices call.
		runStartedServices();
	}

	@Test
	public void placeNameSearchFromTheAddButtonSavesTheSiteAndItsPageAndForecast() throws Exception {
		// Robolectric records started activities without launching them, so the add button's
		// intent is read back from the shadow and replayed by hand.
		UserSitesActivity sites = Robolectric.buildActivity(UserSitesActivity.class).setup().get();
		sites.findViewById(R.id.actionbar_location_button).performClick();
		Intent open = shadowOf(sites).getNextStartedActivity();
		assertEquals(SearchSitesActivity.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(SearchSitesActivity.class, open).setup();

		// Sends an ACTION_SEARCH for "york" as the search dialog would; search() returns only once
		// the progress bar is hidden.
		SearchSitesActivity search = search("york");
		ListView list = search.findViewById(R.id.activity_search_sites_search_results_list);
		assertEquals("York", rowText(list, 0));
		// Tapping the first row saves York and finishes the search screen, which asks for
		// UserSitesActivity; that intent is replayed in turn to see the saved list.
		shadowOf(list).performItemClick(0);
		assertTrue(search.isFinishing());
		Intent back = shadowOf(search).getNextStartedActivity();
		assertEquals(UserSitesActivity.class.getName(), back.getComponent().getClassName());
		UserSitesActivity saved = Robolectric.buildActivity(UserSitesActivity.class, back).setup().get();
		assertEquals("York", rowText(saved.findViewById(R.id.activity_locations_list), 0));

		// Saving York queued a forecast request. Running it stores a forecast under York's site
		// id, 351013, which the assertion then reads.
		runStartedServices();
		assertNotNull(ForecastProviderHelper.getLatestDataDateForSite(app, 351013));
		// The saved pages map is updated off the main thread, so it is polled rather than checked
		// once.
		waitFor(() -> app.getSavedSites().containsKey(351013L));
		// Back from the sites list must start the dashboard explicitly.
		saved.onBackPressed();
		assertEquals(DashboardCurrentActivity.class.getName(), shadowOf(saved).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void postcodeSearchListsTheNearestSite() throws Exception {
		// A full postcode resolves to a single nearest site, here Exeter (351017), and one tap
		// makes it the only selected id.
		ListView list = search("ex1 3pb").findViewById(R.id.activity_search_sites_search_results_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Exeter", rowText(list, 0));
		shadowOf(list).performItemClick(0);
		assertEquals(Arrays.asList("351017"), SitesProviderHelper.getSelectedSiteIds(app));
	}

	@Test
	public void textThatIsNeitherNameNorFullPostcodeGetsItsMessageAndNoSearch() throws Exception {
		// Each case pairs typed text with the toast it must raise. Letters with a digit ("york2")
		// get the postcode message, while a leading space or punctuation alone get the general
		// one. In every case the no-results text stays hidden.
		String[][] cases = { { "york2", app.getString(R.string.search_postcode_val_error) },
				{ " york", app.getString(R.string.search_val_error) }, { "?!", app.getString(R.string.search_val_error) } };
		for (String[] c : cases) {
			SearchSitesActivity search = search(c[0]);
			// The typed text is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, search.findViewById(R.id.activity_search_sites_no_results_text).getVisibility());
		}
	}

	@Test
	public void unknownNameAndServerDownBothShowNoResults() throws Exception {
		// A name with no match shows the no-results text. With the server stopped, a valid name
		// ends the same way.
		TextView none = search("zzz").findViewById(R.id.activity_search_sites_no_results_text);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(app.getString(R.string.activity_search_sites_no_results_text), none.getText().toString());
		Host.stopServer();
		// The finally block restarts the server even if the assertion fails, because every later
		// test expects it running.
		try {
			assertEquals(View.VISIBLE, search("york").findViewById(R.id.activity_search_sites_no_results_text).getVisibility());
		} finally {
			Host.startServer();
		}
	}

	@Test
	public void suggestionsComeFromTheLocalSitesSortedAndChoosingOneSavesIt() throws Exception {
		// The query SearchManager builds from res/xml/searchableinfo.xml for typed text "new".
		XmlResourceParser xml = app.getResources().getXml(R.xml.searchableinfo);
		// Steps past the document start, where getName() is null, and any earlier elements, up to
		// the searchable element that holds the suggestion authority and selection.
		while (xml.getName() == null || !xml.getName().equals("searchable")) {
			xml.next();
		}
		String ns = "http://schemas.android.com/apk/res/android";
		// Builds the same content URI the search dialog would: the declared authority followed by
		// the SearchManager suggestion query path.
		Uri uri = new Uri.Builder().scheme("content").authority(xml.getAttributeValue(ns, "searchSuggestAuthority"))
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).build();
		// The typed text is the single selection argument, and the provider answers from the sites
		// table filled in setUp.
		Cursor c = app.getContentResolver().query(uri, null, xml.getAttributeValue(ns, "searchSuggestSelection"), new String[] { "new" }, null);
		List<String> names = new ArrayList<String>();
		String data = null;
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			// Keeps the intent data of the Newquay row, used below to replay choosing it. Every
			// row must carry ACTION_VIEW so that the dialog opens the searchable activity with
			// that data.
			data = "Newquay".equals(names.get(names.size() - 1)) ? c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) : data;
			assertEquals(Intent.ACTION_VIEW, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
		}
		// Names starting with "new" come back in alphabetical order. Text matching no site yields
		// a null cursor rather than an empty one.
		assertEquals(Arrays.asList("New York", "Newcastle upon Tyne", "Newquay"), names);
		assertNull(app.getContentResolver().query(uri, null, " ?", new String[] { "qq" }, null));

		// The search dialog sends the chosen row's action and data to the searchable activity.
		Intent chosen = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(app, SearchSitesActivity.class);
		// Choosing Newquay saves its site id, 351022, and goes straight on to the sites list.
		SearchSitesActivity search = Robolectric.buildActivity(SearchSitesActivity.class, chosen).setup().get();
		assertEquals(Arrays.asList("351022"), SitesProviderHelper.getSelectedSiteIds(app));
		assertEquals(UserSitesActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void draggingARowReordersTheSitesAndTheDashboardPages() throws Exception {
		// Three saved sites give rows 0 to 2.
		save(3);
		UserSitesActivity sites = Robolectric.buildActivity(UserSitesActivity.class).setup().get();
		ListView list = sites.findViewById(R.id.activity_locations_list);
		View grabber = list.getChildAt(0).findViewById(R.id.activity_locations_row_reorder_icon);
		// The press lands on row 0's reorder icon 5 px below the row's top, and the move ends 5 px
		// below row 2's top, so the first site is dropped into third place.
		float x = grabber.getLeft() + grabber.getWidth() / 2f, y0 = list.getChildAt(0).getTop() + 5, y2 = list.getChildAt(2).getTop() + 5;
		touch(list, MotionEvent.ACTION_DOWN, x, y0);
		touch(list, MotionEvent.ACTION_MOVE, x, y2);
		touch(list, MotionEvent.ACTION_UP, x, y2);

		// Dropping 351001 below the other two gives 2, 3, 1 in the provider. The saved pages map
		// follows in that order, with 2097151 still last.
		List<String> order = Arrays.asList("351002", "351003", "351001");
		assertEquals(order, SitesProviderHelper.getSelectedSiteIds(app));
		waitFor(() -> new ArrayList<Long>(app.getSavedSites().keySet()).equals(Arrays.asList(351002L, 351003L, 351001L, 2097151L)));
	}

	@Test
	public void deletingTheLastSiteRemovesItsForecastAndShowsTheNoSitesPanel() throws Exception {
		save(1);
		// Runs the forecast request the save queued, so there is a forecast for 351001 to be
		// deleted.
		runStartedServices();
		assertNotNull(ForecastProviderHelper.getLatestDataDateForSite(app, 351001));
		UserSitesActivity sites = Robolectric.buildActivity(UserSitesActivity.class).setup().get();
		ListView list = sites.findViewById(R.id.activity_locations_list);
		list.getChildAt(0).findViewById(R.id.activity_locations_row_delete_icon).performClick();

		// The adapter empties at once and the no-sites panel replaces the list layout. The
		// forecast and the pages are removed in the background, hence the polling.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, sites.findViewById(R.id.activity_locations_no_sites_info).getVisibility());
		assertEquals(View.GONE, sites.findViewById(R.id.activity_locations_list_layout).getVisibility());
		waitFor(() -> ForecastProviderHelper.getLatestDataDateForSite(app, 351001) == null);
		assertTrue(SitesProviderHelper.getSelectedSiteIds(app).isEmpty());
		waitFor(() -> app.getSavedSites().keySet().equals(java.util.Collections.singleton(2097151L)));
	}

	@Test
	public void theTenthSiteTakesTheAddPageAndTheAddButtonThenRefusesUntilOneIsRemoved() throws Exception {
		// the dashboard stays behind Places and the search screen
		Robolectric.buildActivity(DashboardCurrentActivity.class).setup().pause().stop();
		// Saves nine sites and fetches their forecasts, then adds 351013 as the tenth through a
		// chosen suggestion, as in the suggestions test.
		save(9);
		runStartedServices();
		Intent chosen = new Intent(Intent.ACTION_VIEW, Uri.parse("351013")).setClass(app, SearchSitesActivity.class);
		Robolectric.buildActivity(SearchSitesActivity.class, chosen).setup();
		assertEquals(10, SitesProviderHelper.getSelectedSiteIds(app).size());
		// With ten sites saved, 2097151 has no site name.
		assertNull(SitesProviderHelper.getSiteName(app, 2097151L));

		UserSitesActivity sites = Robolectric.buildActivity(UserSitesActivity.class).setup().get();
		// Clears the activities recorded so far, so the null check below sees only what the add
		// button starts.
		shadowOf(app).clearNextStartedActivities();
		sites.findViewById(R.id.actionbar_location_button).performClick();
		// At the limit the add button only shows the limit toast, formatted with 10, and starts
		// nothing.
		assertEquals(app.getString(R.string.activity_search_sites_limit_reached_msg, 10), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(sites).getNextStartedActivity());

		// the removal runs on its worker after the tap has been handled
		PausedExecutorService worker = new PausedExecutorService();
		// Removal AsyncTasks queue on this executor instead of running. runAll after performClick
		// makes them run only once the tap has been fully handled. Resetting to null afterwards
		// puts Robolectric's default executor back.
		ShadowPausedAsyncTask.overrideExecutor(worker);
		((ListView) sites.findViewById(R.id.activity_locations_list)).getChildAt(0).findViewById(R.id.activity_locations_row_delete_icon).performClick();
		worker.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The expected pages are the remaining sites UK_SITES[1] to [8], then 351013, then 2097151
		// back at the end.
		List<Long> pages = new ArrayList<Long>();
		for (int i = 1; i < 9; i++) {
			pages.add(Long.valueOf(UK_SITES[i]));
		}
		pages.addAll(Arrays.asList(351013L, 2097151L));
		waitFor(() -> new ArrayList<Long>(app.getSavedSites().keySet()).equals(pages));
	}

	@Test
	public void openedFromAWidgetWithNoSiteShowsTheErrorDialog() {
		// The extra makes the sites screen show the widget's no-locations dialog when it is
		// created. Nothing is saved, so the no-sites panel shows beneath it.
		Intent intent = new Intent(app, UserSitesActivity.class).putExtra(UserSitesActivity.EXTRA_WIDGET_ERROR_DIALOG, true);
		UserSitesActivity sites = Robolectric.buildActivity(UserSitesActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.widget_no_locations_error_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, sites.findViewById(R.id.activity_locations_no_sites_info).getVisibility());
	}

	/** Saves the first n UK sites as the search screen does (their forecast requests are left to the test). */
	private void save(int n) {
		for (int i = 0; i < n; i++) {
			// Any false return from addSavedSite fails the test here.
			assertTrue(SitesProviderHelper.addSavedSite(app, Long.parseLong(UK_SITES[i])));
		}
	}

	/** The search screen as the search dialog starts it with typed text, once its search has finished. */
	private SearchSitesActivity search(String text) {
		// ACTION_SEARCH with the text in SearchManager.QUERY is the intent the search dialog
		// sends.
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text);
		SearchSitesActivity activity = Robolectric.buildActivity(SearchSitesActivity.class, intent).setup().get();
		// The progress bar is hidden once the search is over, and also when a search never
		// started, so callers read results without a wait of their own.
		waitFor(() -> activity.findViewById(R.id.activity_search_sites_progress_bar).getVisibility() != View.VISIBLE);
		return activity;
	}

	private static String rowText(ListView list, int position) {
		// Gets a fresh row view from the adapter, so the text can be read without the list having
		// laid out its children.
		View row = list.getAdapter().getView(position, null, list);
		// Search result rows and saved-site rows use different label ids; whichever one the row
		// has is read.
		TextView label = row.findViewById(R.id.element_location_name) != null ? row.findViewById(R.id.element_location_name)
				: row.findViewById(R.id.activity_locations_row_label);
		return label.getText().toString();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are equal because each event is dispatched on its own, with
		// metastate 0.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Runs the main looper (and waits for the app's background threads) until the condition holds. */
	private static void waitFor(BooleanSupplier condition) {
		// Uses a 20-second real-time deadline, because the condition may depend on threads the
		// paused main looper does not drive.
		long end = System.currentTimeMillis() + 20000;
		// Idles once before the first check, so main-thread work already posted has run.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			assertFalse("timed out", System.currentTimeMillis() > end);
			try {
				// A real sleep gives background threads time to post their results before the
				// looper is idled again.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the WeatherService requests the app has started, each until the service stops itself. */
	private void runStartedServices() {
		Intent intent;
		// The queue is polled again after each run, so services started during a run are run too.
		// Intents for other services are taken from the queue and dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (WeatherService.class.getName().equals(intent.getComponent().getClassName())) {
				// Creates the service and delivers one startCommand with start id 1.
				ServiceController<WeatherService> service = Robolectric.buildService(WeatherService.class, intent).create().startCommand(0, 1);
				// Waiting until the service stops itself keeps destroy() from cutting its work
				// short.
				waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
				service.destroy();
			}
		}
	}
}
