/*
 * Redraws the home-screen weather widgets from forecast rows in a content provider and from
 * per-widget values in shared preferences. onHandleIntent reads the widget id and flags from the
 * intent and may first ask WeatherServiceHelper to refresh every saved site. It then calls
 * updateWidget for one widget, or for every installed 4x1 and 4x2 widget. For each widget,
 * appWidgetId, mIsWidget4x2 and the site fields are set first, updateWidgetData may copy forecast
 * rows into preferences keyed by widget id, and the view builders read those values back into
 * RemoteViews pushed to AppWidgetManager. Widget buttons carry PendingIntents that start this same
 * service with different extras, so view switches and refreshes come back through onHandleIntent.
 */
package uk.gov.selrara.android.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.gov.selrara.android.DashboardCurrentActivity;
import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.fragments.CurrentForecastFragment;
import uk.gov.selrara.android.provider.DayForecastSummaryProvider;
import uk.gov.selrara.android.provider.ForecastProviderHelper;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.StringSupport;
import uk.gov.selrara.android.utils.Utils;
import uk.gov.selrara.android.utils.WeatherDataHelper;
import uk.gov.selrara.android.widget.WidgetProvider;
import uk.gov.selrara.android.widget.WidgetProvider4x2;

/**
 * This service is called directly by the provider or from a click on the widget.
 * 
 * It does the following:
 * -Check intent to see what type of call it is
 * -It can get the list of widgets currently installed
 * -Update the side of the widget on user click
 * -Add pendingIntents for widgets
 */

public class WidgetUpdateService extends IntentService {
    /**
     * Id of the widget being drawn. Every helper below reads it, and onHandleIntent reassigns it
     * in its loop, so isWidget4x2 and getCurrentSiteForWidget must run again after each change.
     */
    private int appWidgetId;

    // Extras we can receive.
    public static final String EXTRA_WIDGET_REQUEST_UPDATE = "extra_service_request_update";
    /**
     * Boolean extra: true draws the 4x1 widget's current-day layout and false its three-day
     * layout; how a 4x2 widget is drawn does not depend on it.
     */
    public static final String EXTRA_WIDGET_NORMAL_VIEW = "normalView";
    /**
     * Boolean extra: true makes updateWidget re-read forecast rows into preferences before
     * drawing, and also makes onHandleIntent redraw every installed widget.
     */
    public static final String EXTRA_WIDGET_UPDATE = "updateData";

    /**
     * While set, each widget is drawn with the refresh progress holder in place of the refresh
     * button.
     */
    private boolean mRequestUpdateData; // [request] weather update.

    /**
     * The first three columns are read by index through the COL_ constants; sunrise_time and
     * sunset_time are looked up by name.
     */
    private final static String[] THREE_DAY_FORECAST_PROJECTION = {
            "forecast_temperature",
            "forecast_feels_like_temperature",
            "forecast_weather_type", "sunrise_time",
            "sunset_time" };
    // These indices are tied to THREE_DAY_FORECAST_PROJECTION. If
    // THREE_DAY_FORECAST_PROJECTION changes, these must change.
    private static final int COL_TEMP = 0;
    private static final int COL_FEELS_LIKE = 1;
    private static final int COL_WEATHER_TYPE = 2;

    private Date mCurDate;
    /**
     * Captured once per intent; updateWidgetData stores it as the updated time when the provider's
     * latest data date cannot be parsed.
     */
    private long mCurTime;
    /**
     * One editor shared by all widgets in a call; writes are batched until updateWidgetData
     * commits them at its end.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Holds each widget's site and cached forecast values under keys that
     * PreferencesConfig.getWidgetKey builds from a resource key and the widget id.
     */
    private SharedPreferences mPrefs;

    /**
     * For the 4x1 widget, remoteMain is the outer layout and exactly one of these two child
     * layouts is added into it; the 4x2 widget draws into remoteMain alone.
     */
    private RemoteViews remoteViewNormal;
    private RemoteViews remoteViewExpanded;
    private RemoteViews remoteMain;

    /**
     * Set by isWidget4x2 for the current appWidgetId; callers read this field, not the method's
     * return value.
     */
    private boolean mIsWidget4x2;
    private AppWidgetManager mAppWidgetManger;
    private AppWidgetProviderInfo mAppWidgetInfo;

    private long mSiteId;
    private String mSiteName;
    /**
     * Added to Date.getTime() in modifyTime, so it is treated as milliseconds.
     */
    private long mCurrentOffset;

    /**
     * Index 0 is Sunday. Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so using it modulo 7 as
     * an index gives the name of the following day.
     */
    private final String[] DAYS_OF_WEEK = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday", };
    /**
     * True when the site's region code is xx; selects the modifyTime path for sunrise and sunset
     * in updateWidgetData.
     */
    private Boolean isInternational = false;

    public WidgetUpdateService() {
        // IntentService uses this name for its worker thread.
        super(WidgetUpdateService.class.getSimpleName());
    }

