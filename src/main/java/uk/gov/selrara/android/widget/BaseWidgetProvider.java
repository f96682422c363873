/*
 * Drives periodic refresh of the home-screen widgets. onUpdate keeps a counter for each widget in
 * the "selrara_prefs" preferences. Only when the counter reaches that widget's stored interval
 * does it start WidgetUpdateService and push a fresh layout; otherwise it just advances the
 * counter. scheduleWidget sets or cancels one repeating elapsed-realtime alarm that fires the
 * weather update service at the shared lowest interval. onDeleted and onDisabled check whether any
 * widget of either size remains, and cancel the alarm or reset the lowest interval only when none
 * do.
 */
package uk.gov.selrara.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Date;

import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.services.WeatherServiceHelper;
import uk.gov.selrara.android.services.WidgetUpdateService;
import uk.gov.selrara.android.utils.QLog;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Used both as the counter's start value and as the default interval, so a widget with no
     * saved settings refreshes on every onUpdate call.
     */
    public static final int DEFAULT_WIDGET_REFRESH_INTERVAL = 1;
    /**
     * One request code is shared by the set and cancel paths, so both build matching
     * PendingIntents and the cancel removes the alarm that was set.
     */
    public static final int DEFAULT_WIDGET_ALARM_REQUEST_CODE = 22;

    /**
     * Id of the widget currently being handled. It is reassigned on each loop pass in onUpdate and
     * read by startService, so startService only sends the right id when called inside that loop.
     */
    private int mAppWidgetId;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            mAppWidgetId = appWidgetIds[i];
            QLog.d("Either widget updated, ID: " + mAppWidgetId);
            AppWidgetProviderInfo appInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
            if (appInfo != null) {
                QLog.w("Widget Info, Name: " + appInfo.label);
            } else {
                QLog.w("Widget Not created yet.");
            }
            // The subclass decides the layout: WidgetProvider4x2 gets the two-row layout and any
            // other subclass the single-row one.
            RemoteViews views = new RemoteViews(context.getPackageName(), this instanceof WidgetProvider4x2 ? R.layout.element_widget_4_2 : R.layout.element_widget);
            SharedPreferences mPrefs = context.getSharedPreferences("selrara_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            int updateCount = mPrefs.getInt(PreferencesConfig.getWidgetKey(context, R.string.pref_widget_update_counter, mAppWidgetId),
                    DEFAULT_WIDGET_REFRESH_INTERVAL);
            int updateInterval = mPrefs.getInt(PreferencesConfig.getWidgetKey(context, R.string.pref_widget_interval_key, mAppWidgetId),
                    DEFAULT_WIDGET_REFRESH_INTERVAL);
            Log.i("widgetdataupdate","WIDGET UPDATE INTERVAL = "+updateInterval);
            Log.i("widgetdataupdate","LOWEST WIDGET UPDATE INTERVAL = "+PreferencesConfig.getLowestWidgetUpdateInterval(context));
            // Counter and interval both default to 1. With interval 3, the first call moves the
            // counter from 1 to 2 and the second from 2 to 3. On the third call it equals 3, is
            // reset to 1 and the refresh runs, so data is fetched once every three onUpdate calls.
            if (updateCount == updateInterval) {
                mEditor.putInt(PreferencesConfig.getWidgetKey(context, R.string.pref_widget_update_counter, mAppWidgetId), DEFAULT_WIDGET_REFRESH_INTERVAL);
                startService(context);
                appWidgetManager.updateAppWidget(mAppWidgetId, views);
            } else {
                mEditor.putInt(PreferencesConfig.getWidgetKey(context, R.string.pref_widget_update_counter, mAppWidgetId), updateCount + 1);
            }
            // commit writes synchronously, so this widget's counter is stored before the next id
            // is processed.
            mEditor.commit();
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance of this provider is removed. It resets the shared lowest
        // interval to the default once no widget of either size remains.
        if (!areThereAnySelraRaWidgetsLeft(context)) {
            PreferencesConfig.setLowestWidgetUpdateInterval(context,DEFAULT_WIDGET_REFRESH_INTERVAL);
        }
        super.onDisabled(context);
    }

    /**
     * A null or empty id array for a provider counts as no widgets. Both the 4x1 and 4x2 providers
     * are checked because they share one alarm.
     */
    private boolean areThereAnySelraRaWidgetsLeft(Context context){
        AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
        int[] widgetIds4x1 = appWidgetManger.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        int[] widgetIds4x2 = appWidgetManger.getAppWidgetIds(new ComponentName(context, WidgetProvider4x2.class));
        return (widgetIds4x1 != null && widgetIds4x1.length > 0) || (widgetIds4x2 != null && widgetIds4x2.length > 0);
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The alarm serves every widget, so it is cancelled only once no widget of either size is
        // left.
        if (!areThereAnySelraRaWidgetsLeft(context)) {
            scheduleWidget(context, true);
        }
        super.onDeleted(context, appWidgetIds);
    }

    private void startService(Context context) {
        Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        serviceIntent.putExtra("normalView", true);
        serviceIntent.putExtra("updateData", true);
        context.startService(serviceIntent);
    }

    /**
     * With cancel false, this replaces any earlier alarm that uses the same PendingIntent and
     * first fires one interval from now. With cancel true, it removes that alarm. The interval is
     * treated as milliseconds, as the minutes log divides it by 1000 and then by 60.
     */
    public static void scheduleWidget(final Context context, final boolean cancel) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final long lowestWidgetUpdateInterval = PreferencesConfig.getLowestWidgetUpdateIntervalTime(context);
        QLog.i("Alarm update interval is "+lowestWidgetUpdateInterval/1000/60+" minutes");
        final long triggerTime = SystemClock.elapsedRealtime() + lowestWidgetUpdateInterval;
        final PendingIntent weatherUpdateIntent;
        if(cancel) {
            weatherUpdateIntent = createCancelWeatherAlarmIntent(context);
        }
        else{
            weatherUpdateIntent = createUpdateWeatherAlarmIntent(context);
        }
        QLog.i("setting widget update alarm with trgger time of: "+new Date(triggerTime));
        if (cancel) {
            am.cancel(weatherUpdateIntent);
        } else {
            // ELAPSED_REALTIME does not wake the device; a firing that falls while the device
            // sleeps is delivered when it next wakes.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME,triggerTime,lowestWidgetUpdateInterval,weatherUpdateIntent);
        }
    }

    /**
     * FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and refreshes its extras, so
     * repeated scheduling reuses one alarm target.
     */
    private static PendingIntent createUpdateWeatherAlarmIntent(Context context){
        return PendingIntent.getService(context, DEFAULT_WIDGET_ALARM_REQUEST_CODE,
                WeatherServiceHelper.getWebServiceUpdateIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before making a new one,
     * which scheduleWidget then hands to AlarmManager.cancel.
     */
    private static PendingIntent createCancelWeatherAlarmIntent(Context context){
        return PendingIntent.getService(context, DEFAULT_WIDGET_ALARM_REQUEST_CODE,
                WeatherServiceHelper.getWebServiceUpdateIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
