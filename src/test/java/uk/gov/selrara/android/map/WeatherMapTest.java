/*
 * Drives the weather map end to end through MapTestBase: loading time steps, switching layers,
 * temperature units, panning and zooming, the region forecast link, failed loads and sharing. Most
 * tests call openMap, act, then poll the redrawn canvas with waitFor until four image tiles, icons
 * or labels appear. Leaving and returning is simulated with pause, saveInstanceState and stop,
 * then restart and resume. AsyncTask work is held on a PausedExecutorService where its timing
 * against the lifecycle matters.
 */
package uk.gov.selrara.android.map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.RegionForecastActivity;
import uk.gov.selrara.android.WeatherMapActivity;
import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.model.TileIconForecast;
import uk.gov.selrara.android.model.TileIconSiteForecast;
import uk.gov.selrara.android.services.WeatherService;

public class WeatherMapTest extends MapTestBase {

	/**
	 * The region button text while the map shows the whole UK; the region test waits for it to
	 * change.
	 */
	private static final String UK_TITLE = "View UK weather forecast";

	@Test
	public void openingLoadsTheTimeStepsAndShowsRainfall() {
		openMap();
		ViewGroup steps = (ViewGroup) view(R.id.activity_map_timestep_scroller_rain);
		assertEquals(View.VISIBLE, steps.getVisibility());
		// Thirteen rain steps are loaded. The first one's button is disabled because it is the
		// selected step.
		assertEquals(13, steps.getChildCount());
		assertFalse("the first step is the selected one", ((ViewGroup) steps.getChildAt(0)).getChildAt(0).isEnabled());
		assertTrue(view(R.id.activity_map_rain_button).isSelected());
		assertEquals(UK_TITLE, text(R.id.activity_map_region_forecast_text));
		waitFor(() -> tiles().size() == 4);
	}

	@Test
	public void eachLayerShowsItsTilesOrIcons() {
		openMap();
		waitFor(() -> tiles().size() == 4);
		int current = R.id.activity_map_rain_button;
		for (int button : new int[] { R.id.activity_map_cloud_button, R.id.activity_map_pressure_button, R.id.activity_map_weather_button,
				R.id.activity_map_temp_button, R.id.activity_map_wind_button, R.id.activity_map_uv_button }) {
			List<String> before = images();
			// The current layer's button reopens the layer bar, and run(400) lets the bar open
			// before the next layer is picked.
			click(current); // opens the layer bar again
			run(400);
			click(button);
			current = button;
			assertTrue(view(button).isSelected());
			// Cloud and pressure are image layers, so the test waits for four tiles that differ
			// from the previous layer's. The others are icon layers with no image tiles.
			if (button == R.id.activity_map_cloud_button || button == R.id.activity_map_pressure_button) {
				waitFor(() -> tiles().size() == 4 && !images().equals(before));
			} else {
				waitForIcons();
				assertTrue(tiles().isEmpty());
				for (int i = 0; i < icons().size(); i++) {
					// Each icon item must have a drawable for state 0.
					assertNotNull(icons().createItem(i).getMarker(0));
				}
				// Temperatures and wind speeds carry their values; weather and UV are symbols alone.
				boolean labelled = button == R.id.activity_map_temp_button || button == R.id.activity_map_wind_button;
				assertEquals(labelled, !labels().isEmpty());
			}
		}
	}

	@Test
	public void temperaturesFollowTheUnitChosenInSettings() throws Exception {
		openMap();
		click(R.id.activity_map_temp_button);
		waitForIcons();
		Map<GeoPoint, Integer> celsius = new HashMap<GeoPoint, Integer>();
		for (int i = 0; i < icons().size(); i++) {
			// Values are keyed by point, so each Fahrenheit value is matched to the same place.
			celsius.put(icons().createItem(i).getPoint(), icons().createItem(i).getCustomValue());
		}
		// Off to Settings and back
		controller.pause().saveInstanceState(new Bundle()).stop();
		// The unit is written while the map is stopped, as Settings would write it.
		chooseTemperatureUnit("f");
		controller.restart().resume();
		run(100);
		waitForIcons();
		assertEquals(celsius.size(), icons().size());
		for (int i = 0; i < icons().size(); i++) {
			SelraRaIconOverlayItem item = icons().createItem(i);
			// a whole degree C label stands for up to half a degree either side
			assertEquals(celsius.get(item.getPoint()) * 9 / 5.0 + 32, item.getCustomValue(), 0.9 + 0.5);
		}
	}