    /**
     * This is called only if this service is connected to via bindService(), we
     * do not need that data interface so return null.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * When this service is invoked this method is called and all of the heavy
     * work is done
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Find the current ID.
        appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Missing extras default to no refresh request, the normal view and no data reload.
        mRequestUpdateData = intent.getExtras().getBoolean(EXTRA_WIDGET_REQUEST_UPDATE, false);
        boolean normalView = intent.getExtras().getBoolean(EXTRA_WIDGET_NORMAL_VIEW, true);
        boolean updateData = intent.getExtras().getBoolean(EXTRA_WIDGET_UPDATE, false);

        mAppWidgetManger = AppWidgetManager.getInstance(getApplicationContext());
        // On a refresh request, isWidget4x2 runs for the incoming id only to choose the flag
        // passed on: a 4x2 request always passes false, a 4x1 request passes the view it is
        // showing.
        if (mRequestUpdateData) {
            isWidget4x2();
            WeatherServiceHelper.updateAllSavedSites(getApplicationContext(),
                    mIsWidget4x2 ? false : normalView);
        }

        this.mCurTime = Calendar.getInstance().getTimeInMillis();
        this.mCurDate = new Date(mCurTime);
        // mEditor is taken from this same file, so values committed by updateWidgetData are what
        // the view builders read back.
        this.mPrefs = getSharedPreferences("selrara_prefs", MODE_PRIVATE);
        this.mEditor = mPrefs.edit();

        QLog.i("Widget Update Service call. View: " + normalView + " update: " + updateData);

        // If we got an intent for a certain widget id. Let's do that first then
        // process all others below.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !mRequestUpdateData) {
            QLog.i("Widget Update Service call. (in normalView update)");
            // A widget-specific intent without a refresh request, such as a view switch, redraws
            // just that widget here. The block below also redraws all widgets when updateData is
            // true.
            isWidget4x2();

            updateWidget(normalView, updateData);
            // stopSelf only asks the service to stop; this method keeps running into the
            // all-widgets block below.
            this.stopSelf();
        }

        // See if we have widgets installed.
        List<Integer> mAppWidgetIds = getWidgetIds();

        // Updates has all ids to be updated below.
        if ((mRequestUpdateData || updateData) && mAppWidgetIds.size() > 0) {
            // Worked case: a refresh click arrives with request update true and updateData false
            // and skips the single-widget branch. Here every installed widget is redrawn with the
            // progress holder shown and its stored values left as they were.
            QLog.i("Widget Update Service call. (in other update)");
            for (Integer id : mAppWidgetIds) {
                // The shared id and 4x2 flag are reset before each drawing, because updateWidget
                // and its helpers read only these fields.
                appWidgetId = id;
                isWidget4x2();
                updateWidget(normalView, updateData);
            }
        }
        if (mRequestUpdateData) {
            // mSiteId is the site read by the most recent updateWidget call.
            FlurryAgent.onEvent("Widget refreshed",
                    Collections.singletonMap("siteId", String.valueOf(mSiteId)));
        }
        // Only the left-bar intent sets this action; an intent with any other action, or none,
        // logs the three-day event.
        if ("switchToNormal".equals(intent.getAction())) {
            FlurryAgent.onEvent("4x1 widget day view",
                    Collections.singletonMap("siteId", String.valueOf(mSiteId)));
        } else {
            FlurryAgent.onEvent("4x1 widget 3 day view",
                    Collections.singletonMap("siteId", String.valueOf(mSiteId)));
        }
        this.stopSelf();
    }

    /**
     * Checks to see if the receiving widget is the 4x2 widget or
     * the 4x1
     * @return true if the current widget is the 4x2 widget
     */
    private boolean isWidget4x2() {
        // Without a manager the flag is cleared and the 4x1 path is taken.
        if (mAppWidgetManger != null) {
            mAppWidgetInfo = mAppWidgetManger.getAppWidgetInfo(appWidgetId);
            String label = mAppWidgetInfo.label;
            // The widget kind is told by the provider's label, compared case-insensitively with
            // the 4x2 label string; any other label counts as 4x1.
            if (getString(R.string.widget_label_4_2).equalsIgnoreCase(label)) {
                return this.mIsWidget4x2 = true;
            }
        }
        this.mIsWidget4x2 = false;
        return false;
    }

    /**
     * Finds out about our widgets, and puts their IDs of all types into a list.
     * @return the ids of all installed 4x1 and 4x2 widgets
     */
    private List<Integer> getWidgetIds() {
        // 4x1 ids come first, then 4x2 ids, and onHandleIntent redraws them in that order. With no
        // widgets installed the list is empty and the loop is skipped.
        List<Integer> mAppWidgetIds = new ArrayList<Integer>();
        int[] ids = mAppWidgetManger.getAppWidgetIds(new ComponentName(getApplicationContext(),
                WidgetProvider.class));
        for (int id : ids) {
            mAppWidgetIds.add(id);
        }
        ids = mAppWidgetManger.getAppWidgetIds(new ComponentName(getApplicationContext(),
                WidgetProvider4x2.class));
        for (int id : ids) {
            mAppWidgetIds.add(id);
        }
        return mAppWidgetIds;
    }

