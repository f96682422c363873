package uk.gov.selrara.android;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.common.collect.MapMaker;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.acra.annotation.ReportsCrashes;

import uk.gov.selrara.android.billing.utils.IabHelper;
import uk.gov.selrara.android.billing.utils.IabResult;
import uk.gov.selrara.android.billing.utils.Inventory;
import uk.gov.selrara.android.billing.utils.Purchase;
import uk.gov.selrara.android.customviews.SelraRaNotificationBuilder;
import uk.gov.selrara.android.model.TileIconForecast;
import uk.gov.selrara.android.provider.SitesProvider;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.services.IntentReceiver;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.WeatherDataHelper;

/**
 * ACRA crash reports keep their settings in the same "selrara_prefs" file that getSharedPrefs
 * opens, and mode 0 is MODE_PRIVATE.
 */
@ReportsCrashes(formKey = "ACRA_FORM_KEY_PLACEHOLDER", sharedPreferencesName = "selrara_prefs", sharedPreferencesMode = 0)
public final class ApplicationSelraRa extends Application {

    /**
     * These prefixes are joined with a lower-cased compass point to form drawable names, such as
     * "map_wind_dir_nne".
     */
    public static final String MAP_WIND_DIR_RES = "map_wind_dir_";
    public static final String DASH_WIND_DIR_RES = "dash_forecast_icon_wind_";
    public static final String DASH_LIST_WIND_DIR_RES = "dash_list_row_forecast_wind_icon_";
    public static final String DASH_LIST_GUST_DIR_RES = "dash_list_row_forecast_gust_icon_";
    private static final String DRAWABLE = "drawable";

    /**
     * A cache of icon drawable resource IDs, they are generated runtime.
     */
    private final static HashMap<String, Integer> mWeatherIconResIds = new HashMap<String, Integer>(32);

    /**
     * This key is read and written in the default shared preferences, not in "selrara_prefs".
     */
    final String NO_CURRENT_LOCATION = "noCurrentLocation?";

    /**
     * Set in the constructor, so the static accessors return null until the Application object
     * exists.
     */
    private static ApplicationSelraRa mSelf;
    /**
     * Temp. storage for tile icon forecast fields
     * Key: Icon URI
     * Value: TileIconForecast
     */
    private static ConcurrentMap<String, TileIconForecast> mTileIconForecastsTempstorage;

    private SharedPreferences mSharedPrefs;
    private boolean mIsWeatherWarningHttpError = false;

    /** Observable version of the saved sites list */
    private final SavedSitesObservable mSavedSitesObservable;

    /** Loads the saved sites asynchronously */
    private LoadSitesTask mLoadSavedSitesTask;

    public static ApplicationSelraRa get() {
        return mSelf;
    }

    public static ApplicationSelraRa getInstance() {return mSelf;}

    /**
     * This resolves to "uk.gov.selrara.android.ACTION.advertStatusChanged" and is only sent
     * through LocalBroadcastManager.
     */
    private static final String ACTION_AD_REMOVAL = ApplicationSelraRa.class.getPackage().getName() + ".ACTION.advertStatusChanged";
    private static final IntentFilter FILTER      = new IntentFilter(ACTION_AD_REMOVAL);

    private String[] mAdvertUrls;

    public boolean showAdverts() {
        return !PreferencesConfig.hasPurchaedAdRemoval();
    }

    /**
     * onPostExecute runs on the main thread, so the observable is always updated and observers
     * notified from there.
     */
    private final class LoadSitesTask extends AsyncTask<Void, Void, Map<Integer, String>> {

        @Override
        protected Map<Integer, String> doInBackground(Void... params) {
            return SitesProviderHelper.getSavedSiteIdNames(getApplicationContext());
        }

        @Override
        protected void onPostExecute(Map<Integer, String> result) {
            super.onPostExecute(result);
            mSavedSitesObservable.addSavedSites(result);
        }
    }

    /**
     * Holds the saved sites with Integer ids widened to Long, in the order the provider returned
     * them.
     */
    public static class SavedSitesObservable extends Observable
    {
        private final Map<Long, String> mSavedSites = new LinkedHashMap<Long, String>();

        public Map<Long, String> getSites()
        {
            // This is a read-only view of the live map, not a copy, so it reflects later
            // replacements.
            return Collections.unmodifiableMap(mSavedSites);
        }