	@Test
	public void backOnTheMapItKeepsLoadingTheChosenStep() {
		openMap();
		((ViewGroup) view(R.id.activity_map_timestep_scroller_rain)).getChildAt(3).performClick();
		run(100);
		waitFor(() -> tiles().size() == 4 && view(R.id.actionbar_map_loading_progress_bar).getVisibility() == View.GONE);
		List<String> step = images();
		// Off to Info and back, then westward: the column still in view keeps its step
		controller.pause().saveInstanceState(new Bundle()).stop();
		controller.restart().resume();
		// Dragging 150 px right moves the view west. Before and after share exactly two images,
		// the column still in view, which still shows the chosen step.
		drag(150, 0);
		waitFor(() -> tiles().size() == 4 && !step.containsAll(images()));
		assertEquals(2, images().stream().filter(step::contains).count());
	}

	@Test
	public void leftWhileTheLayersLoadTheyLoadOnReturn() {
		PausedExecutorService worker = new PausedExecutorService();
		// The loading AsyncTask is held until the activity has left and come back, then run, so
		// its results reach the resumed activity. Resetting to null afterwards restores the
		// default executor.
		ShadowPausedAsyncTask.overrideExecutor(worker);
		startMap();
		controller.pause().saveInstanceState(new Bundle()).stop();
		controller.restart().resume();
		worker.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		waitFor(() -> tiles().size() == 4);
		assertEquals(View.GONE, view(R.id.activity_map_loading_layout).getVisibility());
	}

	@Test
	public void restoredAfterTheProcessEndedTheMapShowsTheSavedLayer() {
		openMap();
		click(R.id.activity_map_rain_button); // opens the layer bar
		run(400);
		click(R.id.activity_map_weather_button);
		assertTrue(view(R.id.activity_map_weather_button).isSelected());
		Bundle saved = new Bundle();
		// destroy() ends the activity, as the end of the process would; only the bundle carries
		// state across.
		controller.pause().saveInstanceState(saved).stop().destroy();
		// the bundle comes back from a parcel, as it does in a new process
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		parcel.recycle();
		// setup(restored) hands the bundle to onCreate and onRestoreInstanceState.
		controller = Robolectric.buildActivity(WeatherMapActivity.class).setup(restored);
		activity = controller.get();
		map = activity.findViewById(R.id.activity_map_mapview);
		waitFor(() -> view(R.id.activity_map_loading_layout).getVisibility() == View.GONE);
		waitForIcons();
		// Weather is an icon layer, so finding no image tiles shows it was the layer restored.
		assertTrue(tiles().isEmpty());
	}

	@Test
	public void fahrenheitLabelsComeFromTheExactTemperature() {
		openMap();
		// Changes the unit directly on a loaded map; addToOverlay converts each value as it adds
		// it.
		PreferencesConfig.setTemperatureUnit(activity, "f");
		List<TileIconSiteForecast> sites = new ArrayList<TileIconSiteForecast>();
		// 12.6 C is 12.6 * 9 / 5 + 32 = 54.68 F, which rounds to 55. -0.6 C is 30.92 F, which
		// rounds to 31. Rounding to whole Celsius first would give -1 C = 30.2, which rounds to
		// 30, so the second label shows which value was used.
		for (String celsius : new String[] { "12.6", "-0.6" }) {
			TileIconSiteForecast site = new TileIconSiteForecast();
			site.setSiteId(sites.size() + 1);
			site.setLat(52 + sites.size());
			site.setLon(-1);
			site.setmScreenTemperature(celsius);
			sites.add(site);
		}
		TileIconForecast tile = new TileIconForecast();
		tile.setmTileIconSiteForecasts(sites);
		FinishedParsingIconHandler.addToOverlay(icons(), tile, "Temperature");
		assertEquals(55, icons().createItem(0).getCustomValue()); // 54.7 F
		assertEquals(31, icons().createItem(1).getCustomValue()); // 30.9 F
	}

