/*
 * Configuration screen shown when a widget is placed. onCreate marks the result cancelled and
 * sends the user to site selection if no sites are saved. Otherwise it reads the widget id from
 * the launching intent and fills a site spinner and an interval spinner. Pressing done stores the
 * chosen site id, site name and interval under keys for that widget and lowers the shared lowest
 * interval if needed. It then logs an analytics event, draws the initial layout, schedules the
 * shared alarm, starts WidgetUpdateService and returns RESULT_OK with the widget id. Subclasses
 * supply only the event name.
 */
package uk.gov.selrara.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.UserSitesActivity;
import uk.gov.selrara.android.model.Site;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.services.WidgetUpdateService;
import uk.gov.selrara.android.utils.QLog;

public abstract class WidgetConfigurationActivity extends Activity implements View.OnClickListener {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no extras.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private Spinner mSiteSpinner;

    private Spinner mIntervalSpinner;

    private Button mDoneBtn;

    private String mWidgetName;

    private AppWidgetProviderInfo mWidgetInfo;

    private AppWidgetManager mAppWidgetManager;

    /**
     * Ids of the user's saved sites. Spinner positions index into this array, so its order must
     * match the names built in initSelectSite.
     */
    private long[] mSavedSitesIds;

    /**
     * These are labels only: the value stored is the position plus one, so "6 hours" saves 1 and
     * "24 hours" saves 4.
     */
    String[] allowedRefreshIntervals = {"6 hours", "12 hours", "18 hours", "24 hours"};