        /**
         * Replaces the stored sites with all sites in the passed in map
         *
         * @param newSites The map of sites to add
         */
        public synchronized void addSavedSites(Map<Integer, String> newSites)
        {
            // The stored sites are replaced, not merged, and newSites must not be null. setChanged
            // is required, or notifyObservers does nothing.
            mSavedSites.clear();
            for (Map.Entry<Integer, String> site : newSites.entrySet())
            {
                mSavedSites.put(site.getKey().longValue(), site.getValue());
            }

            setChanged();
            notifyObservers();
        }
    }

    /**
     * Wraps the caller's listener. On failure the helper is cancelled; on success the inventory is
     * queried. The caller's listener, which may be null, is called afterwards in both cases.
     */
    public IabHelper.OnIabSetupFinishedListener getBillingHelperSetupListener(final IabHelper.OnIabSetupFinishedListener listener) {
        return new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabHelper helper, IabResult result) {
                if (!result.isSuccess()) {
                    helper.cancel();
                    QLog.e("Problem setting up in-app billing: " + result);
                }
                else {
                    QLog.d("Setup successful. Querying inventory.");
                    helper.queryInventoryAsync(mGotInventoryListener);
                }

                if (listener != null) {
                    listener.onIabSetupFinished(helper, result);
                }
            }
        };
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            QLog.d("Query inventory finished.");
            handleAdPurchaseResult(result, inv.getPurchase("uk.gov.selrara.android.advertisingoptout"));
        }
    };

    void handleAdPurchaseResult(IabResult result, Purchase adPurchase) {
        QLog.d("AD PURCHASE: " + result + " PURCHASE: " + adPurchase);
        if (result.isSuccess()) {
            // Ad removal counts only when the SKU, developer payload and purchased state all
            // match.
            boolean adPurchased = adPurchase != null &&
                                    "uk.gov.selrara.android.advertisingoptout".equals(adPurchase.getSku()) &&
                                    "SKU_REMOVE_ADVERTS_PAYLOAD".equals(adPurchase.getDeveloperPayload()) &&
                                    adPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;

            PreferencesConfig.setPurchasedAdRemoval(adPurchased);

            // Sent after every successful query, whether or not the stored flag changed. A failed
            // query leaves the flag alone and sends nothing.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_AD_REMOVAL));
        }
        else {
            QLog.e("Failed to query inventory: " + result);
        }
    }

    /**
     * Receivers must be unregistered through the same LocalBroadcastManager.
     */
    public void registerInAdvertPurchaseBroadcastReceiver(BroadcastReceiver inAdvertPurchaseReceiver) {
        LocalBroadcastManager.getInstance(this).registerReceiver(inAdvertPurchaseReceiver, FILTER);
    }

    public void unregisterInAdvertPurchaseBroadcastReceiver(BroadcastReceiver inAdvertPurchaseReceiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inAdvertPurchaseReceiver);
    }

    public ApplicationSelraRa() {
        super();
        // mSelf is set here, before onCreate, so get() works from the earliest callbacks.
        mSelf = this;
        mSavedSitesObservable = new SavedSitesObservable();

        MapMaker mapMaker = new MapMaker();
        mapMaker.initialCapacity(50);
        // Tile icon forecasts expire 3540 seconds (59 minutes) after insertion.
        mapMaker.expiration(3540, TimeUnit.SECONDS);
        mapMaker.concurrencyLevel(4);

        mTileIconForecastsTempstorage = mapMaker.makeMap();
    }

    @Override
    public void onCreate() {

        initStrictMode();

        super.onCreate();

        File ext = Environment.getExternalStorageDirectory();
        // The AQuery cache lives on external storage under "cache/selrara".
        File cacheDir = new File(ext, "cache/selrara");

        AQUtility.setCacheDir(cacheDir);
        // AQuery request timeout, in milliseconds.
        AjaxCallback.setTimeout(5000);

        // add a blank saved site row
    	SitesProviderHelper.addBlankSavedSite(this, false);

        // This explicit load covers startup state, because the sites observer is only registered
        // further down.
        loadSavedSites();

        // Generate our resource ids for weather icons.
        generateResIdsForWeatherIcons();
        generateResIdsForWindIcons();
        generateResIdsForUvIcons();
        generateResIdsForWindDirIcons();
        generateResIdsForTempIcons();

        getContentResolver().registerContentObserver(SitesProvider.CONTENT_URI, true, mSitesObserver);

        mAdvertUrls = getResources().getStringArray(R.array.advert_urls);

        // Urban Airship must take off before PushManager.shared() is used below.
        UAirship.takeOff(this, null);

        PushManager.shared().setIntentReceiver(IntentReceiver.class);
        PushManager.shared().setNotificationBuilder(new SelraRaNotificationBuilder());

        String apid = PushManager.shared().getAPID();
        Logger.info("My Application onCreate - App APID: " + apid);
    }

    /**
     *	No StrictMode policies are set.
     */
    @TargetApi(11)
    private void initStrictMode() {
    }

    @Override
    public void onLowMemory() {

        if (mTileIconForecastsTempstorage != null) {
            mTileIconForecastsTempstorage.clear();
        }

        // getSharedPrefs fetches the preferences again on next use.
        mSharedPrefs = null;	// just to reset

        super.onLowMemory();	// Call Super method.
    }

    /**
     * Access Method for the weather icon resource ids
     *
     * @param resKey the resource name
     * @return Integer resource Id, or 0 if none is stored
     */
    public int getWeatherIconResId(String resKey) {
        // 0 means not found, the same value Android uses for a missing identifier.
        return mWeatherIconResIds.get(resKey) != null
                ? mWeatherIconResIds.get(resKey)
                : 0;
    }

    /**
     * Generates the resource IDs for weather
     */
    private void generateResIdsForWeatherIcons() {
        // Keys run from "wm0" to "wm31"; drawables that are not found are not stored.
        Integer resId = 0;

        for (int i = 0; i < 32; i++) {
            String resString = "wm" + i;
            resId = WeatherDataHelper.generateResId(getApplicationContext(), resString, DRAWABLE);
            if (resId > 0) {
                mWeatherIconResIds.put(resString, resId);
            }
        }
    }

    /**
     * Generates the resource IDs for wind icons.
     */
    private void generateResIdsForWindIcons() {
        Integer resId = 0;

        // Twelve keys, from "map_wind_0" to "map_wind_11".
        for (int i = 0; i <= 11; i++) {
            String resString = "map_wind_" + i;
            resId = WeatherDataHelper.generateResId(getApplicationContext(), resString, DRAWABLE);
            if (resId > 0) {
                mWeatherIconResIds.put(resString, resId);
            }
        }
    }

    /**
     * Generates the resource IDs for uv icons.
     */
    private void generateResIdsForUvIcons() {
        Integer resId = 0;

        for (int i = 0; i <= 11; i++) {
            String resString = "map_uv_" + i;
            resId = WeatherDataHelper.generateResId(getApplicationContext(), resString, DRAWABLE);
            if (resId > 0) {
                mWeatherIconResIds.put(resString, resId);
            }
        }
    }

    /**
     * Generates the resource IDs for temp icons.
     */
    private void generateResIdsForTempIcons() {
        Integer resId = 0;
        Integer resIdMinus = 0;

        // Stores map_temp_0 to map_temp_37 and map_temp_minus_1 to map_temp_minus_30. There is no
        // minus_0; for example, i = 31 adds only "map_temp_31".
        for (int i = 0; i <= 37; i++) {
            String resString = "map_temp_" + i;
            resId = WeatherDataHelper.generateResId(getApplicationContext(), resString, DRAWABLE);
            if (resId > 0) {
                mWeatherIconResIds.put(resString, resId);
            }

            if (i == 0 || i > 30) { // skip to next iteration
                continue;
            }

            resString = "map_temp_minus_" + i;
            resIdMinus = WeatherDataHelper.generateResId(getApplicationContext(), resString, DRAWABLE);
            if (resIdMinus > 0) {
                mWeatherIconResIds.put(resString, resIdMinus);
            }
        }
    }

    /**
     * The sixteen compass points run clockwise from north.
     */
    private static final String[] WIND_DIRS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };
    private void generateResIdsForWindDirIcons() {
        for (String windDir : WIND_DIRS) {
            String resString = windDir.toLowerCase();
            int resId = WeatherDataHelper.generateResId(this, MAP_WIND_DIR_RES + resString, DRAWABLE);
            addWindDirectionIcon(MAP_WIND_DIR_RES + resString, resId);

            resId = WeatherDataHelper.generateResId(this, DASH_WIND_DIR_RES + resString, DRAWABLE);
            addWindDirectionIcon(DASH_WIND_DIR_RES + resString, resId);

            resId = WeatherDataHelper.generateResId(this, DASH_LIST_WIND_DIR_RES + resString, DRAWABLE);
            addWindDirectionIcon(DASH_LIST_WIND_DIR_RES + resString, resId);

            resId = WeatherDataHelper.generateResId(this, DASH_LIST_GUST_DIR_RES + resString, DRAWABLE);
            addWindDirectionIcon(DASH_LIST_GUST_DIR_RES + resString, resId);
        }
    }

    /**
     * Ids of 0 or below are dropped, so a lookup of a missing drawable stays 0.
     */
    public void addWindDirectionIcon(String resName, int resId) {
        if (resId > 0) {
            mWeatherIconResIds.put(resName, resId);
        }
    }

    /**
     * Accessor method for Tile Icon Temp. storage.
     *
     * @param key a URI string for the icon.
     * @return TileIconForecast
     */
    public TileIconForecast getTileIcon(String key) {
        // Keys are Uri-encoded on both get and put, so callers pass the same raw string to both.
        return mTileIconForecastsTempstorage.get(Uri.encode(key));
    }

    /**
     * Insert TileIcon to Temp. storage.
     *
     * @param key a URI string for the icon.
     * @param value the forecast to store
     * @return if the key exists return the existing forecast.
     */
    public TileIconForecast putTileIconIfAbsent(String key, TileIconForecast value) {
        // Returns null when the value was stored; otherwise the existing entry is kept and
        // returned.
        return mTileIconForecastsTempstorage.putIfAbsent(Uri.encode(key), value);
    }

    /**
     * Return our preference store object.
     *
     * @return SharedPreferences mSharedPrefs.
     */
    public final SharedPreferences getSharedPrefs() {
        if (mSharedPrefs == null) {
            mSharedPrefs = getSharedPreferences("selrara_prefs", Context.MODE_PRIVATE);
        }
        return mSharedPrefs;
    }

    public Map<Long,String> getSavedSites() {
        return mSavedSitesObservable.getSites();
    }

    /**
     * Accessor method for the stored weather warnings http error flag
     *
     * @return true if http error, otherwise false
     */
    public boolean IsWeatherWarningHttpError() {
        return mIsWeatherWarningHttpError;
    }

    /**
     * Accessor method to store http error response value
     *
     * @param IsWeatherWarningHttpError -
     * 	true if url weatherwarning file response was not valid otherwise false
     */
    public void setIsWeatherWarningHttpError(boolean IsWeatherWarningHttpError) {
        // Writes through mSelf, the single Application instance.
        mSelf.mIsWeatherWarningHttpError = IsWeatherWarningHttpError;
    }

    public boolean isIsNoCurrentLocation() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(NO_CURRENT_LOCATION, false);
    }

    /**
     * True if the current location should be disabled
     *
     * @param isNoCurrentLocation The value to set
     */
    public void setIsNoCurrentLocation(boolean isNoCurrentLocation) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes to disk on the caller's thread.
        prefs.edit().putBoolean(NO_CURRENT_LOCATION, isNoCurrentLocation).commit();
    }

    /**
     * Register the observer of saved sites
     * This will automatically update the sites when the saved sites are changed
     *
     * @param observer The observer to register
     */
    public void registerSavedSitesObserver(Observer observer)
    {
        mSavedSitesObservable.addObserver(observer);
    }

    /**
     * Unregisters the observer of saved sites
     *
     * @param observer The observer to unregister
     */
    public void unregisterSavedSitesObserver(Observer observer)
    {
        mSavedSitesObservable.deleteObserver(observer);
    }

    /**
     * The Handler binds to the thread that builds the Application, so onChange and loadSavedSites
     * run there.
     */
    private final ContentObserver mSitesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            loadSavedSites();
        }
    };

    /**
     * Begin an instance of our SavedSitesTask. A finished task is replaced by a new one;
     * a task that is still running is left alone.
     */
    private void loadSavedSites()
    {
        // At most one load runs at a time. A change reported while a load is running does not
        // start another.
        if (mLoadSavedSitesTask == null)
        {
    	mLoadSavedSitesTask = new LoadSitesTask();
        }

        // An AsyncTask can execute only once, so a finished task is replaced.
        if(mLoadSavedSitesTask.getStatus().equals(AsyncTask.Status.FINISHED))
        {
            mLoadSavedSitesTask = new LoadSitesTask();
        }

        if(mLoadSavedSitesTask.getStatus().equals(AsyncTask.Status.PENDING))
        {
            mLoadSavedSitesTask.execute();
        }
    }
}
