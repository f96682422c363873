package uk.gov.selrara.android.warnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.gov.selrara.android.R;
import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.WeatherWarningActivity;
import uk.gov.selrara.android.host.Host;
import uk.gov.selrara.android.provider.WeatherWarningProviderHelper;
import uk.gov.selrara.android.services.WeatherService;
import uk.gov.selrara.android.services.WeatherServiceHelper;

@RunWith(RobolectricTestRunner.class)
public class WeatherWarningScreensTest {

	private Application app;

	@Before
	public void refreshWarnings() throws Exception {
		Host.startServer();
		app = RuntimeEnvironment.getApplication();
		WeatherServiceHelper.updateWeatherWarnings(app);
		Intent start = shadowOf(app).getAllStartedServices().stream().filter(i -> i.getParcelableExtra(
				WeatherServiceHelper.EXTRA_SERVICE_TYPE) == WeatherServiceHelper.ServiceType.WARNING).findFirst().get();
		Robolectric.buildService(WeatherService.class, start).create().startCommand(0, 1);
				waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> WeatherService.WARNINGS_UPDATED_BROADCAST.equals(i.getAction())));
	}

	/** The extras the dashboard's warning bar passes for the first stored warning over the region. */
	private Intent warningIntent(Region region) {
		Cursor c = WeatherWarningProviderHelper.getWeatherWarningsForRegionCursor(app, region.getCode());
		assertTrue(c.moveToFirst());
		return new Intent(app, WeatherWarningActivity.class)
				.putExtra("weather_warning_id", c.getString(c.getColumnIndex("_id")))
				.putExtra("weather_warning_list_id", c.getString(c.getColumnIndex("weather_warning_id")))
				.putExtra("weather_warning_level", "AMBER").putExtra("weather_warning_class", "WARNING")
				.putExtra("weather_warning_weather", "RAIN").putExtra("weather_warning_region", region.ordinal());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
			if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	static void waitForMap(Activity activity, int pagerId, int position) throws InterruptedException {
		waitFor(() -> page(activity, pagerId, position) != null && ((ImageView) page(activity, pagerId, position)
				.findViewById(R.id.weather_warning_page_image)).getDrawable() != null);
	}

	static String dateText(Activity activity, int pagerId, int position) {
		return ((TextView) page(activity, pagerId, position).findViewById(R.id.weather_warning_page_text_date)).getText().toString();
	}

	@Test
	public void warningScreenShowsTodaysMapAndSwipesThroughFiveDays() throws Exception {
		WeatherWarningActivity activity = Robolectric.buildActivity(WeatherWarningActivity.class,
				warningIntent(Region.SW_ENGLAND)).setup().get();
		waitForMap(activity, R.id.activity_warning_view_pager, 0);
		assertEquals("Today : UK overview", dateText(activity, R.id.activity_warning_view_pager, 0));

		ViewPager pager = activity.findViewById(R.id.activity_warning_view_pager);
		pager.setCurrentItem(4);
		waitForMap(activity, R.id.activity_warning_view_pager, 4);
		String day4 = new SimpleDateFormat("EEE dd MMM yyyy").format(new Date(System.currentTimeMillis() + 4 * 86400000L));
		assertEquals(day4 + " : UK overview", dateText(activity, R.id.activity_warning_view_pager, 4));
		assertEquals(4, ((ViewPager) activity.findViewById(R.id.activity_warning_view_pager_uk)).getCurrentItem());
	}
}
