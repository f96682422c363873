/*
 * Exercises the warning screens on data fetched from the local server. Before each test, the
 * server is started, WeatherServiceHelper is asked for a warnings update, the recorded WARNING
 * service start is run by hand, and the test waits for the warnings-updated broadcast.
 * warningIntent reads the first stored warning for a region and builds the extras that the warning
 * screen reads. waitFor, page, waitForMap and dateText poll the main looper and find pager pages
 * by their left edge, because maps load asynchronously. The tests cover the UK and region pagers,
 * the region chooser, the text side, the UK map screen, sharing, and the provider's filtering and
 * ordering.
 */
package uk.gov.selrara.android.warnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.gov.selrara.android.R;
import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.WeatherWarningActivity;
import uk.gov.selrara.android.WeatherWarningUkMapActivity;
import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.model.WeatherWarning;
import uk.gov.selrara.android.provider.WeatherWarningProviderHelper;
import uk.gov.selrara.android.services.WeatherService;
import uk.gov.selrara.android.services.WeatherServiceHelper;
import uk.gov.selrara.android.utils.DateSupport;

@RunWith(RobolectricTestRunner.class)
public class WeatherWarningScreensTest {

	private Application app;

	/** The app's warnings refresh: WeatherService's WARNING job stores the replacement server's feed. */
	@Before
	public void refreshWarnings() throws Exception {
		Host.startServer();
		app = RuntimeEnvironment.getApplication();
		WeatherServiceHelper.updateWeatherWarnings(app);
		// Robolectric only records service starts, so the WARNING one is picked from the recorded
		// list; findFirst().get() throws if the helper recorded none.
		Intent start = shadowOf(app).getAllStartedServices().stream().filter(i -> i.getParcelableExtra(
				WeatherServiceHelper.EXTRA_SERVICE_TYPE) == WeatherServiceHelper.ServiceType.WARNING).findFirst().get();
		// Runs the command with flags 0 and start id 1, as the system would for a first start.
		Robolectric.buildService(WeatherService.class, start).create().startCommand(0, 1);
		// Waits for the broadcast so the warnings are stored before any screen reads them.
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> WeatherService.WARNINGS_UPDATED_BROADCAST.equals(i.getAction())));
	}

	/** The extras the dashboard's warning bar passes for the first stored warning over the region. */
	private Intent warningIntent(Region region) {
		Cursor c = WeatherWarningProviderHelper.getWeatherWarningsForRegionCursor(app, region.getCode());
		// Fails straight away if the feed stored no warning over the region.
		assertTrue(c.moveToFirst());
		// Level, class and weather are fixed values and not read from the row. The region is
		// passed as its enum ordinal, so the screen's lookup depends on the order of Region's
		// constants.
		return new Intent(app, WeatherWarningActivity.class)
				.putExtra("weather_warning_id", c.getString(c.getColumnIndex("_id")))
				.putExtra("weather_warning_list_id", c.getString(c.getColumnIndex("weather_warning_id")))
				.putExtra("weather_warning_level", "AMBER").putExtra("weather_warning_class", "WARNING")
				.putExtra("weather_warning_weather", "RAIN").putExtra("weather_warning_region", region.ordinal());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of idle plus a 20 ms sleep, about 10 s; the sleep gives background
		// loaders time. The final check fails the test if the condition still doesn't hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The page the pager shows at this position (pages are laid out side by side, one pager width apart). */
	static View page(Activity activity, int pagerId, int position) {
		ViewGroup pager = activity.findViewById(pagerId);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Page n sits n pager widths from the left: with a 480 px pager, position 4 has left
			// 1920.
			if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		// Null when no page sits at that offset yet, for example before the pager creates it.
		return null;
	}

	static void waitForMap(Activity activity, int pagerId, int position) throws InterruptedException {
		// A page counts as loaded once it exists and its image view has a drawable.
		waitFor(() -> page(activity, pagerId, position) != null && ((ImageView) page(activity, pagerId, position)
				.findViewById(R.id.weather_warning_page_image)).getDrawable() != null);
	}

	static String dateText(Activity activity, int pagerId, int position) {
		// Callers wait for the page first, since a missing page would throw here.
		return ((TextView) page(activity, pagerId, position).findViewById(R.id.weather_warning_page_text_date)).getText().toString();
	}

	@Test
	public void warningScreenShowsTodaysMapAndSwipesThroughFiveDays() throws Exception {
		WeatherWarningActivity activity = Robolectric.buildActivity(WeatherWarningActivity.class,
				warningIntent(Region.SW_ENGLAND)).setup().get();
		waitForMap(activity, R.id.activity_warning_view_pager, 0);
		assertEquals("Today : UK overview", dateText(activity, R.id.activity_warning_view_pager, 0));
		// A square a day on the white screen, today's among them
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		activity.findViewById(R.id.activity_warning_view_page_indicator).draw(canvas);
		for (int i = 0; i < 5; i++) {
			// The first five recorded rectangles are the five day squares, and none may be drawn
			// white.
			assertNotEquals(Color.WHITE, shadowOf(canvas).getDrawnRect(i).paint.getColor());
		}

		ViewPager pager = activity.findViewById(R.id.activity_warning_view_pager);
		pager.setCurrentItem(4);
		waitForMap(activity, R.id.activity_warning_view_pager, 4);
		// Four days of 86,400,000 ms each from now, formatted as EEE dd MMM yyyy to match the
		// page's date text.
		String day4 = new SimpleDateFormat("EEE dd MMM yyyy").format(new Date(System.currentTimeMillis() + 4 * 86400000L));
		assertEquals(day4 + " : UK overview", dateText(activity, R.id.activity_warning_view_pager, 4));
		// The region pager follows the overview pager to the same day.
		assertEquals(4, ((ViewPager) activity.findViewById(R.id.activity_warning_view_pager_uk)).getCurrentItem());
	}

	@Test
	public void switchesToTheRegionMapAndChoosesAnotherRegion() throws Exception {
		WeatherWarningActivity activity = Robolectric.buildActivity(WeatherWarningActivity.class,
				warningIntent(Region.SW_ENGLAND)).setup().get();
		// A swipe of the UK maps a day on and back, each settled as the screen draws it
		ViewPager overview = activity.findViewById(R.id.activity_warning_view_pager);
		// The false argument skips smooth scrolling, so each move settles at once.
		overview.setCurrentItem(1, false);
		overview.setCurrentItem(0, false);
		activity.findViewById(R.id.actionbar_map_button).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_warning_view_pager_uk).getVisibility());
		assertEquals("the region maps show today too", 0, activity.findViewById(R.id.activity_warning_view_pager_uk).getScrollX());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_warning_view_pager).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar_button0_layout).getVisibility());
		waitForMap(activity, R.id.activity_warning_view_pager_uk, 0);
		assertEquals("Today : South West England", dateText(activity, R.id.activity_warning_view_pager_uk, 0));

		activity.findViewById(R.id.actionbar_regions_button).performClick();
		// Index 7 in the chooser is the region the next line expects in the title.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(7);
		assertEquals("Today : Wales", dateText(activity, R.id.activity_warning_view_pager_uk, 0));

		activity.findViewById(R.id.actionbar_map_button).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_warning_view_pager).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.actionbar_button0_layout).getVisibility());
	}

	/** An entry whose text matches no region would leave the screen on the old region. */
	@Test
	public void everyEntryOfTheRegionChooserIsARegion() throws Exception {
		WeatherWarningActivity activity = Robolectric.buildActivity(WeatherWarningActivity.class,
				warningIntent(Region.SW_ENGLAND)).setup().get();
		String[] entries = activity.getResources().getStringArray(R.array.regionsArray);
		// The chooser is reopened for every entry, and each entry's text must appear as the region
		// in the page title.
		for (int i = 0; i < entries.length; i++) {
			activity.findViewById(R.id.actionbar_regions_button).performClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
			assertEquals("Today : " + entries[i], dateText(activity, R.id.activity_warning_view_pager_uk, 0));
		}
	}

	@Test
	public void textSideShowsTheRegionsWarningsOrNoneWhenExpired() throws Exception {
		WeatherWarningActivity activity = Robolectric.buildActivity(WeatherWarningActivity.class,
				warningIntent(Region.SW_ENGLAND)).setup().get();
		activity.findViewById(R.id.actionbar_warning_button).performClick();
		// Two seconds of looper time let the switch to the text side finish before it is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_warning_view_back).getVisibility());
		ListView list = activity.findViewById(R.id.activity_warning_details_list);
		// The feed holds two current warnings for this region: one amber, one yellow.
		assertEquals(2, list.getAdapter().getCount());
		String amber = row(list, 0);
		assertTrue(amber, amber.contains("Amber Warning of Rain") && amber.contains("Areas affected\nSomerset")
				&& amber.contains("Heavy rain may bring") && amber.contains("Valid from "));
		assertTrue(row(list, 1).contains("Yellow Warning of Rain"));
		assertEquals("Warnings for South West England", title(activity));

		// North East England has only an expired warning.
		activity.findViewById(R.id.actionbar_regions_button).performClick();
		// Index 9 picks a region whose only warning has expired, so the list is empty and the
		// title says so.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(9);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("No warnings for North East England", title(activity));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void ukMapScreenShowsTodaysUkMapAndItsZoomButtonClosesIt() throws Exception {
		WeatherWarningUkMapActivity activity = Robolectric.buildActivity(WeatherWarningUkMapActivity.class,
				warningIntent(Region.SW_ENGLAND).setClass(app, WeatherWarningUkMapActivity.class)).setup().get();
		// Waits until the UK map image has loaded; the error text must then stay hidden.
		waitFor(() -> ((ImageView) activity.findViewById(R.id.activity_warning_image)).getDrawable() != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_warning_image).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.activity_warning_image_error_loading_text).getVisibility());
		// The title size is a dimen in pixels, not scaled a second time.
		assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.action_bar_warning_uk_map_text_title_size),
				((TextView) activity.findViewById(R.id.actionbar_title_text)).getTextSize(), 0.5f);

		activity.findViewById(R.id.actionbar_map_button).performClick();
		// On this screen the map button closes the activity instead of switching views.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareFromTheMapSideOnly() throws Exception {
		WeatherWarningActivity activity = Robolectric.buildActivity(WeatherWarningActivity.class,
				warningIntent(Region.SW_ENGLAND)).setup().get();
		waitForMap(activity, R.id.activity_warning_view_pager, 0);
		// On the map side, share opens the four-row share dialog; on the text side, it shows the
		// loading-error message instead.
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		ShadowAlertDialog share = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(activity.getString(R.string.share_support_dialog_title), share.getTitle().toString());
		assertEquals(4, share.getItems().length);

		activity.findViewById(R.id.actionbar_warning_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		assertEquals(activity.getString(R.string.activity_share_loading_error_warning_text2),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void regionWarningsLeaveOutExpiredOnesAndSortByStartThenLevel() {
		long now = System.currentTimeMillis();
		// Four warnings for one region: yellow from +48 h, yellow from +24 h, red from +24 h, and
		// amber that ended an hour ago. Trace: the amber is dropped as expired, the two +24 h
		// warnings sort red before yellow, and the +48 h yellow comes last.
		WeatherWarningProviderHelper.insertWeatherWarnings(app, List.of(warning("YELLOW", now, 48, 72),
				warning("YELLOW", now, 24, 48), warning("RED", now, 24, 48), warning("AMBER", now, -48, -1)));
		List<String> shown = new ArrayList<>();
		for (WeatherWarning w : WeatherWarningProviderHelper.getWeatherWarningsForRegion(app, "wm")) {
			shown.add(w.getmWarningLevel() + " " + w.getmValidFrom());
		}
		assertEquals(List.of("RED " + iso(now, 24), "YELLOW " + iso(now, 24), "YELLOW " + iso(now, 48)), shown);
	}

	private static WeatherWarning warning(String level, long now, int fromHours, int toHours) {
		WeatherWarning w = new WeatherWarning();
		w.setmWarningLevel(level);
		w.setmWeatherType("RAIN");
		w.setmWarningClass("WARNING");
		w.setmValidFrom(iso(now, fromHours));
		w.setmValidTo(iso(now, toHours));
		w.setmWarningListId("WL20250101");
		w.setRegionsEffected(Set.of("wm"));
		return w;
	}

	private static String iso(long now, int hours) {
		// The long constant keeps the multiplication in long: -48 hours gives -172,800,000 ms.
		return DateSupport.ISO8601_FULL_DATE_FORMAT.format(new Date(now + hours * 3600000L));
	}

	private static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, which must be a single TextView.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private static String title(Activity activity) {
		// The title above the details list names the region and says whether it has warnings.
		return ((TextView) activity.findViewById(R.id.activity_warning_details_list_title)).getText().toString();
	}
}
