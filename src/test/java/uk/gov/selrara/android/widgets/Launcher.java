/*
 * Plays the home-screen host and the system for Robolectric widget tests: a provider's info is
 * built from its receiver's manifest metadata, an id is allocated and bound in the shadow
 * AppWidgetManager, and the configuration activity is started with that id. The app's service
 * starts are not run automatically; they queue in Robolectric, and the run methods pop them one at
 * a time, failing when the next start is of another class, so callers must run or clear starts in
 * the order the app makes them.
 */
package uk.gov.selrara.android.widgets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import uk.gov.selrara.android.R;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.services.WeatherService;
import uk.gov.selrara.android.services.WeatherServiceHelper;
import uk.gov.selrara.android.services.WidgetUpdateService;

/**
 * The test host's part for the widgets: what a launcher and the system's widget service do (read the
 * receivers' widget info, bind a new widget id, run its configuration screen, send the provider its
 * broadcasts), and running the services the app starts.
 */
final class Launcher {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/** Widget ids start at 1, as the system's do (0 is AppWidgetManager.INVALID_APPWIDGET_ID). */
	private static int lastId;

	private Launcher() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static AppWidgetManager manager() {
		return AppWidgetManager.getInstance(app());
	}

	/** The provider info the system reads from the receiver's label and its appwidget-provider XML. */
	static AppWidgetProviderInfo info(Class<? extends AppWidgetProvider> provider) throws Exception {
		PackageManager pm = app().getPackageManager();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app(), provider);
		// Without GET_META_DATA the receiver's metaData stays empty, loadXmlMetaData returns null
		// and the loop below throws.
		ActivityInfo receiver = pm.getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
		info.label = receiver.loadLabel(pm).toString();
		XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips ahead to the root element's start tag, whose attributes are the only ones read.
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		info.initialLayout = xml.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
		// The value is used as a full class name, since place loads it with Class.forName; a
		// provider that lacks the attribute makes ComponentName throw on a null class name.
		info.configure = new ComponentName(app().getPackageName(), xml.getAttributeValue(ANDROID_NS, "configure"));
		return info;
	}

	/** Places a widget: allocates and binds an id, shows the initial layout, opens the configuration screen. */
	static ActivityController<?> place(Class<? extends AppWidgetProvider> provider) throws Exception {
		AppWidgetProviderInfo info = info(provider);
		ShadowAppWidgetManager shadow = shadowOf(manager());
		shadow.addInstalledProvider(info);
		// Without this, bindAppWidgetIdIfAllowed returns false and the assertion below fails.
		shadow.setAllowedToBindAppWidgets(true);
		AppWidgetHost host = new AppWidgetHost(app(), 1);
		// The shadow host hands out this preset id, so ids follow lastId: the first widget placed
		// gets 1, the next 2.
		shadowOf(host).setAppWidgetIdToAllocate(++lastId);
		int id = host.allocateAppWidgetId();
		assertTrue(manager().bindAppWidgetIdIfAllowed(id, info.provider));
		// Shows the initial layout as a launcher does, so view(id) has something to read before
		// the app's first redraw.
		manager().updateAppWidget(id, new RemoteViews(app().getPackageName(), info.initialLayout));
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(Class.forName(info.configure.getClassName()).asSubclass(Activity.class),
				configure).setup();
	}

	static View view(int id) {
		return shadowOf(manager()).getViewFor(id);
	}

	/** Sends the provider a broadcast as the system does. */
	static void broadcast(Class<? extends AppWidgetProvider> provider, Intent intent) throws Exception {
		// A new provider per broadcast, as the system makes a receiver for each one, so nothing
		// kept in provider fields carries over; a no-argument constructor is required.
		provider.getDeclaredConstructor().newInstance().onReceive(app(), intent);
	}

	/** Removes a widget as the system does: drops the id, then tells the provider. */
	@SuppressWarnings("unchecked")
	static void remove(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
		ShadowAppWidgetManager shadow = shadowOf(manager());
		// The shadow has no way to delete an id, so its private widgetInfos map is edited by
		// reflection; a renamed field makes this throw NoSuchFieldException.
		java.lang.reflect.Field widgets = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
		widgets.setAccessible(true);
		((Map<Integer, ?>) widgets.get(shadow)).remove(id);
		broadcast(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// Counted per provider class: removing the only 4x1 widget sends DISABLED to its provider
		// even while a 4x2 widget remains, and removing one of two 4x1 widgets sends only DELETED.
		if (manager().getAppWidgetIds(new ComponentName(app(), provider)).length == 0) {
			broadcast(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		}
	}

	/** The next service the app started; fails if it is not of the given class. */
	static Intent nextService(Class<?> service) {
		// Pops the start, so each call consumes one; an empty queue gives null and fails below.
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null || !intent.getComponent().getClassName().equals(service.getName())) {
			throw new AssertionError("expected a start of " + service.getSimpleName() + ", got " + intent);
		}
		return intent;
	}

	/** Runs the next WidgetUpdateService start to its end. */
	static void runWidgetService() {
		// handleIntent runs onHandleIntent on the test thread, so the redraw is done when this
		// returns.
		Robolectric.buildIntentService(WidgetUpdateService.class, nextService(WidgetUpdateService.class)).create().handleIntent();
	}

	/** Runs the next WeatherService start until the service stops itself. */
	static void runWeatherService() throws InterruptedException {
		WeatherService service = Robolectric.buildService(WeatherService.class, nextService(WeatherService.class)).create()
				.startCommand(0, 1).get();
		long end = System.currentTimeMillis() + 30000;
		// Polls every 20 ms, for at most 30 s, until the service has called stopSelf; on timeout
		// the assertion below fails.
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Runs what was posted to the main looper meanwhile, so it is done before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("WeatherService did not finish", shadowOf(service).isStoppedBySelf());
	}

	/** Imports the site list as the app's first download does, then saves a site as the user does; its download is left pending. */
	static void saveSiteOnly(long siteId) throws InterruptedException {
		// Leftover starts would otherwise be popped first and fail runWeatherService's class
		// check.
		shadowOf(app()).clearStartedServices();
		WeatherServiceHelper.updateAllSavedSites(app());
		runWeatherService();
		// Clearing before rather than after saving keeps the download start that saving queues;
		// saveSite runs it, and other callers must run or clear it.
		shadowOf(app()).clearStartedServices();
		SitesProviderHelper.addSavedSite(app(), siteId);
	}

	/** Saves a site and downloads its forecast. */
	static void saveSite(long siteId) throws InterruptedException {
		saveSiteOnly(siteId);
		runWeatherService();
	}

	/** Places and configures a widget with the first site and the interval at the given spinner position, then runs the redraw it starts. */
	static int add(Class<? extends AppWidgetProvider> provider, int intervalPosition) throws Exception {
		Activity configure = place(provider).get();
		((Spinner) configure.findViewById(R.id.intervalSpinner)).setSelection(intervalPosition);
		configure.findViewById(R.id.widget_config_done).performClick();
		// The done click must have queued a WidgetUpdateService start as the next one, or this
		// throws.
		runWidgetService();
		return shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	}

	/** Taps a view of a widget, as the user does on the home screen. */
	static void tap(int widgetId, int viewId) {
		// performClick fires the PendingIntent set on the view; whatever it starts stays queued
		// for the caller to run or read.
		view(widgetId).findViewById(viewId).performClick();
	}

	static String text(int widgetId, int viewId) {
		return ((TextView) view(widgetId).findViewById(viewId)).getText().toString();
	}
}