    /**
     * This is the main update method.
     * 
     * It will get called once for each widget, and then each time a small refresh
     * is needed it will update the layout accordingly.
     * 
     * @param normalView the widget is in expanded or contracted state
     * @param updateData whether we need to update the stored forecast data
     */
    private void updateWidget(boolean normalView, boolean updateData) {
        // New RemoteViews are built on each call, so nothing set while drawing an earlier widget
        // in the loop carries over to this one.
        if (mIsWidget4x2) {
            remoteMain = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.element_widget_4_2);
        } else {
            remoteMain = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.element_widget);
            remoteViewNormal = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.element_widget_normal);
            remoteViewExpanded = new RemoteViews(getApplicationContext().getPackageName(),
                    R.layout.element_widget_expanded);
        }
        // Must run before any drawing: it loads mSiteId, mSiteName, isInternational and
        // mCurrentOffset, which the data and view steps use.
        getCurrentSiteForWidget();
        if (!mIsWidget4x2) {
            // Clears the container so that only the normal or the expanded child added below is
            // shown.
            remoteMain.removeAllViews(R.id.widget_main_layout);
        }

        // Update the internal content only if we get new forecast data.
        if (updateData) {
            // Runs before the view builders so they read the freshly committed values. On a plain
            // view switch the values stored earlier are shown.
            updateWidgetData(mIsWidget4x2);
        }

        if (mIsWidget4x2) {
            updateWidget4x2();
        } else {
            // If normal view then expand.
            if (normalView) {
                QLog.i("Widget Update Service call. (expanding normal view)");
                updateWidget4x1ToNormal();
            } else {
                QLog.i("Widget Update Service call. (expanding expanded view)");
                updateWidget4x1ToExpanded();
            }
        }

        // The site name is set last on the outer view for both sizes. The whole tree is then sent
        // for this widget id, replacing its previous views.
        remoteMain.setTextViewText(R.id.widget_site_text, mSiteName);
        mAppWidgetManger.updateAppWidget(appWidgetId, remoteMain);
    }

    /**
     * 4x1 current-day layout: the right bar switches to the three-day layout, and
     * updateTopView(true) picks the 4x1 text sizes.
     */
    private void updateWidget4x1ToNormal() {
        remoteMain.addView(R.id.widget_main_layout, remoteViewNormal);
        addAppLaunchClickIntent();
        addButtonRightClickIntent();
        addButtonRefreshClickIntent(true);
        updateTopView(true);
        updateUpdatedText();
    }

    /**
     * 4x1 three-day layout: the left bar switches back to the current-day layout, and only the
     * three following days are shown, without the top header.
     */
    private void updateWidget4x1ToExpanded() {
        remoteMain.addView(R.id.widget_main_layout, remoteViewExpanded);
        addAppLaunchClickIntent();
        addButtonLeftClickIntent();
        addButtonRefreshClickIntent(false);
        // Worked example: on Wednesday DAY_OF_WEEK is 4, so the labels are indexes 4, 5 and 6
        // (Thursday, Friday, Saturday), matching cursor rows one to three. On Saturday (7) the
        // first label wraps to index 0, Sunday.
        int curDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        remoteMain.setTextViewText(R.id.expanded_widget_day1, DAYS_OF_WEEK[(curDay)%7]);
        remoteMain.setTextViewText(R.id.expanded_widget_day2, DAYS_OF_WEEK[(curDay+1)%7]);
        remoteMain.setTextViewText(R.id.expanded_widget_day3, DAYS_OF_WEEK[(curDay+2)%7]);
        updateBottomView();
        updateUpdatedText();
    }

    /**
     * 4x2 layout shows the header and the three-day strip together and has no switch bars. The
     * normalView true given to its refresh intent does not change how a 4x2 widget is drawn.
     */
    private void updateWidget4x2() {
        addButtonRefreshClickIntent(true);
        addAppLaunchClickIntent();
        int curDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        remoteMain.setTextViewText(R.id.expanded_widget_day1, DAYS_OF_WEEK[(curDay)%7]);
        remoteMain.setTextViewText(R.id.expanded_widget_day2, DAYS_OF_WEEK[(curDay+1)%7]);
        remoteMain.setTextViewText(R.id.expanded_widget_day3, DAYS_OF_WEEK[(curDay+2)%7]);
        updateTopView(false);
        updateBottomView();
        updateUpdatedText();
    }

    /**
     * Right-bar click restarts this service for the same widget with normalView false and no
     * action, so the 4x1 widget is redrawn in its three-day layout.
     */
    private void addButtonRightClickIntent() {
        Intent switchViewServiceIntent = new Intent(getApplicationContext(), WidgetUpdateService.class);
        switchViewServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        switchViewServiceIntent.putExtra(EXTRA_WIDGET_NORMAL_VIEW, false);
        // Request code is 0 for every widget, and PendingIntent matching ignores extras, so the
        // data URI ending in the widget id keeps each widget's intent separate.
        // FLAG_UPDATE_CURRENT then replaces the extras of a matching intent.
        Uri data = Uri.withAppendedPath(
                Uri.parse("metofficewidget://widget/id/"), String.valueOf(appWidgetId));
        switchViewServiceIntent.setData(data);
        remoteViewNormal.setOnClickPendingIntent(R.id.widget_right_bar, PendingIntent.getService(
                getApplicationContext(), 0, switchViewServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The activity gets the site id in the widgetforecastpage extra. Using the widget id as
     * request code keeps one PendingIntent per widget, since these intents otherwise differ only
     * in extras.
     */
    private void addAppLaunchClickIntent() {
        Intent clickIntent = new Intent(getApplicationContext(), DashboardCurrentActivity.class);
        QLog.i("Adding pending intent for : id: " + mSiteId + " site:"
                + mSiteName);
        clickIntent.putExtra("widgetforecastpage", mSiteId);
        remoteMain.setOnClickPendingIntent(R.id.widget_feed_main_layout, PendingIntent.getActivity(
                getApplicationContext(), appWidgetId, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Left-bar click sets the switchToNormal action, which both asks for the current-day layout
     * and chooses the analytics event in onHandleIntent.
     */
    private void addButtonLeftClickIntent() {
        Intent switchViewServiceIntent = new Intent(getApplicationContext(),
                WidgetUpdateService.class);
        switchViewServiceIntent.setAction("switchToNormal");
        switchViewServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        switchViewServiceIntent.putExtra(EXTRA_WIDGET_NORMAL_VIEW, true);
        Uri data = Uri.withAppendedPath(Uri.parse("metofficewidget://widget/id/"),
                String.valueOf(appWidgetId));
        switchViewServiceIntent.setData(data);
        remoteViewExpanded.setOnClickPendingIntent(R.id.widget_left_bar,
                PendingIntent.getService(
                getApplicationContext(), 0, switchViewServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * While a refresh request is being handled, the button is swapped for the progress holder and
     * no click intent is attached in that drawing. Otherwise the button restarts this service with
     * request update true and updateData false.
     */
    private void addButtonRefreshClickIntent(boolean normalView) {
        if (mRequestUpdateData) {
            remoteMain.setViewVisibility(R.id.widget_refresh_image, View.GONE);
            remoteMain.setViewVisibility(R.id.widget_refresh_progress_holder, View.VISIBLE);
        } else {
            remoteMain.setViewVisibility(R.id.widget_refresh_image, View.VISIBLE);
            remoteMain.setViewVisibility(R.id.widget_refresh_progress_holder, View.GONE);

            Intent refreshButtonIntent = new Intent(getApplicationContext(), WidgetUpdateService.class);
            // The refreshNormal action also keeps this intent apart from the right-bar intent,
            // which has the same component and data URI.
            refreshButtonIntent.setAction("refreshNormal");
            refreshButtonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            refreshButtonIntent.putExtra(EXTRA_WIDGET_NORMAL_VIEW, normalView);
            refreshButtonIntent.putExtra(EXTRA_WIDGET_UPDATE, false);
            refreshButtonIntent.putExtra(EXTRA_WIDGET_REQUEST_UPDATE, true);
            Uri data = Uri.withAppendedPath(Uri.parse("metofficewidget://widget/id/"),
                    String.valueOf(appWidgetId));
            refreshButtonIntent.setData(data);
            remoteMain.setOnClickPendingIntent(R.id.widget_refresh_image,
                    PendingIntent.getService(
                    getApplicationContext(), 0, refreshButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Reads the widget's site name and id from its own preference keys. With no stored id (-1),
     * the region and offset lookups are skipped and isInternational and mCurrentOffset keep their
     * current values.
     */
    private void getCurrentSiteForWidget() {
        mSiteName = mPrefs.getString(PreferencesConfig.getWidgetKey(getApplicationContext(),
                R.string.pref_widget_site_key, appWidgetId), "");
        mSiteId = mPrefs.getLong(PreferencesConfig.getWidgetKey(getApplicationContext(),
                R.string.pref_widget_site_id_key, appWidgetId), -1);

        if (mSiteId >= 0) {
            String siteRegion = SitesProviderHelper.getSiteRegion(getApplicationContext(),
                    mSiteId).getCode();
            // Region code xx marks a site whose sunrise and sunset are shifted by the site offset
            // in modifyTime.
            isInternational = siteRegion.equalsIgnoreCase("xx");
            mCurrentOffset = SitesProviderHelper.getSiteOffset(getApplicationContext(), mSiteId);
        }
        QLog.i("Widget site name and id" + mSiteName + " " + mSiteId + " int? "
                + isInternational);
    }

    /**
     * This method updates the content of the widget by taking the site id and
     * reading its forecast for today and the next days. The values are stored
     * in the widget preferences, and for the 4x2 widget the sunrise and sunset
     * times are set directly.
     * 
     * @param mIsWidget4x2
     *            current widget is 4x2 or 4x1
     * @return whether its completed successfully
     */
    private boolean updateWidgetData(boolean mIsWidget4x2) {
        QLog.i("Update forecast for widget: " + appWidgetId + " with site id: " + mSiteId);
        // Returns the site's rows from today onward, oldest first, at most four: row 0 is today
        // and rows 1 to 3 fill the day1 to day3 keys.
        Uri query = ContentUris.withAppendedId(
                DayForecastSummaryProvider.SITE_ID_FIELD_CONTENT_URI, mSiteId);
        Cursor cur = getApplicationContext().getContentResolver().query(query,
                THREE_DAY_FORECAST_PROJECTION,
                "DATE(day_date) >= DATE('now')", null,
                "day_date ASC LIMIT 4");
        String tempUnit = PreferencesConfig.getTemperatureUnit();
        // The comparison ignores case, so C and c both keep Celsius; any other unit converts each
        // temperature to Fahrenheit before rounding.
        boolean celeius = (tempUnit.equalsIgnoreCase("c")) ? true : false;

        // With no row for today, nothing is written for today or day1, and the later moveToNext
        // calls also fail, so the day2 and day3 keys are removed.
        if (cur.moveToFirst()) {
            Float forecastTemp = cur.getFloat(COL_TEMP);
            Float feelsLikeTemp = cur.getFloat(COL_FEELS_LIKE);
            String sunriseTime = cur.getString(
                    cur.getColumnIndex("sunrise_time"));
            String sunsetTime = cur.getString(
                    cur.getColumnIndex("sunset_time"));
            if (!celeius && forecastTemp != null) {
                forecastTemp = Utils.getFahrenheitFromCelsius(forecastTemp);
                feelsLikeTemp = Utils.getFahrenheitFromCelsius(feelsLikeTemp);
            }
            // Only the 4x2 layout shows sunrise and sunset; for 4x1 the values below are just
            // stored.
            if (mIsWidget4x2) {
                if (isInternational) {
                    // When the sunrise time is missing or the sunrise and sunset strings are
                    // identical, both are shown as "N/A" instead of formatted times.
                    if (TextUtils.isEmpty(sunriseTime) || sunriseTime.equals(sunsetTime)) {
                        remoteMain.setTextViewText(R.id.widget_sunset, "N/A");
                        remoteMain.setTextViewText(R.id.widget_sunrise, "N/A");
                    } else {
                        // International times go through modifyTime, which applies the site
                        // offset.
                        remoteMain.setTextViewText(R.id.widget_sunset, modifyTime(sunsetTime));
                        remoteMain.setTextViewText(R.id.widget_sunrise, modifyTime(sunriseTime));
                    }
                } else {
                    // Other sites are formatted by CurrentForecastFragment with no offset shift.
                    remoteMain.setTextViewText(R.id.widget_sunset, CurrentForecastFragment
                            .formatDateTimeToHoursMins(sunsetTime));
                    remoteMain.setTextViewText(R.id.widget_sunrise, CurrentForecastFragment
                            .formatDateTimeToHoursMins(sunriseTime));
                }
            }
            // Math.round turns 21.6 into 22, so preferences hold whole-number strings such as "22"
            // or "-3", which updateTopView sizes by length.
            mEditor
                    .putString(
                            PreferencesConfig.getWidgetKey(getApplicationContext(),
                                    R.string.pref_widget_temperature_value, appWidgetId),
                            "" + Math.round(forecastTemp));
            mEditor
                    .putString(
                            PreferencesConfig.getWidgetKey(getApplicationContext(),
                                    R.string.pref_widget_feels_like_value, appWidgetId),
                            "" + Math.round(feelsLikeTemp));
            // Today's weather type goes to the key that updateTopView reads with a default of -1.
            mEditor.putInt(
                    PreferencesConfig.getWidgetKey(getApplicationContext(),
                            R.string.pref_widget_weather_type, appWidgetId), cur
                            .getInt(COL_WEATHER_TYPE));

            // Label comes from comparing now with today's sunrise and sunset. E.g. with sunrise
            // 06:00 and sunset 18:00 UTC, 20:00 UTC is after sunset, so the minimum label is
            // stored; at 12:00 the maximum label is stored.
            String tempMinMaxText = "";
            Calendar sunsetCal = null;
            Date date;
            try {
                if (!TextUtils.isEmpty(sunsetTime)) {
                    date = DateSupport.stringToDate(sunsetTime, "yyyy-MM-dd'T'HH:mm:ss");
                    if (date != null) {
                        sunsetCal = Calendar.getInstance(DateSupport.UTC);
                        sunsetCal.setTime(date);
                    }
                }
                Calendar sunriseCal = null;
                if (!TextUtils.isEmpty(sunriseTime)) {
                    date = DateSupport.stringToDate(sunriseTime, "yyyy-MM-dd'T'HH:mm:ss");
                    if (date != null) {
                        sunriseCal = Calendar.getInstance(DateSupport.UTC);
                        sunriseCal.setTime(date);
                    }
                }

                Calendar now = Calendar.getInstance();
                // Calendar.before and after return false for a null argument, so a missing or
                // unparsable time makes that side of the test false. With both missing, the
                // maximum label is used.
                if (now.before(sunriseCal) || now.after(sunsetCal)) {
                    tempMinMaxText = getResources().getString(
                            R.string.current_forecast_minimum_temp_label);
                } else {
                    tempMinMaxText = getResources().getString(
                            R.string.current_forecast_maximum_temp_label);
                }
            } catch (Exception e) {
            }

            // Written even when the try block throws before a label is chosen, in which case an
            // empty label is stored.
            mEditor.putString(PreferencesConfig.getWidgetKey(
                    getApplicationContext(), R.string.pref_widget_min_max_value, appWidgetId),
                    tempMinMaxText);

            // The next row is the first of the following days; also record
            // when the forecast data was last updated.
            if (cur.moveToNext()) {
                Float forecastTempDay1 = cur.getFloat(COL_TEMP);
                if (!celeius && forecastTempDay1 != null) {
                    forecastTempDay1 = Utils.getFahrenheitFromCelsius(forecastTempDay1);
                }
                mEditor.putString(PreferencesConfig.getWidgetKey(getApplicationContext(),
                        R.string.pref_widget_day1_temp, appWidgetId), ""
                        + Math.round(forecastTempDay1));
                // Day weather types are parsed from the column's string value, while today's is
                // read with getInt.
                mEditor.putInt(
                        PreferencesConfig.getWidgetKey(getApplicationContext(),
                                R.string.pref_widget_day1_type, appWidgetId),
                        Integer.parseInt(cur.getString(COL_WEATHER_TYPE)));

                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // The updated time comes from the site's latest data date in the forecast
                // provider, parsed as ISO 8601. If parsing fails, the time this intent was handled
                // is stored instead. It is written only when a day1 row exists.
                String date2 = ForecastProviderHelper.getLatestDataDateForSite(
                        getApplicationContext(), mSiteId);
                Date fTime = null;
                try {
                    fTime = DateSupport.ISO8601_FULL_DATE_FORMAT.parse(date2);
                    Calendar widgetCal = Calendar.getInstance(DateSupport.UTC);
                    widgetCal.setTime(fTime);
                    mEditor.putLong(PreferencesConfig.getWidgetKey(getApplicationContext(),
                            R.string.pref_widget_updated_value, appWidgetId), widgetCal.getTime()
                            .getTime());
                } catch (ParseException ex) {
                    QLog.e(fTime, ex);
                    mEditor.putLong(PreferencesConfig.getWidgetKey(getApplicationContext(),
                            R.string.pref_widget_updated_value, appWidgetId), mCurTime);
                }
            }
        }

        // Missing day2 and day3 rows remove their keys, so updateBottomView shows no-data text for
        // them. E.g. with two rows, today and day1 are stored and day2 and day3 removed. Day1 keys
        // are never removed here.
        if (cur.moveToNext()) {
            Float forecastTempDay2 = cur.getFloat(COL_TEMP);
            if (!celeius && forecastTempDay2 != null) {
                forecastTempDay2 = Utils.getFahrenheitFromCelsius(forecastTempDay2);
            }
            mEditor.putString(PreferencesConfig.getWidgetKey(getApplicationContext(),
                    R.string.pref_widget_day2_temp, appWidgetId), ""
                    + Math.round(forecastTempDay2));
            mEditor.putInt(
                    PreferencesConfig.getWidgetKey(getApplicationContext(),
                            R.string.pref_widget_day2_type, appWidgetId),
                    Integer.parseInt(cur.getString(COL_WEATHER_TYPE)));
        } else {
            mEditor.remove(PreferencesConfig.getWidgetKey(getApplicationContext(),
                    R.string.pref_widget_day2_temp, appWidgetId));
            mEditor.remove(PreferencesConfig.getWidgetKey(getApplicationContext(),
                    R.string.pref_widget_day2_type, appWidgetId));
        }

        if (cur.moveToNext()) {
            Float forecastTempDay3 = cur.getFloat(COL_TEMP);
            if (!celeius && forecastTempDay3 != null) {
                forecastTempDay3 = Utils.getFahrenheitFromCelsius(forecastTempDay3);
            }
            mEditor.putString(PreferencesConfig.getWidgetKey(getApplicationContext(),
                    R.string.pref_widget_day3_temp, appWidgetId), ""
                    + Math.round(forecastTempDay3));
            mEditor.putInt(
                    PreferencesConfig.getWidgetKey(getApplicationContext(),
                            R.string.pref_widget_day3_type, appWidgetId),
                    Integer.parseInt(cur.getString(COL_WEATHER_TYPE)));
        } else {
            mEditor.remove(PreferencesConfig.getWidgetKey(getApplicationContext(),
                    R.string.pref_widget_day3_temp, appWidgetId));
            mEditor.remove(PreferencesConfig.getWidgetKey(getApplicationContext(),
                    R.string.pref_widget_day3_type, appWidgetId));
        }
        cur.close();

        // Now commit any changes we may have.
        mEditor.commit();
        // updateWidget does not use this result.
        return true;
    }

    /**
     * Update the top header of the widget
     * 
     * @param Is4x1Widget
     *            current widget is 4x1 (true) or 4x2 (false)
     */
    private void updateTopView(boolean Is4x1Widget) {
        // Reads back what updateWidgetData stored; an empty temperature means none has been stored
        // for this widget yet.
        String temperature = mPrefs.getString(PreferencesConfig.getWidgetKey(
                getApplicationContext(), R.string.pref_widget_temperature_value, appWidgetId), "");
        String feels_like = mPrefs.getString(PreferencesConfig.getWidgetKey(
                getApplicationContext(), R.string.pref_widget_feels_like_value, appWidgetId), "");
        String minMaxText = mPrefs.getString(PreferencesConfig.getWidgetKey(
                getApplicationContext(), R.string.pref_widget_min_max_value, appWidgetId), "");
        boolean celsius = PreferencesConfig.getTemperatureUnit().equalsIgnoreCase("c");

        remoteMain.setTextViewText(R.id.widget_temperature_view_max_text, minMaxText);
        // Text size depends on the stored string's length: "-12" (three characters) gets 38 on 4x1
        // and 45 on 4x2, while "7" or "21" gets 48 or 61. Longer strings keep the layout's size.
        if (temperature.length() == 3) {
            if (Is4x1Widget) {
                remoteMain.setFloat(R.id.widget_temperature_view, "setTextSize", 38);
            } else {
                remoteMain.setFloat(R.id.widget_temperature_view, "setTextSize", 45);
            }
        } else if (temperature.length() <= 2) {
            if (Is4x1Widget) {
                remoteMain.setFloat(R.id.widget_temperature_view, "setTextSize", 48);
            } else {
                remoteMain.setFloat(R.id.widget_temperature_view, "setTextSize", 61);
            }
        }
        // With no data, the feels-like text is cleared and the no-data string is shown in its own
        // colour. Otherwise the temperature gets the degree symbol and both texts are coloured
        // from its value.
        if (StringSupport.isEmpty(temperature)) {
            remoteMain.setTextViewText(R.id.widget_feels_like, "");
            remoteMain.setTextViewText(R.id.widget_temperature_view, "");
            remoteMain.setTextViewText(R.id.widget_temperature_view,
                    getString(R.string.widget_no_data));
            remoteMain.setTextColor(R.id.widget_temperature_view, getResources().getColor(
                    R.color.widget_temp_no_data_text_color));
            remoteMain.setTextColor(R.id.widget_temperature_view_max_text, getResources()
                    .getColor(R.color.widget_temp_no_data_text_color));
        } else {
            remoteMain.setTextViewText(
                    R.id.widget_temperature_view,
                    temperature + getString(R.string.widget_degrees_symbol));
            remoteMain.setTextColor(R.id.widget_temperature_view,
                    Utils.getMidColorForTemp(temperature, celsius));
            remoteMain.setTextColor(R.id.widget_temperature_view_max_text,
                    Utils.getMidColorForTemp(temperature, celsius));
            // The feels-like value is wrapped in bold tags and put into the resource string, which
            // Html.fromHtml turns into styled text.
            remoteMain.setTextViewText(R.id.widget_feels_like,
                    Html.fromHtml(getString(R.string.widget_feelslike_string, "<b>" + feels_like
                            + "</b>")));
        }

        // Default -1 means no type is stored; the type text is still looked up for it, and the
        // image is set only in the branch below.
        int weatherTypeCode = mPrefs.getInt(PreferencesConfig.getWidgetKey(
                getApplicationContext(), R.string.pref_widget_weather_type, appWidgetId), -1);
        remoteMain.setTextViewText(R.id.widget_weather_type,
                WeatherDataHelper.getWeatherTypeString(getApplicationContext(), weatherTypeCode));
        if (weatherTypeCode != -1) {
            remoteMain.setImageViewResource(R.id.widget_weather_image,
                    WeatherDataHelper.getWeatherTypeImageResource(weatherTypeCode));
        } else {
            remoteMain.setImageViewResource(R.id.widget_weather_image,
                    getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Update the bottom part of the widget, with the days the temp and image
     */
    private void updateBottomView() {
        // Each of the three days follows one pattern. A missing temperature (null, e.g. removed by
        // updateWidgetData) shows no-data text, and a three-character value such as "-10" shrinks
        // the text to 22. The type image is looked up with -1 when no type is stored.
        String tempRaw = mPrefs.getString(PreferencesConfig.getWidgetKey(
                getApplicationContext(), R.string.pref_widget_day1_temp, appWidgetId), null);
        boolean celsius = PreferencesConfig.getTemperatureUnit().equalsIgnoreCase("c");

        if (tempRaw == null) {
            remoteMain.setTextViewText(R.id.expanded_widget_day1_temp,
                    getString(R.string.widget_no_data));
            remoteMain.setTextColor(R.id.expanded_widget_day1_temp, getResources().getColor(
                    R.color.widget_temp_no_data_text_color));
        } else {
            if (tempRaw.length() == 3) {
                remoteMain.setFloat(R.id.expanded_widget_day1_temp, "setTextSize", 22);
            }
            String temp = getString(R.string.widget_temperature, tempRaw);
            remoteMain.setTextViewText(R.id.expanded_widget_day1_temp, temp);
            remoteMain.setTextColor(R.id.expanded_widget_day1_temp,
                    Utils.getMidColorForTemp(tempRaw, celsius));
        }
        int weatherTypeCode = mPrefs.getInt(PreferencesConfig.getWidgetKey(
                getApplicationContext(), R.string.pref_widget_day1_type, appWidgetId), -1);
        remoteMain.setImageViewResource(R.id.expanded_widget_day1_image,
                WeatherDataHelper.getWeatherTypeImageResource(weatherTypeCode));

        tempRaw = mPrefs.getString(PreferencesConfig.getWidgetKey(
                getApplicationContext(), R.string.pref_widget_day2_temp, appWidgetId), null);
        if (tempRaw == null) {
            remoteMain.setTextViewText(R.id.expanded_widget_day2_temp,
                    getString(R.string.widget_no_data));
            remoteMain.setTextColor(R.id.expanded_widget_day2_temp, getResources().getColor(
                    R.color.widget_temp_no_data_text_color));
        } else {
            if (tempRaw.length() == 3) {
                remoteMain.setFloat(R.id.expanded_widget_day2_temp, "setTextSize", 22);
            }
            String temp = getString(R.string.widget_temperature, tempRaw);
            remoteMain.setTextViewText(R.id.expanded_widget_day2_temp, temp);
            remoteMain.setTextColor(R.id.expanded_widget_day2_temp,
                    Utils.getMidColorForTemp(tempRaw, celsius));
        }
        weatherTypeCode = mPrefs.getInt(PreferencesConfig.getWidgetKey(getApplicationContext(),
                R.string.pref_widget_day2_type, appWidgetId), -1);
        remoteMain.setImageViewResource(R.id.expanded_widget_day2_image,
                WeatherDataHelper.getWeatherTypeImageResource(weatherTypeCode));

        tempRaw = mPrefs.getString(PreferencesConfig.getWidgetKey(
                getApplicationContext(), R.string.pref_widget_day3_temp, appWidgetId), null);
        if (tempRaw == null) {
            remoteMain.setTextViewText(R.id.expanded_widget_day3_temp,
                    getString(R.string.widget_no_data));
            remoteMain.setTextColor(R.id.expanded_widget_day3_temp, getResources().getColor(
                    R.color.widget_temp_no_data_text_color));
        } else {
            if (tempRaw.length() == 3) {
                remoteMain.setFloat(R.id.expanded_widget_day3_temp, "setTextSize", 22);
            }
            String temp = getString(R.string.widget_temperature, tempRaw);
            remoteMain.setTextViewText(R.id.expanded_widget_day3_temp, temp);
            remoteMain.setTextColor(R.id.expanded_widget_day3_temp,
                    Utils.getMidColorForTemp(tempRaw, celsius));
        }
        weatherTypeCode = mPrefs.getInt(PreferencesConfig.getWidgetKey(getApplicationContext(),
                R.string.pref_widget_day3_type, appWidgetId), -1);
        remoteMain.setImageViewResource(R.id.expanded_widget_day3_image,
                WeatherDataHelper.getWeatherTypeImageResource(weatherTypeCode));
    }

    /**
     * Update the update time and date
     */
    private void updateUpdatedText() {
        // With no stored time, the default 0 is the epoch, which is shown in the full date format.
        long updateTime = mPrefs.getLong(PreferencesConfig.getWidgetKey(getApplicationContext(),
                R.string.pref_widget_updated_value, appWidgetId), 0);
        Date updateDate = new Date(updateTime);
        Calendar now = Calendar.getInstance(DateSupport.UTC);
        Calendar forecastCal = Calendar.getInstance(DateSupport.UTC);
        forecastCal.setTime(updateDate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm");
        // Day, month and year are compared in UTC. A match switches to the Today form, e.g. "Today
        // 09:15"; any other day uses the dd-MM-yy HH:mm form.
        if ((forecastCal.get(Calendar.DATE) == now.get(Calendar.DATE))
                && (forecastCal.get(Calendar.MONTH) == now.get(Calendar.MONTH))
                && (forecastCal.get(Calendar.YEAR) == now.get(Calendar.YEAR))) {
            sdf = new SimpleDateFormat("'Today' HH:mm");
        }
        String forecastTime = sdf.format(forecastCal.getTime());
        remoteMain.setTextViewText(R.id.widget_updated, forecastTime);
    }

    /**
     * Formats a sunrise or sunset time as hours and minutes, shifted by the
     * site offset for international sites.
     */
    private String modifyTime(String time) {
        // Stays empty, and is returned so, when the time cannot be parsed.
        String modifiedTime = "";
        Date date = DateSupport.stringToDate(time, "yyyy-MM-dd'T'HH:mm:ss");

        if (date != null) {
            Calendar timeCal = Calendar.getInstance(DateSupport.UTC);

            if (isInternational) {
                // For international sites the site offset is added in milliseconds. When Utils
                // reports daylight saving with a GMT offset of zero, one more hour (3600000 ms) is
                // taken off.
                date.setTime(date.getTime() + mCurrentOffset);
                if (Utils.inDST() && Utils.getGMTOffset() == 0)
                    date.setTime(date.getTime() - 3600000);
            }
            timeCal.setTime(date);
            Utils.removeGMTOffset(timeCal);

            modifiedTime = DateSupport.dateToStringUsingFormat(timeCal.getTime(),
                    DateSupport.HOURS_MIN_TIME_FORMAT);
        }
        return modifiedTime;
    }
}
