/*
 * Drives the settings screen through Robolectric. open builds PreferencesActivity and drains the
 * main looper, tap clicks an entry as the list would, and choose taps a list entry and then picks
 * a row in the dialog it opens. Results are read back through the app's shared preferences, the
 * PreferencesConfig getters, the push library's stored flag and tag set, toasts, and log lines
 * under the FlurryAgent tag. The notification tests reopen the screen to show that the region
 * boxes are rebuilt from the push tags and not from the stored checkboxes.
 */
package uk.gov.selrara.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.urbanairship.push.PushManager;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.PreferencesActivity;
import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.model.TileIconSiteForecast;

/** The settings screen: units, animations, warning notifications with their regions, and the purchase of ad removal. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static PreferencesActivity open() {
		PreferencesActivity a = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Drains work the screen posted during setup, so findPreference and summaries reflect the
		// loaded state.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** A tap on the entry, as from the list (a list entry opens its dialog, a checkbox flips). */
	private static Preference tap(PreferencesActivity a, String key) {
		Preference p = a.findPreference(key);
		// performClick with the screen is the path the preference list takes, so a list entry
		// opens its dialog and a checkbox flips and saves.
		p.performClick(a.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	private static Preference choose(PreferencesActivity a, int keyRes, int item) {
		Preference p = tap(a, a.getString(keyRes));
		// The item index is the row in the entry's dialog, and idling lets the choice be saved and
		// the summary updated.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	private static SharedPreferences prefs() {
		// The preferences file the screens listen on; the change listener proves the settings
		// screen writes into this same store.
		return ApplicationSelraRa.get().getSharedPrefs();
	}

	private static boolean pushEnabled() {
		// Read from the push library's own preferences file; a missing flag counts as enabled
		// through the default true.
		return ApplicationSelraRa.get().getSharedPreferences("com.urbanairship.push", 0).getBoolean("push_enabled", true);
	}

	@Test
	public void unitsAndAnimationsChangeWhatTheScreensRead() {
		// The dashboard and the map listen on the app's preferences for unit changes.
		final List<String> changed = new ArrayList<String>();
		// SharedPreferences holds its listeners weakly, so the local variable keeps this one alive
		// until it is unregistered.
		SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
				changed.add(key);
			}
		};
		prefs().registerOnSharedPreferenceChangeListener(listener);
		PreferencesActivity a = open();
		assertEquals("c", PreferencesConfig.getTemperatureUnit());
		// The stored code is "c", and the summary shows the matching entry text.
		assertEquals("Celsius (°C)", a.findPreference(a.getString(R.string.pref_temperature_key)).getSummary());

		// Index 1 is the second entry in each dialog: Fahrenheit for temperature and km/h for
		// wind.
		Preference temp = choose(a, R.string.pref_temperature_key, 1);
		Preference wind = choose(a, R.string.pref_wind_speed_key, 1);
		// Flips animations from their default of on; isAnimationEnabled reads false afterwards.
		tap(a, a.getString(R.string.pref_animations_key));

		assertEquals("Fahrenheit (°F)", temp.getSummary());
		assertEquals("Kilometres per hour (km/h)", wind.getSummary());
		// Dashboard, widgets and map icons test the unit with equalsIgnoreCase("f").
		assertEquals("f", PreferencesConfig.getTemperatureUnit());
		assertEquals("km/h", PreferencesConfig.getWindSpeedUnit());
		assertTrue(changed.containsAll(Arrays.asList(a.getString(R.string.pref_temperature_key), a.getString(R.string.pref_wind_speed_key))));
		// A map wind icon of 10 m/s now reads 36 km/h.
		TileIconSiteForecast icon = new TileIconSiteForecast();
		icon.setmWindSpeed("10");
		// The setter takes the raw speed string, and the getter returns it converted to the chosen
		// unit as an int: 10 × 3.6 = 36.
		assertEquals(36, icon.getmWindSpeed());
		assertFalse(PreferencesConfig.isAnimationEnabled());
		// Unregisters so the listener does not see later tests' writes.
		prefs().unregisterOnSharedPreferenceChangeListener(listener);
	}

	@Test
	public void notificationsAndRegionsGoToThePushServiceAndComeBack() {
		PreferencesActivity a = open();
		String regionList = a.getString(R.string.pref_not_region_list);
		assertTrue(pushEnabled());
		assertNotNull(a.findPreference(regionList));

		// Turning notifications off disables push, removes the region list from the screen and
		// changes the screen's summary.
		tap(a, a.getString(R.string.pref_notifications_check_key));
		assertFalse(pushEnabled());
		assertNull(a.findPreference(regionList));
		assertEquals("Currently off", a.findPreference(a.getString(R.string.pref_not_screen)).getSummary());

		tap(a, a.getString(R.string.pref_notifications_check_key));
		assertTrue(pushEnabled());
		// Region checkboxes are keyed by region code, and applying sends the checked codes to the
		// push library as its tag set.
		tap(a, "wl");
		tap(a, "se");
		tap(a, a.getString(R.string.pref_apply_key));
		assertEquals(new HashSet<String>(Arrays.asList("wl", "se")), PushManager.shared().getTags());
		assertEquals("Notification regions updated", ShadowToast.getTextOfLatestToast());

		// A freshly opened screen rebuilds the boxes from the push tags: wl and se are checked,
		// and ni, which is not a tag, is left clear.
		PreferencesActivity again = open();
		assertTrue(((CheckBoxPreference) again.findPreference("wl")).isChecked());
		assertTrue(((CheckBoxPreference) again.findPreference("se")).isChecked());
		assertFalse(((CheckBoxPreference) again.findPreference("ni")).isChecked());
	}

	@Test
	public void theTagsHeldByThePushServiceWinOverTheStoredBoxes() {
		prefs().edit().putBoolean("wl", true).commit();
		// The stored box says wl while the push tags hold only ni; the screen must follow the
		// tags.
		PushManager.shared().setTags(new HashSet<String>(Arrays.asList("ni")));

		PreferencesActivity a = open();
		assertTrue(((CheckBoxPreference) a.findPreference("ni")).isChecked());
		assertFalse(((CheckBoxPreference) a.findPreference("wl")).isChecked());
	}

	@Test
	public void removingAdvertsIsNotPaidSoAdvertsStayAndTheUserIsTold() {
		// Neither a stored flag nor the settings entry makes the removal bought: the store's inventory decides.
		prefs().edit().putBoolean(ApplicationSelraRa.get().getString(R.string.pref_ad_key), true).commit();
		PreferencesActivity a = open();
		assertTrue(ApplicationSelraRa.get().showAdverts());

		// Tapping the entry starts a purchase; here the store reports the item unavailable, so the
		// entry stays enabled and keeps its summary.
		Preference ad = tap(a, a.getString(R.string.pref_ad_key));

		assertEquals("Purchase not completed: Item unavailable", ShadowToast.getTextOfLatestToast());
		assertTrue(ApplicationSelraRa.get().showAdverts());
		assertTrue(ad.isEnabled());
		assertEquals(a.getString(R.string.pref_ad_enabled), ad.getSummary());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			// The log line is also the failure message, so a failing run shows the offending
			// entry.
			assertFalse(item.msg, item.msg.contains("Ad removal purchased"));
		}
	}
}