	@Test
	public void aTimeStepShowsItsTilesAndAnOutOfDateOneAsksToReload() throws Exception {
		openMap();
		waitFor(() -> tiles().size() == 4);
		List<String> now = images();
		ViewGroup steps = (ViewGroup) view(R.id.activity_map_timestep_scroller_rain);
		ViewGroup step = (ViewGroup) steps.getChildAt(3);
		step.performClick();
		// The picked step's button becomes disabled and the first one's is enabled again, since
		// the disabled button marks the selection.
		assertFalse(step.getChildAt(0).isEnabled());
		assertTrue(((ViewGroup) steps.getChildAt(0)).getChildAt(0).isEnabled());
		waitFor(() -> tiles().size() == 4 && !images().equals(now));

		// Two hours on, the first step's button still shows its hour.
		ViewGroup first = (ViewGroup) steps.getChildAt(0);
		// The first step's labels are rewritten as two hours ago, past the hour a step stays
		// valid, so choosing it shows the out-of-date dialog.
		showTime((TextView) first.getChildAt(0), (TextView) first.getChildAt(1), -120);
		first.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.map_timestep_error_text), shadowOf(dialog).getMessage().toString());
		// The positive button reloads. The loading layout shows right after the looper runs and
		// hides when loading is done, with the first step selected again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(View.VISIBLE, view(R.id.activity_map_loading_layout).getVisibility());
		waitFor(() -> view(R.id.activity_map_loading_layout).getVisibility() == View.GONE);
		assertFalse(((ViewGroup) steps.getChildAt(0)).getChildAt(0).isEnabled());
	}

	@Test
	public void aStepStaysValidUntilAnHourAfterItsTime() {
		startMap();
		// isValidTimeStep reads the selected step's time and date labels, so the test sets them
		// directly.
		activity.mCurrentTimestepTimeTextViewSelected = new TextView(activity);
		activity.mCurrentTimestepDateTextViewSelected = new TextView(activity);
		// 50 minutes ago is within the hour and valid, 70 minutes ago is not, and a time of --:--
		// is never valid.
		showTime(activity.mCurrentTimestepTimeTextViewSelected, activity.mCurrentTimestepDateTextViewSelected, -50);
		assertTrue(activity.isValidTimeStep());
		showTime(activity.mCurrentTimestepTimeTextViewSelected, activity.mCurrentTimestepDateTextViewSelected, -70);
		assertFalse(activity.isValidTimeStep());
		activity.mCurrentTimestepTimeTextViewSelected.setText("--:--");
		assertFalse(activity.isValidTimeStep());
	}

	@Test
	public void panningLoadsTheNewViewAndLeavingTheUkSpringsBack() {
		openMap();
		waitFor(() -> tiles().size() == 4);
		GeoPoint start = map.getMapCenter();
		List<String> before = images();
		// Dragging right moves the view west, so the centre's longitude goes down.
		drag(150, 0); // westward, over the Atlantic column of tiles
		waitFor(() -> tiles().size() == 4 && !images().equals(before));
		assertTrue(map.getMapCenter().getLongitudeE6() < start.getLongitudeE6());

		GeoPoint inside = map.getMapCenter();
		// Three 300 px drags to the left go past the east bound. After each, the map is left to
		// run, and it must spring back exactly to the last centre inside the bounds.
		for (int i = 0; i < 3; i++) {
			drag(-300, 0); // far out over the North Sea
			run(200);
		}
		waitFor(() -> map.getMapCenter().equals(inside));

		// One double tap zooms in a single level, to 7.
		doubleTap();
		waitFor(() -> map.getZoomLevel() == 7 && tiles().size() >= 4);
	}

	@Test
	public void theRegionButtonOpensThatRegionsForecast() {
		openMap();
		doubleTap();
		// The second double tap reaches zoom 8 over the Borders. The button text updates once the
		// map settles.
		doubleTap(); // zoom 8, over the Borders
		waitFor(() -> !text(R.id.activity_map_region_forecast_text).equals(UK_TITLE));
		assertEquals("View SW Scotland, Lothian & Borders weather forecast", text(R.id.activity_map_region_forecast_text));

		click(R.id.activity_map_region_forecast_layout);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegionForecastActivity.class.getName(), opened.getComponent().getClassName());
		// The region is passed as a parcelable extra under EXTRA_REGION.
		assertEquals(Region.LOTHIAN_BORDERS, opened.getParcelableExtra(WeatherMapActivity.EXTRA_REGION));

		ActivityController<RegionForecastActivity> region = Robolectric.buildActivity(RegionForecastActivity.class, opened).setup();
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		// The region screen's download is the latest started service. It is run here because
		// Robolectric only records started services.
		Intent download = started.get(started.size() - 1);
		Robolectric.buildService(WeatherService.class, download).create().startCommand(0, 1);
		ListView paragraphs = region.get().findViewById(R.id.activity_region_forecast_details_listview);
		// The service works on its own thread, so the adapter is polled.
		waitFor(() -> paragraphs.getAdapter().getCount() > 0);
		assertEquals("SW Scotland, Lothian & Borders", ((TextView) region.get().findViewById(R.id.activity_region_forecast_type_text)).getText().toString());
		assertEquals(View.GONE, region.get().findViewById(R.id.activity_region_forecast_loading_layout).getVisibility());
		assertEquals(View.VISIBLE, region.get().findViewById(R.id.activity_region_forecast_issued_date_text).getVisibility());
		View row = paragraphs.getAdapter().getView(0, null, paragraphs);
		assertEquals("Headline:", ((TextView) row.findViewById(R.id.element_region_forecast_details_heading)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.element_region_forecast_details_text)).getText().toString().contains("Lothian"));
		// Ended here because closeMap only ends the map's controller.
		region.pause().stop().destroy();
	}

	@Test
	public void aFailedLoadOffersRetry() throws Exception {
		// With the server down, opening must end with the retry button. The finally block restarts
		// the server even if openMap times out.
		Host.stopServer();
		try {
			openMap();
		} finally {
			Host.startServer();
		}
		assertEquals(View.VISIBLE, view(R.id.activity_map_loading_error_text).getVisibility());
		assertEquals(View.GONE, view(R.id.activity_map_loading_progress).getVisibility());
		// Retrying with the server back up loads all thirteen rain steps.
		click(R.id.activity_map_loading_error_button);
		waitFor(() -> view(R.id.activity_map_loading_layout).getVisibility() == View.GONE);
		assertEquals(13, ((ViewGroup) view(R.id.activity_map_timestep_scroller_rain)).getChildCount());
	}

	@Test
	public void shareWaitsForTheMapToLoad() {
		startMap();
		// Sharing before the layers load gives the loading error dialog instead of the share
		// choices.
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		assertEquals(activity.getString(R.string.activity_share_loading_error_map_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		waitFor(() -> view(R.id.activity_map_loading_layout).getVisibility() == View.GONE
				&& view(R.id.actionbar_map_loading_progress_bar).getVisibility() == View.GONE);
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		// Once loaded, the share dialog offers four items.
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	/** Writes a time the given minutes from now as a step button shows it. */
	private static void showTime(TextView time, TextView date, int minutes) {
		// Minutes are widened to long before being multiplied to milliseconds.
		Date at = new Date(System.currentTimeMillis() + minutes * 60000L);
		// Formats in the default locale and time zone.
		time.setText(new SimpleDateFormat("HH:mm").format(at));
		date.setText(new SimpleDateFormat("dd MMM").format(at));
	}

	/** Icons have come and the loading spinner in the action bar has stopped. */
	private void waitForIcons() {
		// Icons alone are not enough; the action bar spinner must also have stopped, so the
		// layer's loading is over.
		waitFor(() -> icons().size() > 0 && view(R.id.actionbar_map_loading_progress_bar).getVisibility() == View.GONE);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