    private int lowestWidgetUpdateInterval;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_configuration);
        // The widget host treats a cancelled result as an aborted placement, so any exit before
        // done is pressed discards the new widget.
        setResult(RESULT_CANCELED);

        mSavedSitesIds = SitesProviderHelper.getSelectedSites(this);
        //check that we actually have a site defined
        if (mSavedSitesIds.length == 0) {
            // With no saved sites, this opens the site list with the error-dialog flag, clears
            // activities above it and closes this screen without configuring.
            Intent userSitesIntent = new Intent(this, UserSitesActivity.class);
            userSitesIntent.putExtra(UserSitesActivity.EXTRA_WIDGET_ERROR_DIALOG, true);
            userSitesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(userSitesIntent);
            finish();
        } else {
            mSiteSpinner = (Spinner) findViewById(R.id.siteSpinner);
            mIntervalSpinner = (Spinner) findViewById(R.id.intervalSpinner);
            mDoneBtn = (Button) findViewById(R.id.widget_config_done);

            mAppWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            getWidgetFromIntent();
            mWidgetInfo = mAppWidgetManager.getAppWidgetInfo(mAppWidgetId);
            if (mWidgetInfo != null) {
                QLog.d("Widget being configured, Name: " + mWidgetInfo.label);
            } else {
                QLog.w("No Widget being created error?");
                finish();
            }
            initSelectSite();
            initUpdateSpinner();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.widget_config_done:
                SharedPreferences mPrefs = getSharedPreferences("selrara_prefs",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor mEditor = mPrefs.edit();
                // An empty site adapter skips the site keys and leaves any earlier values for this
                // widget id in place.
                if (!(mSiteSpinner.getAdapter().isEmpty()))
                {
                    mEditor.putLong(PreferencesConfig.getWidgetKey(getApplicationContext(),
                                    R.string.pref_widget_site_id_key, mAppWidgetId), mSavedSitesIds[mSiteSpinner.getSelectedItemPosition()]);
                    mEditor.putString(PreferencesConfig.getWidgetKey(getApplicationContext(),
                                    R.string.pref_widget_site_key, mAppWidgetId), mSiteSpinner.getSelectedItem().toString());
                }
                // Adding 1 to selected position as position starts from 0 and we expect 1,2,3 etc
                int widgetInterval = mIntervalSpinner.getSelectedItemPosition()+1;
                Log.i("widgetdataupdate","Widget update interval = "+widgetInterval);
                mEditor.putInt(PreferencesConfig.getWidgetKey(
                                getApplicationContext(), R.string.pref_widget_interval_key,
                                mAppWidgetId), widgetInterval);
                mEditor.commit();
                //Set the the lowest widget update interval, so that the widget update service happens with the right frequency
                lowestWidgetUpdateInterval = PreferencesConfig.getLowestWidgetUpdateInterval(getApplicationContext());
                // The shared interval is only ever lowered here. For example, with 3 stored,
                // choosing "6 hours" (1) stores 1, while choosing "24 hours" (4) leaves 3.
                // BaseWidgetProvider.onDisabled resets it.
                if((widgetInterval)<lowestWidgetUpdateInterval){
                    lowestWidgetUpdateInterval = widgetInterval;
                }
                Log.i("widgetdataupdate","Lowest widget update interval = "+lowestWidgetUpdateInterval);
                PreferencesConfig.setLowestWidgetUpdateInterval(getApplicationContext(),lowestWidgetUpdateInterval);
                Map<String, String> eventParams = new HashMap<String, String>(2);
                // Uses the same position lookup as the saved site id, so the event reports the
                // site that was stored.
                eventParams.put("siteId", String.valueOf(mSavedSitesIds[mSiteSpinner.getSelectedItemPosition()]));
                eventParams.put("interval", String.valueOf(mIntervalSpinner.getSelectedItem()));
                QLog.d("AN " + getWidgetAddedFlurryKey() + " " + eventParams);
                FlurryAgent.onEvent(getWidgetAddedFlurryKey(), eventParams);
                initRemoteView();

                /* schedules the alarm */
                WidgetProvider.scheduleWidget(getApplicationContext(), false);

                // Starts an immediate refresh for this widget rather than waiting for the alarm's
                // first firing one interval later.
                startWidgetService();
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // RESULT_OK with the widget id confirms the placement to the host; finish follows
                // so the result is delivered.
                setResult(RESULT_OK, resultValue);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the layout by matching the provider's label against the 4x1 and 4x2 label strings,
     * ignoring case, and pushes it before the service fills in data.
     */
    private void initRemoteView() {
        RemoteViews views = null;
        String label = mWidgetInfo.label;

        if (label.equalsIgnoreCase(getString(R.string.widget_label_4_1)))
        {
            views = new RemoteViews(getPackageName(), R.layout.element_widget);
        }
        else if (label.equalsIgnoreCase(getString(R.string.widget_label_4_2)))
        {
            views = new RemoteViews(getPackageName(), R.layout.element_widget_4_2);
        }

        mAppWidgetManager.updateAppWidget(mAppWidgetId, views);
    }

    private void startWidgetService() {
        Intent serviceIntent = new Intent(getApplicationContext(), WidgetUpdateService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Appending the widget id to the data URI makes intents for different widgets unequal
        // under Intent.filterEquals.
        final Uri data = Uri
                .withAppendedPath(Uri.parse("metofficewidget://widget/id/"), String
                        .valueOf(mAppWidgetId));
        serviceIntent.setData(data);
        serviceIntent.putExtra("normalView", true);
        serviceIntent.putExtra("updateData", true);
        getApplicationContext().startService(serviceIntent);
    }

    private void initSelectSite() {
        String[] siteNames = new String[mSavedSitesIds.length];
        int siteIndex = 0;
        for (long siteId: mSavedSitesIds) {
            // Makes one provider lookup per saved site and writes each name at the same index as
            // its id.
            Site tempSite = SitesProviderHelper.getSite(this, siteId);
            siteNames[siteIndex] = tempSite.getmSiteName();
            ++siteIndex;
        }
        ArrayAdapter<String> siteSelectionAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, siteNames);
        siteSelectionAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSiteSpinner.setAdapter(siteSelectionAdapter);
    }

    private void initUpdateSpinner() {
        ArrayAdapter<String> refreshSelectionAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, allowedRefreshIntervals);
        refreshSelectionAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mIntervalSpinner.setAdapter(refreshSelectionAdapter);
    }

    /**
     * Reads EXTRA_APPWIDGET_ID from the launch intent. It must run before getAppWidgetInfo in
     * onCreate, which needs the id.
     */
    private void getWidgetFromIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    /**
     * Event name sent with the analytics call when done is pressed.
     */
    protected abstract String getWidgetAddedFlurryKey();
}
