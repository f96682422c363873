/*
 * Builds the info, FAQ, weather-symbol, preferences and web view screens with Robolectric and
 * reads the intents they start instead of following them. next pops the latest started intent.
 * menu fills a RoboMenu through the screen's own onCreateOptionsMenu and selects one item. title
 * reads the shared action-bar title view. The first test presses the info screen's buttons in turn
 * and builds each target screen from the intent it started, so that screen gets the real extras.
 * The second starts the web view through its static helper and checks its link handling, menus and
 * home button.
 */
package uk.gov.selrara.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import uk.gov.selrara.android.DashboardCurrentActivity;
import uk.gov.selrara.android.FaqActivity;
import uk.gov.selrara.android.InfoActivity;
import uk.gov.selrara.android.PreferencesActivity;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.WeatherSymbolsActivity;
import uk.gov.selrara.android.WebviewActivity;

/** Info, FAQ, weather-symbol and web view screens and their menus. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	private static Intent next(Activity a) {
		// Robolectric keeps started intents in a queue and this removes the head, so every press
		// must be read before the next one, or a later read gets the wrong intent.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Picks a menu entry as the user does: the screen's own menu, then its item. */
	private static Intent menu(Activity a, int itemId) {
		// RoboMenu plays the menu the action bar would pass in, so an item exists only if the
		// screen's onCreateOptionsMenu adds it.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Feature id 0 is Window.FEATURE_OPTIONS_PANEL, the id under which an options-menu
		// selection arrives.
		a.onMenuItemSelected(0, menu.findItem(itemId));
		return next(a);
	}

	private static CharSequence title(Activity a) {
		// Every screen tested here uses the same action-bar layout, so one view id serves them
		// all.
		return ((TextView) a.findViewById(R.id.actionbar_title_text)).getText();
	}

	@Test
	public void infoShowsTheVersionAndLeadsToMailSocialSymbolsAndFaq() {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals("Info", title(info));
		assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.info_area_string)).getText().toString());

		info.findViewById(R.id.activity_info_contact_button).performClick();
		// No mail app here, so the mail is offered through the chooser.
		Intent mail = next(info).getParcelableExtra(Intent.EXTRA_INTENT);
		// getSchemeSpecificPart drops the Uri's scheme, leaving only the address.
		assertEquals("enquiries@selrara.gov.uk", mail.getData().getSchemeSpecificPart());
		assertEquals("SelraRa Weather for Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		info.findViewById(R.id.activity_info_social_media_button).performClick();
		AlertDialog social = ShadowAlertDialog.getLatestAlertDialog();
		// The social dialog lists three entries, and index 1 picks the second one.
		assertEquals(3, social.getListView().getCount());
		shadowOf(social).clickOnItem(1);
		Intent web = next(info);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.facebook.com/exampleforecast", web.getDataString());

		info.findViewById(R.id.activity_info_weather_symbols_button).performClick();
		Intent symbolsIntent = next(info);
		// The symbols screen is built from the intent that the button started, so it runs with
		// whatever extras the info screen set.
		WeatherSymbolsActivity symbols = Robolectric.buildActivity(WeatherSymbolsActivity.class, symbolsIntent).setup().get();
		assertEquals("Weather symbols", title(symbols));

		info.findViewById(R.id.activity_info_faq_button).performClick();
		FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, next(info)).setup().get();
		assertEquals("FAQ", title(faq));

		// Each screen's settings item must start PreferencesActivity, and the preferences screen's
		// info item must lead back to InfoActivity.
		assertEquals(PreferencesActivity.class.getName(), menu(info, R.id.menu_settings).getComponent().getClassName());
		assertEquals(PreferencesActivity.class.getName(), menu(faq, R.id.menu_settings).getComponent().getClassName());
		assertEquals(PreferencesActivity.class.getName(), menu(symbols, R.id.menu_settings).getComponent().getClassName());
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(InfoActivity.class.getName(), menu(prefs, R.id.menu_info).getComponent().getClassName());
	}

	@Test
	public void theWebViewScreenOpensItsUrlKeepsLinksAndHasItsMenu() {
		Activity caller = Robolectric.buildActivity(InfoActivity.class).setup().get();
		WebviewActivity.startWebviewActivityWithUrl(caller, "http://www.selrara.gov.uk/public/weather/");
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, next(caller)).setup().get();

		// The fragment's root view is walked down to its WebView, which lets the shadow report
		// loads and the client.
		WebView web = findWebView(page.getSupportFragmentManager().findFragmentById(R.id.forgot_username_webview_fragment).getView());
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://www.selrara.gov.uk/public/weather/", shadow.getLastLoadedUrl());
		// A true return, together with the new last-loaded URL, shows that the client loads the
		// link in this same view instead of handing it to another app.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.selrara.gov.uk/public/weather/warnings"));
		assertEquals("http://www.selrara.gov.uk/public/weather/warnings", shadow.getLastLoadedUrl());

		assertEquals(InfoActivity.class.getName(), menu(page, R.id.menu_info).getComponent().getClassName());
		assertEquals(PreferencesActivity.class.getName(), menu(page, R.id.menu_settings).getComponent().getClassName());
		page.findViewById(R.id.actionbar_image_home_button).performClick();
		Intent home = next(page);
		assertEquals(DashboardCurrentActivity.class.getName(), home.getComponent().getClassName());
		// Masking with CLEAR_TOP checks only that flag, so other flags on the home intent don't
		// affect the result.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * Descends only through the first child at each level. A leaf that isn't a WebView fails the
	 * cast, and an empty group yields null, which then throws on the next call.
	 */
	private static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		return findWebView(((ViewGroup) v).getChildAt(0));
	}
}
