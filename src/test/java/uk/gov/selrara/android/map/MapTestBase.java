/*
 * Each map test gets the replacement server and a sites table filled from three bundled site
 * files. It then opens WeatherMapActivity through openMap or startMap and drives it with clicks
 * and touch gestures. Every wait goes through frame(), which advances the paused main looper by 25
 * ms, draws the map and sleeps 25 ms of real time. What the screen shows is read back from the
 * recorded canvas: tile bitmaps, text labels and the icon overlay.
 */
package uk.gov.selrara.android.map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.WeatherMapActivity;
import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.parsers.LocationParser;
import uk.gov.selrara.android.provider.SitesProviderHelper;

/**
 * Opens the map against the replacement server. The host's part lives here: time passes for the
 * app's threads in real time, and the map view is drawn as a screen would draw it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSleepingClock.class)
public abstract class MapTestBase {

	/**
	 * Set by startMap. closeMap takes a non-null controller through pause, stop and destroy.
	 */
	protected ActivityController<WeatherMapActivity> controller;
	protected WeatherMapActivity activity;
	/**
	 * Null until startMap runs; frame() skips drawing while it is null.
	 */
	protected MapView map;

	@Before
	public void serverAndSites() throws IOException {
		Host.startServer();
		// The sites table as WeatherService fills it on the first run: icon tiles name sites by id.
		Context ctx = RuntimeEnvironment.getApplication();
		// The parser is given a source URL string. Each named file is parsed and its sites
		// inserted, one file after another.
		LocationParser parser = new LocationParser("https://www.selrara.gov.uk/public/data/PWSCache/mobileapp/PwsLocations/ForecastsList?concise=true");
		for (String file : new String[] { "intolsen.xml", "sites_phase-4.xml", "sites.xml" }) {
			SitesProviderHelper.insertMultipleNewSites(ctx, parser.parse(ctx, file));
		}
	}

	@After
	public void closeMap() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Opens the map, as the dashboard's map button does, and waits until the layers have loaded or failed. */
	protected void openMap() {
		startMap();
		// Loading ends either with the loading layout gone or with the retry button shown, so a
		// failed load also returns here for the test to check.
		waitFor(() -> activity.findViewById(R.id.activity_map_loading_layout).getVisibility() == View.GONE
				|| activity.findViewById(R.id.activity_map_loading_error_button).getVisibility() == View.VISIBLE);
	}

	protected void startMap() {
		// setup() creates, starts and resumes the activity without waiting for any layer to load.
		controller = Robolectric.buildActivity(WeatherMapActivity.class).setup();
		activity = controller.get();
		map = activity.findViewById(R.id.activity_map_mapview);
	}

	protected View view(int id) {
		return activity.findViewById(id);
	}

	/** Lets the app's threads and the main looper run, drawing the map each frame, until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		// Allows twenty seconds of real time, checked before each frame. A condition that is
		// already true returns without running a frame.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			frame();
		}
	}

	/** Runs the map for about the given time. */
	protected void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			frame();
		}
	}

	private void frame() {
		// Moves paused-looper time on by 25 ms, so delayed main-thread messages become due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		if (map != null) {
			// Draws as a screen would on each frame, so any work the map does while drawing keeps
			// happening.
			draw();
		}
		try {
			// A real sleep gives the loader threads, which do not follow the paused clock, time to
			// work.
			Thread.sleep(25);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	protected void click(int id) {
		view(id).performClick();
		// One frame lets the click's posted work run before the test reads the screen.
		frame();
	}

	/** A finger drag across the map from its centre, in ten moves. */
	protected void drag(float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		// All events share down time t. The moves come 30 ms apart, each covering a further tenth
		// of the way, and the lift at 330 ms ends exactly (dx, dy) from the centre.
		touch(t, t, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) {
			touch(t, t + 30 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
		}
		touch(t, t + 330, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/** Two quick taps on the map's centre. */
	protected void doubleTap() {
		// Each press lasts 40 ms and the second starts 100 ms after the first.
		long t = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		touch(t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(t, t + 40, MotionEvent.ACTION_UP, x, y);
		touch(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y);
		touch(t + 100, t + 140, MotionEvent.ACTION_UP, x, y);
	}

	private void touch(long downTime, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
		map.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Picks the temperature unit as Settings does. On a device all screens share one preferences
	 * object per file; under Robolectric each test has its own, and WeatherMapActivity keeps the one
	 * of the first test in a static field, so the unit is written there as well.
	 */
	protected void chooseTemperatureUnit(String unit) throws ReflectiveOperationException {
		PreferencesConfig.setTemperatureUnit(activity, unit);
		// mPrefs is a private static field of WeatherMapActivity, hence the reflection and the
		// null instance.
		Field prefs = WeatherMapActivity.class.getDeclaredField("mPrefs");
		prefs.setAccessible(true);
		((SharedPreferences) prefs.get(null)).edit().putString(activity.getString(R.string.pref_temperature_key), unit).apply();
	}

	/** The image tiles the map shows now, as the canvas recorded them (size and place). */
	protected List<String> tiles() {
		List<String> tiles = new ArrayList<String>();
		// The shadow canvas describes each drawn bitmap on its own line. Only 256-by-256 bitmaps
		// are kept, so icons and other drawings are left out.
		for (String line : shadowOf(draw()).getDescription().split("\n")) {
			if (line.startsWith("Bitmap for") && line.endsWith("height=256 and width=256")) {
				tiles.add(line);
			}
		}
		return tiles;
	}

	/** The tile images drawn now, without their places. */
	protected List<String> images() {
		List<String> images = new ArrayList<String>();
		for (String tile : tiles()) {
			// Cuts each line at " at (", so the same image drawn in another place compares equal.
			images.add(tile.substring(0, tile.indexOf(" at (")));
		}
		return images;
	}

	/** The text labels the map shows now. */
	protected List<String> labels() {
		Canvas canvas = draw();
		List<String> labels = new ArrayList<String>();
		// Every text draw call on the fresh canvas counts as one label.
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			labels.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		}
		return labels;
	}

	/**
	 * Returns the first SelraRaIconOverlay on the map, or null when none has been added.
	 */
	protected SelraRaIconOverlay icons() {
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof SelraRaIconOverlay) {
				return (SelraRaIconOverlay) overlay;
			}
		}
		return null;
	}

	/** Draws the map view once; the canvas records what was drawn. */
	protected Canvas draw() {
		// Uses a new canvas on each call, so its record holds only this draw. The map must already
		// be laid out, because createBitmap rejects a zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		return canvas;
	}
}
