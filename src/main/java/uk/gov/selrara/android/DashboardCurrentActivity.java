/*
 * Runs the main forecast dashboard: a pager of per-site forecast fragments, a warnings fragment
 * above it, an optional advert fragment, and action bar buttons. onCreate binds the views and a
 * page-change listener; onResume registers a receiver for three broadcasts, asks the update
 * service for data, restores the saved or widget-requested page and starts a location lookup that
 * may insert a nearest current site. Whenever the pager settles on a new page, or the saved sites
 * or warnings change, displayWeatherWarnings replaces the warning task, which reads warnings from
 * the provider and filters them by region. Forecast fragments call back to expand or collapse the
 * five-day and sub-day views, and these callbacks keep the forecast level, action bar title and
 * advert in step. The pager page, the static site region and a one-shot region taken from the
 * "Region" extra are shared between the listener, the lifecycle methods and the warning task.
 */
package uk.gov.selrara.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.flurry.android.FlurryAgent;
import com.alsato.android.lib.util.StringSupport;
import com.viewpagerindicator.LocationPageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import uk.gov.selrara.android.adverts.Advertiser;
import uk.gov.selrara.android.customviews.BetterViewPager;
import uk.gov.selrara.android.database.DatabaseHelper;
import uk.gov.selrara.android.fragments.CurrentForecastFragment;
import uk.gov.selrara.android.fragments.ForecastFragmentCallback;
import uk.gov.selrara.android.fragments.AdvertFragment;
import uk.gov.selrara.android.fragments.WarningFragment;
import uk.gov.selrara.android.model.Site;
import uk.gov.selrara.android.model.WeatherWarning;
import uk.gov.selrara.android.pagers.CurrentForecastFragmentPagerAdapter;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.provider.WeatherWarningProviderHelper;
import uk.gov.selrara.android.services.WeatherService;
import uk.gov.selrara.android.services.WeatherServiceHelper;
import uk.gov.selrara.android.services.WidgetUpdateService;
import uk.gov.selrara.android.utils.ConnSupport;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.NicerLocationManager;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.ShareSupport;
import uk.gov.selrara.android.utils.Utils;

public class DashboardCurrentActivity extends FragmentBaseActivity implements ForecastFragmentCallback {

	protected static final String EXTRA_CURRENT_FORECAST_PAGE = "currentforecastpage";
	/**
	 * Intent extra read in onResume with getLongExtra and a default of 0, so a missing extra or
	 * any value of 0 or less leaves the page alone.
	 */
	public static final String EXTRA_WIDGET_FORECAST_PAGE = "widgetforecastpage";
	/**
	 * Static, so it can be read without an instance; true from onStart or onResume until onPause
	 * or onStop sets it back.
	 */
	public static boolean foreground = false;
	/**
	 * Tag under which showAdvert adds the advert fragment to the ad container.
	 */
	private static final String FRAG_TAG_ADVERT = AdvertFragment.class.getName();
	
	/**
	 * Null whenever no advert is attached: showAdvert creates and adds it hidden, and hideAdvert
	 * removes it and sets this back to null.
	 */
	private AdvertFragment mAdvertFragment;

	private CurrentForecastFragmentPagerAdapter mCurrentForecastPagerAdapter;
	/**
	 * The fragment for mPageCurrentPage, reassigned in onPageSelected and again before sharing.
	 */
	private CurrentForecastFragment mCurrentPagerFragment;

	private ImageButton mImageHomeButton;
	private TextView mActionBarTitleText;

	private View mActionBarImage;

	/**
	 * Shown when a forecast or warnings download fails; tapping it opens presentErrorMessage with
	 * mDownloadErrorMessage.
	 */
	private Button mNoConnectionButton;
	// current
	private CurrentForecastFragment.FORECAST_LEVEL mCurrentForecastLevel = CurrentForecastFragment.FORECAST_LEVEL.FORECAST_LEVEL_CURRENT;

	/**
	 * Main-thread handler used only for the one-second delayed page change in setPage.
	 */
	private final Handler mHandler = new Handler();
	private Animation mAnimationSlideDown;
	private LinearLayout mViewPagerHintPreviousLayout, mViewPagerHintNextLayout;
	private LinearLayout mActionBarMapButton;
	private LinearLayout mAdLayout;
	private WebView mWebViewAd;

	/**
	 * Set when the user answers "No" or "Not Now" to the location prompt, and stops this instance
	 * from prompting again.
	 */
	private boolean mHideLocationDialog;

	/**
	 * Pager index set in onPageSelected; saved to preferences in onPause and forced to 0 in
	 * onResume when no sites are selected.
	 */
	private int mPageCurrentPage;
	/**
	 * Tracks whether the five-day view is open; passed to the share dialog along with the sub-day
	 * flag below.
	 */
	private boolean mFiveDayForecastExpanded;

	private boolean mSubDayForecastExpanded;

	private BetterViewPager mViewPager;
	private LocationPageIndicator mPageIndicator;
	/**
	 * Slides a view up from one own height below into place. It is shared by the five-day and
	 * sub-day expansions, each of which sets its own listener first; the sub-day path raises the
	 * 400 ms duration set below to 800 ms, and the new value stays for later uses.
	 */
	private static final TranslateAnimation SLIDE_UP_ANIMATION = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
	/**
	 * Static region of the shown site, set by setCurrentRegion and read by the warning tasks when
	 * handing warnings to the fragment.
	 */
	public static Region mCurrentSiteRegion;
	/**
	 * Set in onResume and used as the context for the error dialog opened from the no-connection
	 * button.
	 */
	private DashboardCurrentActivity mActivityContext;
	private boolean mIsForecastLoading;
	/**
	 * Formatted sub-day date, built in updateActionbarTitle and handed to the share dialog as the
	 * sub-daily date text.
	 */
	private String mSubdailyDateString;

	static {
		SLIDE_UP_ANIMATION.setDuration(400);
	}
	/**
	 * Registered in onStart and unregistered in onDestroy.
	 */
	private final SiteObserver mSavedSitesObserver = new SiteObserver();
	private boolean showInitialLoading = true;

	
	
	/**
	 * Site id of the shown page, written by setCurrentRegion and by showShareDialog.
	 */
	protected long mCurrentSiteId;

	/**
	 * Region taken from the "Region" extra. While set, the warning task filters by it instead of
	 * the site's region and runs even for an international site; it is cleared once warnings are
	 * handed to the fragment or when the warnings table turns out empty.
	 */
	private Region warningsOverideRegion = null;

	public CurrentForecastFragment.FORECAST_LEVEL getCurrentForecastLevel() {
		return mCurrentForecastLevel;
	}

	/**
	 * Handle to ViewPager's private scroller field, obtained by reflection in
	 * setPageScrollDuration.
	 */
	private Field mScroller;

	/**
	 * The current warning task; cancelled while the pager is dragged or settling and replaced by
	 * displayWeatherWarnings.
	 */
	private WeatherWarningTask mShowWeatherWarningsTask;
	/**
	 * True after the warning task reports that warnings could not be loaded; runUpdateService
	 * resets it when it requests new data.
	 */
	public boolean mIsWeatherWarningNotLoaded;

	/**
	 * Set when a forecast error broadcast arrives with no error dialog open; while true, a later
	 * successful warnings load keeps the no-connection button visible.
	 */
	protected boolean mIsForecastDownloadError;
	protected boolean mAddingNoWarningMsg;

	private String mDownloadErrorMessage;
	/**
	 * Non-null only while the error dialog is up; presentErrorMessage sets it and both dialog
	 * buttons clear it.
	 */
	private AlertDialog.Builder mErrorAlertDialogBuilder;
	private View mLastViewPagerPage;

	/**
	 * Passes shouldAnimate on as the first argument of updateForecastLevel, so an animated change
	 * refreshes every page and a quiet one refreshes all pages but the current one.
	 */
	public void setCurrentForecastLevel(CurrentForecastFragment.FORECAST_LEVEL forecastLevel, boolean shouldAnimate) {

		mCurrentForecastLevel = forecastLevel;
		updateForecastLevel(shouldAnimate, false);
		updateActionbarTitle();
	}

	/**
	 * Does nothing until onCreate has found both views. The five-day level shows a fixed title,
	 * the sub-day level shows the chosen date or "Daily" when none was set, and any other level
	 * shows the home image in place of the title.
	 */
	private void updateActionbarTitle() {
		if(mActionBarTitleText != null && mActionBarImage != null){
			switch (mCurrentForecastLevel) {
			case FORECAST_LEVEL_FIVE_DAY:
				mActionBarTitleText.setText(R.string.action_bar_dash_5_day_forecast);
				mActionBarTitleText.setVisibility(View.VISIBLE);
				mActionBarImage.setVisibility(View.GONE);
				break;
			case FORECAST_LEVEL_SUB_DAY:
				if(mSubDailyDate != null){
					mSubdailyDateString = DateSupport.formatToDayDateMonthDate(mSubDailyDate);
					mActionBarTitleText.setText(mSubdailyDateString);
				}else{
					mActionBarTitleText.setText("Daily");
				}
				mActionBarTitleText.setVisibility(View.VISIBLE);
				mActionBarImage.setVisibility(View.GONE);
				break;
			default:
				mActionBarTitleText.setVisibility(View.GONE);
				mActionBarImage.setVisibility(View.VISIBLE);
				break;

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dashboard_current);
		Intent intent = getIntent();
		// A notification can launch the activity with a region code in this extra so that warnings
		// for that region are shown first.
		String fromRegion = intent.getStringExtra("Region");
		showInitialLoading = true;
		QLog.i("REGION found in intent" + fromRegion);
		if (fromRegion != null){
			// ignore the extra when relaunched from history
			if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0){
				QLog.i("DETECT PICKED UP FROM NOTIFICATION START");
				warningsOverideRegion = Region.getRegionForCode(fromRegion);
				// Removing the extra makes the same check in onResume find nothing, so the region
				// is taken only once per intent.
				intent.removeExtra("Region");
			}
		}

		mImageHomeButton = (ImageButton) findViewById(R.id.actionbar_image_home_button);
		FragmentManager mFragManager = getSupportFragmentManager();
		mAnimationSlideDown = AnimationUtils.loadAnimation(mApp, R.anim.slide_out_down);
		hideAdvert(false);
		mWarningFragment = (WarningFragment) mFragManager.findFragmentById(R.id.warning_fragment);
		
		mViewPager = (BetterViewPager) findViewById(R.id.view_pager_current_forecast);
		// Keeps one page on each side of the shown page alive.
		mViewPager.setOffscreenPageLimit(1);
		mCurrentForecastPagerAdapter = new CurrentForecastFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mCurrentForecastPagerAdapter);
		mPageIndicator = (LocationPageIndicator) findViewById(R.id.view_page_indicator_current_forecast);
		mPageIndicator.setViewPager(mViewPager);
		mPageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			// Set by onPageSelected and consumed once the scroll state returns to idle, so the
			// work below runs once per page change and not on every settle.
			boolean pageChanged = false;
			int lastPosCanceled = -1;
			int curPosCanceled = -2;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Stops a running warning task while the user swipes, so it can't fill in warnings
				// for the page being left.
				if(state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING){
					cancelWeatherWarnings();
				}
				if (state == ViewPager.SCROLL_STATE_IDLE && pageChanged) {
					// The region lookup is handed to AjaxCallback.execute; the warning task
					// started just below calls setCurrentRegion itself before querying, so it
					// doesn't wait on this.
					AjaxCallback.execute(new Runnable() {
						@Override
						public void run() {
							setCurrentRegion(mPageCurrentPage);
						}
					});

					pageChanged = false;
					// Only a real site gets fresh warnings; the placeholder page shows the "No
					// warnings issued" message.
					if (mCurrentPagerFragment.isDisplayingRealSite()) {
						displayWeatherWarnings();
					}
					else{
						mWarningFragment.greenOutNewWarnings();
						mWarningFragment.addWarningMessage("No warnings issued");
					}
					// The advert is removed from the placeholder page and added back for a real
					// site that has its sub-day forecast open.
					if (!mCurrentPagerFragment.isDisplayingRealSite()) {
						// if there's a visible advert
						QLog.i("fragment isn't displaying real site");
						if (isAdvertShowing()) {
							QLog.i("advert is visible");
							hideAdvert(true);
						}
					}else if(mCurrentPagerFragment.isShowingSubdayForecast()){
						QLog.i("fragment is displaying real site and showing subday");
						if(!isAdvertShowing()){
							QLog.i("advert is visible");
							showAdvert(true);
						}
					}
					// Passes the current page and the last index, so with three pages the hint
					// arrows are decided against index 2.
					mCurrentPagerFragment.setViewPagerHintArrowVisibility(mPageCurrentPage,
							mCurrentForecastPagerAdapter.getCount() - 1);

					if (mCurrentPagerFragment != null && mCurrentPagerFragment.getView() != null) {
						View collapseAll = mCurrentPagerFragment.getView().findViewById(R.id.fragment_current_site_forecast_expand_button);
						// 2097151 is the id of the placeholder current-location site
						collapseAll.setVisibility(!mCurrentPagerFragment.isDisplayingRealSite() ? View.GONE : View.VISIBLE);
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				// onPageSelected runs before the idle state change, so the page and fragment are
				// already current when the idle branch above runs.
				mPageCurrentPage = position;
				pageChanged = true;
				// onPageSelected is called before onPageScrollStateChanged
				mCurrentPagerFragment = (CurrentForecastFragment) mCurrentForecastPagerAdapter.getItem(mPageCurrentPage);
			}
		});

		View actionBar = findViewById(R.id.activity_dashboard_action_bar);
		mActionBarTitleText = (TextView) actionBar.findViewById(R.id.actionbar_title_text);
		mActionBarImage = actionBar.findViewById(R.id.actionbar_image_home_button);
		mNoConnectionButton = (Button) findViewById(R.id.actionbar_no_connection_button);
		mActionBarMapButton = (LinearLayout) actionBar.findViewById(R.id.actionbar_button1_layout);
		
		updateActionbarTitle();

		FlurryAgent.onEvent("Weather Screen Shown");
		FlurryAgent.logEvent("Weather Screen Shown");
		QLog.v("Created Dashboard activity");
		// Unregistered in onDestroy; the listener only flags units as changed, and onResume acts
		// on the flag.
		mApp.getSharedPrefs().registerOnSharedPreferenceChangeListener(mOnSettingUnitChangedListener);
        QLog.i("First time in - check "+PreferencesConfig.getFirstTime(getApplicationContext()));
        // The first-run flag is cleared before the dialog is shown, so the settings prompt appears
        // once even when dismissed with "Later".
        if(PreferencesConfig.getFirstTime(getApplicationContext())){
            //pop up preferences 
            QLog.i("First time in - pop up window");
            PreferencesConfig.setFirstTime(mApp, false);
            new AlertDialog.Builder(this)
    	    .setTitle(getString(R.string.popup_title))
    	    .setMessage(getString(R.string.popup_body))
    	    .setNeutralButton("Later", null)
    	    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog, int which) {
    	        	Intent prefsIntent = new Intent(mApp, PreferencesActivity.class);
        			startActivity(prefsIntent);
        			dialog.cancel();
    	        }
    	     })
    	    .show();
        }
	}
	
  
	/**
	 * Copies the app database to the root of external storage as selrara_<timestamp>.db,
	 * replacing a file of the same name. Nothing happens when the storage can't be written or the
	 * database file doesn't exist.
	 */
	private void backupDb() throws IOException {
	    File sd = Environment.getExternalStorageDirectory();

	    if (sd.canWrite()) {
	    	String  backupDBPath  = "selrara_" +new Timestamp(System.currentTimeMillis()) + ".db";
	        File currentDB = this.getDatabasePath(DatabaseHelper.DB_NAME);
	        File backupDB = new File(sd, backupDBPath);

	        if (backupDB.exists()) {
	            backupDB.delete();
	        }
	        if (currentDB.exists()) {
	            copy(currentDB, backupDB);
	            String dbFilePath = backupDB.getAbsolutePath();
	            QLog.i("BACK DB PATH = "+dbFilePath);
	        }
	    }
	}
	/**
	 * Copies src.size() bytes into the destination from position 0. Both channels are closed in
	 * finally even when the transfer throws, and closing a channel closes the stream it came from.
	 */
	private void copy(File from, File to) throws FileNotFoundException, IOException {
	    FileChannel src = null;
	    FileChannel dst = null;
	    try {
	        src = new FileInputStream(from).getChannel();
	        dst = new FileOutputStream(to).getChannel();
	        dst.transferFrom(src, 0, src.size());
	    } finally {
	        if (src != null)
	            src.close();
	        if (dst != null)
	            dst.close();
	    }
	}

	@Override
	protected void onStart() {
		super.onStart();
		foreground=true;
		// Paired with the unregister call in onDestroy.
		ApplicationSelraRa.getInstance().registerSavedSitesObserver(mSavedSitesObserver);
		if (PreferencesConfig.isAnimationEnabled()) {
			// Slides the pager in on each start when animations are enabled in preferences.
			aq.id(mViewPager).animate(R.anim.slide_in_up).visible();
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		foreground=true;
		Intent intent = getIntent();
		// Repeats the check made in onCreate, so a "Region" extra still on the intent at resume is
		// taken; once it has been removed, the second read below logs null.
		String fromRegion = intent.getStringExtra("Region");
		QLog.i("Extra "+fromRegion);
		if (fromRegion != null){
			// ignore the extra when relaunched from history
			if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0){
				warningsOverideRegion = Region.getRegionForCode(fromRegion);
				QLog.i("DETECT PICKED UP FROM NOTIFICATION START "+warningsOverideRegion.getDesc());
				intent.removeExtra("Region");
			}
		}
		fromRegion = intent.getStringExtra("Region");
		QLog.i("removed Extra "+fromRegion);
		mWarningFragment.greenOutNewWarnings();
		mPageIndicator.invalidate();
		// ensure data is uptodate
		runUpdateService(false, true);
		QLog.i("UPDATE WARNINGS FROM SERVER");
		if (mImageHomeButton != null)
			mImageHomeButton.setClickable(false);

		// unitsChanged is set by the preference listener while settings are open; the toast and
		// the refresh of every page happen once on return.
		if (unitsChanged) {
			Toast.makeText(mApp, getString(R.string.settings_refresh_msg), Toast.LENGTH_SHORT).show();
			updateForecastLevel(true, false);
			unitsChanged = false;
		}
		mActivityContext = this;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("weather_warnings_updated");
		intentFilter.addAction("error_obtaining_forecast");
		intentFilter.addAction("weather_forecasts_updated");

		// A new receiver is built on each resume and unregistered in onPause, so broadcasts are
		// handled only while the activity is in the foreground.
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("weather_warnings_updated")) {
					displayWeatherWarnings();
				}else if(action.equals("weather_forecasts_updated")){
                    updateForecastLevel(true,false);
                }
				else if (action.equals("error_obtaining_forecast")) {
					// The no-connection button is shown only when no error dialog is open. A
					// message equal to the warnings-unavailable string also raises the
					// application's HTTP error flag, which the warning task's network check reads
					// to decide between "not loaded" and "no warnings".
					mDownloadErrorMessage = intent.getStringExtra("error_description");
					if (mErrorAlertDialogBuilder == null) {
						mNoConnectionButton.setVisibility(View.VISIBLE);
						mIsForecastDownloadError = true;
					}
					if(mDownloadErrorMessage.equals(getResources().getString(R.string.service_no_weather_warnings_available))){
						ApplicationSelraRa.getInstance().setIsWeatherWarningHttpError(true);
					}
				}
			}
		};

		registerReceiver(mBroadcastReceiver, intentFilter);
		List<String> sites = SitesProviderHelper.getSelectedSiteIds(mApp);
		// With no selected sites, the first page is the only one to return to.
		if (sites.size() == 0) {
			mPageCurrentPage = 0;
		}
		// The receiver registered just above handles this broadcast by refreshing every page, so
		// the order of registration and sending matters here.
		if (sites.size() == 0 && ApplicationSelraRa.getInstance().isIsNoCurrentLocation() && mCurrentForecastPagerAdapter.getCount() == 1) {
			CurrentForecastFragment item = (CurrentForecastFragment) mCurrentForecastPagerAdapter.getItem(0);

			Intent forecastUpdateBroadcastIntent = new Intent();
			forecastUpdateBroadcastIntent.setAction("weather_forecasts_updated");
			sendBroadcast(forecastUpdateBroadcastIntent);
		}
		
		// The page saved in onPause, or 0 after onDestroy has reset it.
		int lastSavedPos = PreferencesConfig.getInt(getString(R.string.pref_dashbaord_user_site_selected), 0);
		if(!mIsPageSetFromWidget){
			// The widget extra holds a site id, not a page. Its index among the selected site ids
			// becomes the page, plus one when a current-location site that isn't saved exists, since
			// that site sits in front of the saved ones (a saved one is already in the list).
			// Example: selected ids "12" and "34" with widget site 34
			// give index 1, so page 2 with a current-location site and page 1 without. An id not
			// in the list leaves the saved page.
			Long widgetLaunchSite = getIntent().getLongExtra(EXTRA_WIDGET_FORECAST_PAGE, 0);
			if(widgetLaunchSite > 0 ){
				QLog.i("GOT INTO WIDGET SET PAGE!");
				FlurryAgent.onEvent("App launched from widget", Collections.singletonMap("siteId", String.valueOf(widgetLaunchSite)));
				int i=0;
				for (String siteIdText : sites) {
					if(siteIdText.equals(Long.toString(widgetLaunchSite))){
						mIsPageSetFromWidget=true;
						lastSavedPos = i;
						Cursor currentSiteCursor = SitesProviderHelper.getCurrentSiteCursor(getApplicationContext());
						if(currentSiteCursor != null && currentSiteCursor.moveToFirst() && !sites.contains(currentSiteCursor.getString(currentSiteCursor.getColumnIndex("_id")))){
							lastSavedPos++;
						}
						QLog.i("GOT INTO WIDGET SET PAGE! - setting page to - "+lastSavedPos);
						break;
					}
					i++;
				}
			}
		}
		// Goes through setPage, so the jump happens one second later and only if the pager isn't
		// already on that page.
		setPage(lastSavedPos);
		// A location lookup runs on every resume and may add or replace the current-location site.
		getUserCurrentLocation();
		mTempUnit = PreferencesConfig.getTemperatureUnit();
		mWindUnit = PreferencesConfig.getWindSpeedUnit();
	}

	/**
	 * Restarts this activity with its own intent; overridePendingTransition(0, 0) around finish
	 * and the no-animation flag suppress both the closing and the opening transitions.
	 */
	public void reload() {
		Intent intent = getIntent();
		 overridePendingTransition(0, 0);
		 intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		 finish();
		 overridePendingTransition(0, 0);
		 startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		foreground=false;
		// Matches the registerReceiver call made in each onResume.
		unregisterReceiver(mBroadcastReceiver);
		mIsPageSetFromWidget=false;
		// Remembers the page for the next onResume; onDestroy overwrites it with 0, so a recreated
		// activity opens on the first page.
		PreferencesConfig.putInt(getString(R.string.pref_dashbaord_user_site_selected), mPageCurrentPage);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		foreground=false;
	}
	
	@Override
	protected void onDestroy() {
		mApp.getSharedPrefs().unregisterOnSharedPreferenceChangeListener(mOnSettingUnitChangedListener);
		ApplicationSelraRa.getInstance().unregisterSavedSitesObserver(mSavedSitesObserver);
		PreferencesConfig.putInt(getString(R.string.pref_dashbaord_user_site_selected), 0);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.prefs_menu_dash, menu);
		return true;
	}

	/**
	 * Routes the three action bar buttons by view id; any other id is ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.actionbar_no_connection_button:
			presentErrorMessage(mActivityContext, mDownloadErrorMessage);
			break;
		case R.id.actionbar_map_button:
			Intent mapIntent = new Intent(mApp, WeatherMapActivity.class);
			mapIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mapIntent);
			break;
		case R.id.actionbar_location_button:
			Intent locationsIntent = new Intent(mApp, UserSitesActivity.class);
			locationsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(locationsIntent);
			break;
		default:
			break;
		}
	}

	public boolean isForecastLoading() {
		return mIsForecastLoading;
	}

	public void setIsForecastLoading(boolean isForecastLoading) {
		mIsForecastLoading = isForecastLoading;
	}

	/**
	 * Reads the "_id" argument of the fragment at the given position and stores both that id and
	 * the site's region looked up from it. Called on pager idle and from the warning task's
	 * background work.
	 */
	private void setCurrentRegion(int position){
		Fragment currentPagerFragment = mCurrentForecastPagerAdapter.getItem(position);					
		if(currentPagerFragment != null){
		
			long  siteId = currentPagerFragment.getArguments().getLong("_id");
			mCurrentSiteId = siteId;
			mCurrentSiteRegion = SitesProviderHelper.getSiteRegion(mApp, siteId);
		}
	}
	
	/**
	 * Uses the pager's current item rather than mPageCurrentPage, and returns 0 when the adapter
	 * has no fragment there.
	 */
	private long getCurrentSiteId(){
		long siteId = 0;
		Fragment currentPagerFragment = mCurrentForecastPagerAdapter.getItem(mViewPager.getCurrentItem());					
		if(currentPagerFragment == null){
		        	
		}else{
			siteId = currentPagerFragment.getArguments().getLong("_id");
			Boolean isIntenational = (Boolean) currentPagerFragment.getArguments().getSerializable("international");
		}
		return siteId;
	}
	
	/**
	 * Reads the "international" fragment argument of the current pager item; false when there is
	 * no fragment.
	 */
	private Boolean isCurrentSiteInternational(){
		Boolean isInternational = false;
		Fragment currentPagerFragment = mCurrentForecastPagerAdapter.getItem(mViewPager.getCurrentItem());					
		if(currentPagerFragment == null){
		        	
		}else{
			isInternational = (Boolean) currentPagerFragment.getArguments().getSerializable("international");
		}
		return isInternational;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// Refresh marks every page as updating, then forces a full site and warnings update.
		case R.id.menu_refresh:
			updateForecastLevel(true, true);
			runUpdateService(true, false);
			break;
		case R.id.menu_settings:
			Intent prefsIntent = new Intent(mApp, PreferencesActivity.class);
			startActivity(prefsIntent);
			break;
		case R.id.menu_info:
			Intent infoIntent = new Intent(mApp, InfoActivity.class);
			startActivity(infoIntent);
			break;
		case R.id.menu_share:
			showShareDialog();
			FlurryAgent.onEvent("Share menu button - dashboard");
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * A blank site gets the no-site error. Otherwise sharing goes ahead only when neither the
	 * small page spinner nor the full-screen spinner is visible, and the share dialog gets the
	 * expansion flags and the sub-day date text.
	 */
	private void showShareDialog() {
		mCurrentPagerFragment = (CurrentForecastFragment) mCurrentForecastPagerAdapter.getItem(mPageCurrentPage);
		mCurrentSiteId = getCurrentSiteId();
		
		if(mCurrentSiteId != Consts.BLANK_SITE_ID ){
			// is the page fully loaded and no warnings loading
			ProgressBar smallProgress = (ProgressBar) findViewById(R.id.fragment_current_site_forecast_updating_spinner);
			LinearLayout bigProgress = (LinearLayout) findViewById(R.id.activity_dashboard_progress_spinner_layout);
			boolean spinnersHidden = smallProgress.getVisibility() != View.VISIBLE &  bigProgress.getVisibility() != View.VISIBLE ;
			boolean readyToShare = spinnersHidden & !(mShowWeatherWarningsTask != null && mShowWeatherWarningsTask.getStatus() == AsyncTask.Status.RUNNING &&  mShowWeatherWarningsTask.getStatus() == AsyncTask.Status.PENDING);
			if(readyToShare){
				ShareSupport.registerSiteID(mCurrentSiteId);
				ShareSupport.showShareDialog(this, mCurrentPagerFragment, true, true/*current*/, mFiveDayForecastExpanded/*daily*/,mSubDayForecastExpanded/*subdailydate*/,false/*full 16 day*/,null/*complete uk 16 day*/, mSubdailyDateString/*sub daily string date*/);
			}else{
				ShareSupport.showShareErrorDialog(this, getResources().getString(R.string.activity_share_loading_error_title), getResources().getString(R.string.activity_share_loading_error_text));
			}
		}else{
			ShareSupport.showShareErrorDialog(this, getResources().getString(R.string.activity_share_no_site_error_title), getResources().getString(R.string.activity_share_no_site_error_text));
		}
			
	}

	/**
	 * Refreshes every page when shouldAnimate is true, or every page except the current one when
	 * it is false. With three pages and the current page 1, a false value updates pages 0 and 2.
	 * Null items are skipped, and setToUpdating is passed on unchanged.
	 */
	private void updateForecastLevel(boolean shouldAnimate, boolean setToUpdating) {

		QLog.i("Updating Forecast set spinner" + setToUpdating);
		for (int index = 0; index < mCurrentForecastPagerAdapter.getCount(); index++) {
			if (shouldAnimate) {  // update all
				CurrentForecastFragment item = ((CurrentForecastFragment) mCurrentForecastPagerAdapter.getItem(index));
				if(item != null){
					item.updateForecastLevels(setToUpdating);
				}
			} else {
				if (index != mPageCurrentPage) {  // ensure not current page
					CurrentForecastFragment item = ((CurrentForecastFragment) mCurrentForecastPagerAdapter.getItem(index));
					if(item != null){
						item.updateForecastLevels(setToUpdating);
					}
				}
			}
		}
	}
	public void redrawPageIndicator(){
		if(mPageIndicator != null) mPageIndicator.invalidate();
	}
	
	public int getCurrentForecastFragmentPagerAdapterCount(){
		// Returns 0 before onCreate has built the adapter.
		return mCurrentForecastPagerAdapter != null ? mCurrentForecastPagerAdapter.getCount() : 0;
	}
	/**
	 * With location services available, the best-guess lookup gets LOCATION_GUESS_TIME; a found
	 * location feeds LocationForecastSetup, an error may prompt for settings, and onFinished
	 * requests an update. Without services the prompt and update happen only when the location
	 * check preference is on; otherwise nothing is requested here.
	 */
	private void getUserCurrentLocation() {
		NicerLocationManager locationMgr = new NicerLocationManager(mApp);

		if (locationMgr.isAnyLocationServicesAvailble()) {
			QLog.i("retrieving current location...");
			locationMgr.getBestGuessLocation(Consts.LOCATION_GUESS_TIME, new NicerLocationManager.NicerLocationListener() {
				
				@Override
				public void locationLoaded(Location currentLocation) {

					
					new LocationForecastSetup().execute(currentLocation);
					
				}

				@Override
				public void error() {

					QLog.e("Error finding best guess location");
					// No prompt when a notification region is being shown, when the user already
					// declined, or when location checks are switched off.
					if(warningsOverideRegion == null && !mHideLocationDialog && PreferencesConfig.isLocationCheckEnabled(mApp)) promptSetLocationService(DashboardCurrentActivity.this);
				}
				@Override
				public void onFinished() {
					runUpdateService(false, false);
				}
			});

		}
		else if(PreferencesConfig.isLocationCheckEnabled(mApp)  ){
			if (!mHideLocationDialog) {
				promptSetLocationService(this);
			}
			runUpdateService(false, false);
		}
	}

	/**
	 * Does nothing for a null or finishing activity. All three buttons share dialogClickListener,
	 * which tells them apart by button constant.
	 */
	public void promptSetLocationService(Activity context) {
			if (context != null && !context.isFinishing()) {
				AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.dashboard_location_settings_prompt).setPositiveButton("Settings", dialogClickListener)
						.setNeutralButton("No", dialogClickListener).setNegativeButton("Not Now", dialogClickListener).show();
	
			}
	}

	/**
	 * "Settings" is the positive button, "Not Now" the negative one and "No" the neutral one, as
	 * set in promptSetLocationService.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Clears the no-current-location flag before sending the user to the system
				// location settings.
				ApplicationSelraRa.getInstance().setIsNoCurrentLocation(false);
				Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

				startActivity(locationSettingsIntent);

				Toast.makeText(mApp, "Check 'Use wireless networks' so we can find the site nearest to you", Toast.LENGTH_LONG).show();

				break;

			case DialogInterface.BUTTON_NEGATIVE:
				// "Not Now" replaces the current-location site with a blank saved site and stops
				// further prompts in this instance.
				SitesProviderHelper.deleteCurrentSite(DashboardCurrentActivity.this);
				mHideLocationDialog = true;
				SitesProviderHelper.addBlankSavedSite(DashboardCurrentActivity.this, true);
				cleanUpPageIndicators();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				// "No" keeps the site but drops its current-site flag and switches the location
				// check preference off, so later instances don't prompt either.
				SitesProviderHelper.removeCurrentSiteFlag(DashboardCurrentActivity.this);
				mHideLocationDialog = true;
				PreferencesConfig.setLocationCheckEnabled(mApp, false);
				cleanUpPageIndicators();
				break;
			}
		}
	};

	/**
	 * The single-page cleanup runs only when exactly one page is left; the no-current-location
	 * flag and the indicator redraw happen in every case.
	 */
	private void cleanUpPageIndicators() {
		// artifacts left in viewpager indicator if all other sites deleted,
		// clear these.
		if (mCurrentForecastPagerAdapter.getCount() == 1) {

			CurrentForecastFragment item = ((CurrentForecastFragment) mCurrentForecastPagerAdapter.getItem(0));
			View collapseAll = item.getView().findViewById(R.id.fragment_current_site_forecast_expand_button);
			collapseAll.setVisibility(View.GONE);
			item.setPreviousPagerArrowVisibility(false);
			mPageIndicator.setIsOneLocationShown(true);

		}
		ApplicationSelraRa.getInstance().setIsNoCurrentLocation(true);
		mPageIndicator.invalidate();
	}
	/**
	 * Finds the site nearest the device and makes it the first page. WeatherService.parseNewSites
	 * runs first so the search has the site list. When the nearest site's id equals the id of
	 * adapter item 0 nothing is written; otherwise it is added as the current site with order "0".
	 * For example, item 0 with id 100 and a nearest site of 205 adds 205 in front. Both branches
	 * return true.
	 */
	private class LocationForecastSetup extends AsyncTask<Location, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Location... params) {

			QLog.i("location loaded. finding nearest location...");
			Location usersCurrentLocation = params[0];
			// On a first start the sites the lookup searches are still being imported.
			WeatherService.parseNewSites(mApp);
			Site nearestLocation = Utils.findNearestSite(mApp, usersCurrentLocation);
			long originalCurrentSiteId = mCurrentForecastPagerAdapter.getItemId(0);
			if (mCurrentForecastPagerAdapter != null && originalCurrentSiteId == Long.valueOf(nearestLocation.getmSiteId())) {
				return true;
			}
			else{
				SitesProviderHelper.addCurrentSite(mApp, Long.parseLong(nearestLocation.getmSiteId()));
				QLog.i("location found: " + nearestLocation.getmSiteId() + " & added to site list.");
				SitesProviderHelper.setSiteOrder(mApp, nearestLocation.getmSiteId(), "0");
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The adapter is refreshed before the hint arrows are recomputed against its new
				// count.
				mCurrentForecastPagerAdapter.notifyDataSetChanged();
				if (mCurrentForecastPagerAdapter != null) {

					CurrentForecastFragment item = ((CurrentForecastFragment) mCurrentForecastPagerAdapter.getItem(mPageCurrentPage));
					if(item != null) item.setViewPagerHintArrowVisibility(mPageCurrentPage,mCurrentForecastPagerAdapter.getCount() - 1);
					ApplicationSelraRa.getInstance().setIsNoCurrentLocation(false);
					mPageIndicator.invalidate();
				}
			}

		}

	}

	/**
	 * Removes a saved site by id on a background thread; the task result is the boolean returned
	 * by the provider helper.
	 */
	private class RemoveSiteTask extends AsyncTask<Long, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Long... params) {
			Long siteId = params[0];
			return SitesProviderHelper.removeSavedSite(getApplicationContext(), siteId);
		}

	}

	/**
	 * Runs when the application's saved-sites observable changes. The maps are compared as ordered
	 * entry lists, so the same sites in a new order count as a change: {1=a, 2=b} against {2=b,
	 * 1=a} refreshes the pager. An equal list returns without touching the pager or the warnings.
	 */
	private final class SiteObserver implements Observer {

		@Override
		public void update(Observable observable, Object data) {

			Map<Long, String> currMap = ((ApplicationSelraRa.SavedSitesObservable) observable).getSites();
			QLog.d("Sites Updated, Count: " + currMap + " Last: " + mLastObserverObject);
			if (new ArrayList<Map.Entry<Long, String>>(mLastObserverObject.entrySet()).equals(new ArrayList<Map.Entry<Long, String>>(currMap.entrySet()))) {
				// nothing changed
				return;
			}

			QLog.d("Sites Changed, Notifying Observer");
			mCurrentForecastPagerAdapter.notifyDataSetChanged();
			mLastObserverObject = new LinkedHashMap<Long, String>(currMap);
			displayWeatherWarnings();
		}
	}

	/**
	 * Static, so it outlives the activity: a new instance doesn't refresh the pager for a site map
	 * equal, in order, to the last one seen. A copy is stored so that later changes to the observable's own
	 * map still compare unequal.
	 */
	private static Map<Long, String> mLastObserverObject = new LinkedHashMap<Long, String>();

	/**
	 * The position is compared when called, not when the delayed runnable runs. The indicator is
	 * moved before the pager.
	 */
	public void setPage(final int position) {

		if (mViewPager.getCurrentItem() != position) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mPageIndicator.setCurrentItem(position);
					mViewPager.setCurrentItem(position);

				}
			}, 1000);

		}
	}

	/**
	 * Replaces ViewPager's private scroller with a FixedSpeedScroller through reflection. Any
	 * reflection failure is swallowed, and the pager keeps its default scroller.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setPageScrollDuration(int scrollDuration) {
		try {
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);

			FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext());
			scroller.setFixedDuration(scrollDuration);
			mScroller.set(mViewPager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

	}

	/**
	 * Allow the speed of the view pagers interaction to be controlled
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class FixedSpeedScroller extends Scroller {

		/**
		 * Duration in milliseconds used for every scroll, 5000 until setFixedDuration changes it.
		 */
		private int mDuration = 5000;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
			super(context, interpolator, flywheel);

		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		public void setFixedDuration(int fixedDuration) {
			mDuration = fixedDuration;
		}
	}

	@Override
	public void onChangeFragmentPage(int positionOffset) {
	}

	/**
	 * cancel(true) may interrupt the background sleep; the task also checks isCancelled between
	 * its steps.
	 */
	private void cancelWeatherWarnings() {
		if (mShowWeatherWarningsTask != null)
			mShowWeatherWarningsTask.cancel(true);
	}

	/**
	 * Each call cancels the task held in mShowWeatherWarningsTask and ends with a fresh
	 * WeatherWarningTask in the field; the constructor of that task starts it.
	 */
	private void displayWeatherWarnings() {
		if (mShowWeatherWarningsTask == null)
			mShowWeatherWarningsTask = new WeatherWarningTask();
		if ((mShowWeatherWarningsTask != null || mShowWeatherWarningsTask.getStatus() == AsyncTask.Status.RUNNING
				|| mShowWeatherWarningsTask.getStatus() == AsyncTask.Status.PENDING)) {
			mShowWeatherWarningsTask.cancel(true);
		}
		if (mShowWeatherWarningsTask.getStatus() == AsyncTask.Status.FINISHED || mShowWeatherWarningsTask.isCancelled())
			mShowWeatherWarningsTask = new WeatherWarningTask();
	}
	/**
	 * Earlier form of the warning task. It slides the warning view out, reloads warnings for the
	 * site's region only, keeps one per type, and slides the view back in, and it shows a grey
	 * placeholder when the table is empty and the network check fails.
	 */
	private class WeatherWarningTaskOld extends AsyncTask<Void, Void, List<Cursor>> {

		Cursor weatherWarningCursor;
		int mCurrentWarningLevelNumber;
		int mLastWarningLevelNumber;
		String effectedRegions;
		String currentRegionCode = "";
		List<WeatherWarning> weatherWarningsForRegion = new ArrayList<WeatherWarning>();
		String mLastWarningId;
		String warningId;
		String warningListId;
		String warningLevel;
		String warningClass;
		String warningWeather;
		String warningValidFrom;
		String warningValidTo;
		String warningTableId;
		Handler mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				// Any result other than NETWORK_AVAILABLE adds the grey "not loaded" placeholder.
				if (msg.what != ConnSupport.NETWORK_AVAILABLE) {
					addWarningsNotLoadedToFragment();
				}
			}
		};

		/**
		 * Captured when the task is built, so the task works on the view the warning fragment had
		 * at that moment.
		 */
		View fragView = mWarningFragment.getView();

		
		public WeatherWarningTaskOld(){
				hideWeatherWarningsAndStart();
		}
		
		/**
		 * The task executes only after the hide animation ends, so the list is cleared while it is
		 * off screen; with animations off or the view not visible it starts at once.
		 */
		private void hideWeatherWarningsAndStart(){
			if (!isCancelled()) {
				QLog.d("Display Weather warnings");
				if (fragView != null && fragView.getVisibility() == View.VISIBLE) {

					if (PreferencesConfig.isAnimationEnabled()) {
						Animation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
						anim.setDuration(200);
						anim.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								// Ignore
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								// Ignore
							}

							@Override
							public void onAnimationEnd(Animation animation) {

								fragView.setVisibility(View.GONE);
								startSelf();
							}
						});
						fragView.startAnimation(anim);

					} else {
						fragView.setVisibility(View.GONE);
						startSelf();
					}

				} else {
					startSelf();
				}
			}
		}
		private void startSelf(){
			// AsyncTask.execute throws on a task that was already started, so this starts only
			// from PENDING and never after a cancel.
			if (this.getStatus() == AsyncTask.Status.PENDING && !this.isCancelled()) {
				this.execute();
			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			if (!isCancelled()) {
				mWarningFragment.removeAllWarnings();
			}
		}

		@Override
		protected List<Cursor> doInBackground(Void... params) {

			if (isCancelled()) {
				QLog.d("halting doInBackground as task has been canceled");
				return null;
			}
			// The 500 ms pause lets a cancel from a quick follow-up swipe land before any query
			// runs; cancellation is checked on each side of it.
			SystemClock.sleep(500);
			if (isCancelled()) {
				QLog.d("halting doInBackground as task has been canceled");
				return null;
			}
			List<Cursor> weatherWarningEffectRegionsCursor = new ArrayList<Cursor>();
			// get all the warnings
			weatherWarningCursor = WeatherWarningProviderHelper.getAllWeatherWarningsCursor(DashboardCurrentActivity.this);
			// Builds one region cursor per warning row with a non-empty _id; onPostExecute then
			// walks that list and the warning cursor in step, one row per entry.
			if (weatherWarningCursor.getCount() > 0) {

				setCurrentRegion(mPageCurrentPage);
				if (mCurrentSiteRegion != null) {
					currentRegionCode = mCurrentSiteRegion.getCode();
				}
				// send the id to query the weatherwarningeffectedregion table
				while (weatherWarningCursor.moveToNext()) {
					if (isCancelled()) {
						QLog.d("halting doInBackground as task has been canceled");
						return null;
					}
					warningTableId = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("_id"));
					if (!StringSupport.isEmpty(warningTableId)) {
						weatherWarningEffectRegionsCursor.add(WeatherWarningProviderHelper.getWeatherWarningEffectedRegionsCursor(DashboardCurrentActivity.this, Long.valueOf(warningTableId)));
					}
				}
			} else {
				return null;
			}
			return weatherWarningEffectRegionsCursor;
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();

			QLog.d("WeatherWarningTask onCancelled");
		};

		@Override
		protected void onPostExecute(List<Cursor> result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				if (result == null) {
					// An empty warnings table leads to a network check with a 5000 ms timeout,
					// whose answer reaches mHandler.
					ConnSupport.isNetworkAvailable(mHandler, 5000,
							"http://www.selrara.gov.uk/public/data/PWSCache/mobileapp/Warnings/All");
				} else {
					// loop through all the effecting regions and the
					// weatherwarnings cursor together where the
					// region matches
				
					mLastWarningId = "";
					mLastWarningLevelNumber = 0;
					mCurrentWarningLevelNumber = 0;
		
					// Rewinds to before the first row so the moveToNext in the loop lands on row 0
					// for the first region cursor.
					weatherWarningCursor.moveToPosition(-1);
					for (Cursor cursor : result) {
						weatherWarningCursor.moveToNext();
						if (isCancelled()) {
							QLog.d("stoping onPostExecute of  weatherwarnings task as it's been canceled");
							return;
						}
						if (cursor.moveToFirst()) {

							warningId = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("warning_id"));
							effectedRegions = cursor.getString(cursor.getColumnIndexOrThrow("region_effected"));
							warningListId = cursor.getString(cursor.getColumnIndexOrThrow("weather_warning_id"));

							// The region column holds a comma-separated list, matched after
							// trimming and ignoring case: "ne, SE" matches a current code of "se".
							String[] effectedRegionsList = effectedRegions.split(",");

							for (String e : effectedRegionsList) {
								if (currentRegionCode.equalsIgnoreCase(e.trim())) {
									warningLevel = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("warning_level"));
									warningClass = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("warning_class"));
									warningWeather = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("weather_type"));
									warningValidFrom = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("valid_from"));
									warningValidTo = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("valid_to"));

									WeatherWarning weatherWarning = new WeatherWarning();
									weatherWarning.setmWarningListId(warningListId);
									weatherWarning.setmWarningId(warningTableId);
									weatherWarning.setmWarningLevel(warningLevel);
									weatherWarning.setmWarningClass(warningClass);
									weatherWarning.setmWeatherType(warningWeather);
									weatherWarning.setmValidFrom(warningValidFrom);
									weatherWarning.setmValidTo(warningValidTo);

									// A warning without a parsable end date is kept; one with an
									// end date is kept only while that date is in the future.
									if(weatherWarning.getValidToDate() != null ){
										if(weatherWarning.getValidToDate().after(new Date())){
											weatherWarningsForRegion.add(weatherWarning);
										}
									}else{
										weatherWarningsForRegion.add(weatherWarning);
									}

									
								}
							}

						}

					}

					displayWarningListInLog(weatherWarningsForRegion);


					
					
					// ONLY ONE OF EACH WARNING TYPE STORE THE HIGHEST VALUE
					// WARNING FOR EACH KIND
					Map<WeatherWarning.WEATHER_WARNING_TYPE, WeatherWarning> weatherMap = new HashMap<WeatherWarning.WEATHER_WARNING_TYPE, WeatherWarning>();
					// Keeps one warning per weather type. For two rain warnings at levels 2 and 3
					// the level 3 one wins; at equal levels the later valid-from wins, and if
					// either valid-from is missing the one seen first stays.
					for (WeatherWarning warning : weatherWarningsForRegion) {
						if (warning.getValidToDate() != null && System.currentTimeMillis() > warning.getValidToDate().getTime()) {
							QLog.d("warning not added because it has expired: valided to" + warning.getValidToDate());
							continue;
						}

						WeatherWarning.WEATHER_WARNING_TYPE currentType = warning.getWarningType();
						int currentLevel = warning.getWarningLevelVal();
						WeatherWarning currentHighestWarningForType = weatherMap.get(currentType);
						if (currentHighestWarningForType != null) {
							// compare the warning level
							if (currentLevel > currentHighestWarningForType.getWarningLevelVal()) {
								// higher, overwrite
								weatherMap.put(currentType, warning);
							} else if (currentLevel == currentHighestWarningForType.getWarningLevelVal()) {
								// equal, compare the from date ( newest goes on
								// top )
								if (warning.getValidFromDate() != null && currentHighestWarningForType.getValidFromDate() != null) {
									if (warning.getValidFromDate().after(currentHighestWarningForType.getValidFromDate())) {
										weatherMap.put(currentType, warning);
									}
								}

							}
						} else {
							weatherMap.put(currentType, warning);
						}
					}

					ArrayList<WeatherWarning> warnings = new ArrayList<WeatherWarning>(weatherMap.values());
					displayWarningListInLog(warnings);

					// Collections.sort is stable, so sorting by type and then by level leaves the
					// list in level order with type order kept among equal levels.
					Collections.sort(warnings, new WeatherWarning.WeatherWarningTypeComparator());
					Collections.sort(warnings, new WeatherWarning.WeatherWarningLevelComparator());

					displayWarningListInLog(warnings);
					
					if (!isCancelled()) {
						addWarningsToFragment(warnings);
					}
					if (PreferencesConfig.isAnimationEnabled()) {
						Animation anim;
						anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
						anim.setDuration(300);
						fragView.setVisibility(View.VISIBLE);
						fragView.startAnimation(anim);
					} else {
						fragView.setVisibility(View.VISIBLE);
					}
				}

			}
		}

		private void displayWarningListInLog(List<WeatherWarning> theList) {
			Iterator<WeatherWarning> it = theList.iterator();
			while (it.hasNext()) {
				WeatherWarning weatherWarning = it.next();
				QLog.i("WarningList Now: " + weatherWarning.getmWarningId() + " - " + weatherWarning.getmWarningLevel() + " - " + weatherWarning.getmValidFrom()
						+ " - " + weatherWarning.getmWeatherType());
			}
		}

		private int getWarningLevelPriority(String warningLevel) {
			// Maps YELLOW to 3, AMBER to 2 and any other level to 1, ignoring case.
			return warningLevel.equalsIgnoreCase("YELLOW") ? 3 : warningLevel.equalsIgnoreCase("AMBER") ? 2 : 1;
		}

		/**
		 * Adds each warning to the fragment and hides the no-connection button once the list has
		 * been added.
		 */
		private void addWarningsToFragment(List<WeatherWarning> weatherWarningsForRegion ) {
			
			Iterator<WeatherWarning> it = weatherWarningsForRegion.iterator();
			while (it.hasNext()) {
				WeatherWarning weatherWarning = it.next();
				mWarningFragment.addWarning(weatherWarning.getmWarningId(), weatherWarning.getmWarningListId(), weatherWarning.getmWarningLevel(),
						weatherWarning.getmWarningClass(), weatherWarning.getmWeatherType(), mCurrentSiteRegion, true, true);

			}
			
			mNoConnectionButton.setVisibility(View.GONE);

		}

		private void addWarningsNotLoadedToFragment() {

			// The animation, error message and no-connection button follow only when the fragment
			// accepts the grey placeholder.
			if (mWarningFragment.addWarning("", "", "GREY", "", "", mCurrentSiteRegion, false, true)) {

				if (PreferencesConfig.isAnimationEnabled()) {
					Animation anim;
					anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					anim.setDuration(300);
					fragView.setVisibility(View.VISIBLE);
					fragView.startAnimation(anim);
				} else {
					fragView.setVisibility(View.VISIBLE);
				}

				mDownloadErrorMessage = getResources().getString(R.string.service_no_site_forecast_available);
				mNoConnectionButton.setVisibility(View.VISIBLE);

			}
		}
	}
	/**
	 * A data update due in preferences overrides both flags and refreshes warnings and all saved
	 * sites, recording the update time. Otherwise a sites request does the same, a warnings-only
	 * request refreshes warnings without recording the time, and (false, false) with no update due
	 * requests nothing. Both refresh paths clear the two error flags first.
	 */
	private void runUpdateService(boolean sitesForced, boolean warningsForced) {
		// check whether we do need to
		boolean forceAll = PreferencesConfig.isDataUpdateRequired(mApp);
		if(forceAll) sitesForced=true;
		if (sitesForced ) {
			mIsWeatherWarningNotLoaded = false;
			mIsForecastDownloadError = false;
			QLog.i("actually running update");
			WeatherServiceHelper.updateWeatherWarnings(mApp);
			WeatherServiceHelper.updateAllSavedSites(mApp);	
			PreferencesConfig.setTimeOfLastUpdate(mApp);
		}else if(!forceAll && warningsForced){
			mIsWeatherWarningNotLoaded = false;
			mIsForecastDownloadError = false;
			WeatherServiceHelper.updateWeatherWarnings(mApp);
		}
	}

	@Override
	public void setTodayOffsetAndShowSubDailyForecast(int todayOffset) {
		
	}

	/**
	 * Lets the pager show the locations tab again, hides the five-day layout and removes the
	 * advert. An animated collapse goes through setCurrentForecastLevel, which refreshes the other
	 * pages and the title; a quiet one only stores the level.
	 */
	@Override
	public void hideFiveDayForecast(boolean shouldAnimate, View rootView) {
		mCurrentForecastPagerAdapter.setHideLocationsTab(false);
		LinearLayout fiveDayForecast = (LinearLayout) rootView.findViewById(R.id.fragment_current_site_forecast_fiveday_layout);
		fiveDayForecast.setVisibility(View.GONE);
		mFiveDayForecastExpanded = false;
		hideAdvert(shouldAnimate);
		if(shouldAnimate){
			if (PreferencesConfig.isAnimationEnabled()) {
				Animation slideDownFiveDay = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
				slideDownFiveDay.setDuration(400);
				fiveDayForecast.startAnimation(slideDownFiveDay);
			}
		}
		if(shouldAnimate){
			setCurrentForecastLevel(CurrentForecastFragment.FORECAST_LEVEL.FORECAST_LEVEL_CURRENT, true);
		}else{
			mCurrentForecastLevel = CurrentForecastFragment.FORECAST_LEVEL.FORECAST_LEVEL_CURRENT;
		}
		
		
	}

	
	@Override
	public void showFiveDayForecast(boolean shouldAnimate, View rootView,  final ForecastAnimationListener listener) {
		if(!mSubDayForecastExpanded){
			mCurrentForecastPagerAdapter.setHideLocationsTab(true);
			mPageIndicator.invalidate();
			LinearLayout fiveDayForecast = null;
			if(rootView != null){
				fiveDayForecast = (LinearLayout) rootView.findViewById(R.id.fragment_current_site_forecast_fiveday_layout);
			}
				aq.id(fiveDayForecast).visible();
				
			if(shouldAnimate){
				if (PreferencesConfig.isAnimationEnabled()) {
					SLIDE_UP_ANIMATION.setAnimationListener(new Animation.AnimationListener() {
	
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {

							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								listener.fiveDayAnimationComplete();
							}
						});
					if (!mFiveDayForecastExpanded) {
	
						aq.id(fiveDayForecast).animate(SLIDE_UP_ANIMATION);
						mFiveDayForecastExpanded = true;
						
					}
					
				}else{
					mFiveDayForecastExpanded = true;
					listener.fiveDayAnimationComplete();
				}
			}else{
				mFiveDayForecastExpanded = true;
				showAdvert(shouldAnimate);
				listener.fiveDayAnimationComplete();
			}
			if(shouldAnimate){
				setCurrentForecastLevel(CurrentForecastFragment.FORECAST_LEVEL.FORECAST_LEVEL_FIVE_DAY , true);
			}else{
				mCurrentForecastLevel = CurrentForecastFragment.FORECAST_LEVEL.FORECAST_LEVEL_FIVE_DAY;
			}
		}
	}
	
	@Override
	public void showSubDayForecast(boolean shouldAnimate, View root, final ForecastAnimationListener listener) {
		QLog.i("SHOW SUB DAY FORECAST > animation start - "+shouldAnimate);
			hideAdvert(false);
			final RelativeLayout subdayforecast = (RelativeLayout) root.findViewById(R.id.fragment_current_site_forecast_subday_layout);
			final ListView fiveDayForecast = (ListView) root.findViewById(R.id.fragment_current_site_forecast_fiveday_listview);
			
				aq.id(subdayforecast).visible();
			
			if(shouldAnimate){
				
				if (PreferencesConfig.isAnimationEnabled()) {
					
					SLIDE_UP_ANIMATION.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {

						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							aq.id(fiveDayForecast).gone();
							fiveDayForecast.setVisibility(View.GONE);
							showAdvert(shouldAnimate);
							listener.subDayAnimationComplete();
						}
					});
				
					
					if (!mSubDayForecastExpanded) {
						SLIDE_UP_ANIMATION.setDuration(800);
						aq.id(subdayforecast).animate(SLIDE_UP_ANIMATION);
						mSubDayForecastExpanded = true;
					}
				}else {

					showAdvert(shouldAnimate);
					mSubDayForecastExpanded = true;
					listener.subDayAnimationComplete();
				}
			}else{
				
				mSubDayForecastExpanded =true;
				fiveDayForecast.setVisibility(View.GONE);
				listener.subDayAnimationComplete();
			}
			if(shouldAnimate){
				setCurrentForecastLevel(CurrentForecastFragment.FORECAST_LEVEL.FORECAST_LEVEL_SUB_DAY , true);
			}else{
				mCurrentForecastLevel = CurrentForecastFragment.FORECAST_LEVEL.FORECAST_LEVEL_SUB_DAY;
			}
			QLog.i("SHOW SUB DAY FORECAST > animation end");
	}
				
	@Override
	public void hideSubDayForecast(boolean shouldAnimate, View root) {
		final RelativeLayout subDayforecast = (RelativeLayout) root.findViewById(R.id.fragment_current_site_forecast_subday_layout);
		final ListView fiveDayForecast = (ListView) root.findViewById(R.id.fragment_current_site_forecast_fiveday_listview);
		
		fiveDayForecast.setVisibility(View.VISIBLE);
		subDayforecast.setVisibility(View.GONE);
		mSubDayForecastExpanded = false;
		if(shouldAnimate){
			if (PreferencesConfig.isAnimationEnabled()) {
				Animation slideDownSubDay = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
				slideDownSubDay.setDuration(400);
				slideDownSubDay.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						hideAdvert(shouldAnimate);
					}
				});
				subDayforecast.startAnimation(slideDownSubDay);
				
				
				mSubDayForecastExpanded = false;

			} else {
				
				mSubDayForecastExpanded = false;
				hideAdvert(shouldAnimate);
			}
		}
		if(shouldAnimate){
			setCurrentForecastLevel(CurrentForecastFragment.FORECAST_LEVEL.FORECAST_LEVEL_FIVE_DAY , true);
		}else{
			mCurrentForecastLevel = CurrentForecastFragment.FORECAST_LEVEL.FORECAST_LEVEL_FIVE_DAY;
		}
	}

	/**
	 * Creates the advert fragment only once per attachment and adds it hidden. It is shown when
	 * the advertiser loads and hidden when it fails, and commitAllowingStateLoss keeps those late
	 * commits from throwing after the state has been saved.
	 */
	private void showAdvert(boolean shouldAnimate) {
		if(mAdvertFragment == null){
			mAdvertFragment = new AdvertFragment();
			mAdvertFragment.setAdvertiserListener(new Advertiser.AdvertiserListener() {
				
				@Override
				public void onAdvertiserLoaded(Advertiser<?, ?> advertiser) {
					if(getSupportFragmentManager() != null){
	
						getSupportFragmentManager().beginTransaction().show(mAdvertFragment).commitAllowingStateLoss();
					}
				}
				
				@Override
				public void onAdvertiserFailed(Advertiser<?, ?> advertiser) {
					if(getSupportFragmentManager() != null){
	
						getSupportFragmentManager().beginTransaction().hide(mAdvertFragment).commitAllowingStateLoss();
					}
				}
			});
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.activity_dashboard_ad_container , mAdvertFragment, FRAG_TAG_ADVERT);
			ft.hide(mAdvertFragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Removing the fragment and nulling the field means the next showAdvert builds a new one.
	 */
	private void hideAdvert(boolean shouldAnimate) {
		if(mAdvertFragment != null){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(mAdvertFragment);
			ft.commit();
			mAdvertFragment = null;
		}
	}
	private boolean isAdvertShowing(){
		// False while no advert fragment is attached, whatever it last reported.
		return mAdvertFragment != null && mAdvertFragment.isAdvertShowing();
	}
	
	/**
	 * Day chosen for the sub-day forecast, set by fragments through setCurrentSubDailyDate and
	 * read when the action bar title is built.
	 */
	private Calendar mSubDailyDate;
	
	
	public void setCurrentSubDailyDate(Calendar dayDate){
		
		mSubDailyDate = dayDate;

	}
	
	

	
	@Override
	public void onBackPressed() {
		// Finds the shown page's view through a tag equal to the current site id, then collapses
		// the innermost open view (sub-day before five-day) before Back is allowed to leave.
		long currentSiteId = getCurrentSiteId();
		View root = mViewPager.findViewWithTag(currentSiteId);
		if(root != null){
			RelativeLayout subdayforecast = (RelativeLayout) root.findViewById(R.id.fragment_current_site_forecast_subday_layout);
			if ( subdayforecast.getVisibility() == View.VISIBLE) {
				// collapse the sub-daily forecast instead of leaving
				hideSubDayForecast(true, root);
				return;
			}
			LinearLayout fiveDayforecast = (LinearLayout) root.findViewById(R.id.fragment_current_site_forecast_fiveday_layout);
			if ( fiveDayforecast.getVisibility() == View.VISIBLE) {
				// collapse the 5 day forecast instead of leaving
				hideFiveDayForecast(true, root);
				return;
			}
		}
		super.onBackPressed();
	}
	
	private void presentErrorMessage(Context context, String message) {
		// Retry forces a full refresh in the background. Both buttons clear the builder field, and
		// while it is set the error broadcast leaves the no-connection button alone.
		mErrorAlertDialogBuilder = new AlertDialog.Builder(context);
		mErrorAlertDialogBuilder.setMessage(message).setPositiveButton("Retry", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mErrorAlertDialogBuilder = null;
				Toast.makeText(mApp, "Weather forecasts will be refreshed in the background", Toast.LENGTH_LONG).show();
				runUpdateService(true, false);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mErrorAlertDialogBuilder = null;
			}
		}).show();
	}
	/**
	 * Loads warnings for the shown site's region and hands them to the warning fragment. It is
	 * started by its own constructor, reads the tables in the background after a short pause, and
	 * in onPostExecute keeps one warning per type, plus at most one still-valid warning for
	 * another region. It closes every cursor it opened on each exit path.
	 */
	private class WeatherWarningTask extends AsyncTask<Void, Void, List<Cursor>> {

		Cursor weatherWarningCursor;
		int mCurrentWarningLevelNumber;
		int mLastWarningLevelNumber;
		String effectedRegions;
		String currentRegionCode = "";
		/**
		 * First region code, other than the current one, of a still-valid warning seen before any
		 * match; it labels the single entry that may go into the other-region list below.
		 */
		String validWarningCode = "";
		List<WeatherWarning> weatherWarningsForRegion = new ArrayList<WeatherWarning>();
		List<WeatherWarning> weatherWarningsForUK = new ArrayList<WeatherWarning>();
		String mLastWarningId;
		String warningId;
		String warningListId;
		String warningLevel;
		String warningClass;
		String warningWeather;
		String warningValidFrom;
		String warningValidTo;
		String warningTableId;
		Handler mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != ConnSupport.NETWORK_AVAILABLE) {
					addWarningsNotLoadedToFragment();
				}else{
					if(ApplicationSelraRa.getInstance().IsWeatherWarningHttpError()){
						addWarningsNotLoadedToFragment();
					}else{
						mWarningFragment.greenOutNewWarnings();
						mWarningFragment.addWarningMessage("No warnings issued");
					}
				}
			}
		};

		View fragView = mWarningFragment.getView();

		
		public WeatherWarningTask(){
				hideWeatherWarningsAndStart();
		}
		
		private void hideWeatherWarningsAndStart(){
			// For an international site with no notification region, warnings are switched off in
			// the fragment, the map button is hidden and the task never executes.
			if (!isCancelled()) {
				QLog.d("Display Weather warnings");
				if (fragView != null) {
					if(isCurrentSiteInternational() && warningsOverideRegion == null ){
						QLog.i("NO need to start warnings ");
						mWarningFragment.toggleWarnings(true);
						mActionBarMapButton.setVisibility(View.GONE);
					}else{
						QLog.i("EVERY need to start warnings ");
						mWarningFragment.toggleWarnings(false);
						mActionBarMapButton.setVisibility(View.VISIBLE);
						startSelf();
					}
				}
			}
		}
		private void showAllNewWarnings(boolean firstTime){
			PreferencesConfig.isAnimationEnabled();
			fragView.setVisibility(firstTime ? View.VISIBLE : View.GONE );
		}
		private void startSelf(){
			if (this.getStatus() == AsyncTask.Status.PENDING && !this.isCancelled()) {
				this.execute();
			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			if (!isCancelled()) {
				mWarningFragment.resetAllNewWarnings();
			}
		}

		@Override
		protected List<Cursor> doInBackground(Void... params) {

			QLog.i("LIST function in warnings TASk");
			if (isCancelled()) {
				QLog.d("halting doInBackground as task has been canceled");
				return null;
			}
			SystemClock.sleep(500);
			if (isCancelled()) {
				QLog.d("halting doInBackground as task has been canceled");
				return null;
			}
			List<Cursor> weatherWarningEffectRegionsCursor = new ArrayList<Cursor>();
			// get all the warnings
			weatherWarningCursor = WeatherWarningProviderHelper.getAllWeatherWarningsCursor(DashboardCurrentActivity.this);
			QLog.i("LIST WWC count "+weatherWarningCursor.getCount());
			// Warnings are queried only when the table has rows; an empty table returns null and
			// triggers the network check in onPostExecute.
			if (weatherWarningCursor.getCount() > 0) {

				setCurrentRegion(mPageCurrentPage);
				// The notification region wins over the site region, but only when the site region
				// is known; otherwise the code stays empty and matches no region.
				if (mCurrentSiteRegion != null) {
					if(warningsOverideRegion != null){
						currentRegionCode = warningsOverideRegion.getCode();
					}else{
						currentRegionCode = mCurrentSiteRegion.getCode();
					}
				}
				// send the id to query the weatherwarningeffectedregion table
				while (weatherWarningCursor.moveToNext()) {
					if (isCancelled()) {
						// Closes the warning cursor here, because onPostExecute doesn't run after
						// a cancel.
						if(weatherWarningCursor != null){
							weatherWarningCursor.close();
						}
						QLog.d("halting doInBackground as task has been canceled");
						return null;
					}
					warningTableId = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("_id"));
					if (!StringSupport.isEmpty(warningTableId)) {
						weatherWarningEffectRegionsCursor.add(WeatherWarningProviderHelper.getWeatherWarningEffectedRegionsCursor(DashboardCurrentActivity.this, Long.valueOf(warningTableId)));
					}
				}
			} else {
				return null;
			}
			return weatherWarningEffectRegionsCursor;
		}

		@Override
		protected void onCancelled() {
			if(weatherWarningCursor != null){
				weatherWarningCursor.close();
			}
			super.onCancelled();
			QLog.d("WeatherWarningTask onCancelled");
		};

		@Override
		protected void onPostExecute(List<Cursor> result) {
			super.onPostExecute(result);
			// A null result here means the warnings table was empty, so the warning behind the
			// notification can't be shown; the region is dropped and the user is told.
			if(result == null && warningsOverideRegion != null){
				//warning not found
				QLog.i("toasty");
				warningsOverideRegion = null;
				Toast.makeText(mApp,	"NOTIFICATIONS\nThe warning that triggered this notifcation can not be found." , Toast.LENGTH_LONG).show();
			}

			// True until the first region match; while it is true and no other-region warning has
			// been taken, a still-valid warning for another region is kept. With current region
			// "se", a warning for "nw,ne" seen first becomes the single other-region entry, with
			// code "nw".
			boolean overide = true;
			if (isCancelled()) {
				if(weatherWarningCursor != null){
					weatherWarningCursor.close();
				}
			}else if (result == null ) {
				if(weatherWarningCursor != null){
					weatherWarningCursor.close();
				}
				// Builds the warnings URL with the app's query string, then checks reachability
				// with a 5000 ms timeout; the answer goes to mHandler.
				String warningUrl = "http://www.selrara.gov.uk/public/data/PWSCache/mobileapp/Warnings/All"+Utils.getSelraRaUrlQueryString(getApplicationContext(), false);
				ConnSupport.isNetworkAvailable(mHandler, 5000, warningUrl);
			} else {
				// loop through all the effecting regions and the
				// weatherwarnings cursor together where the
				// region matches
			
				mLastWarningId = "";
				mLastWarningLevelNumber = 0;
				mCurrentWarningLevelNumber = 0;
	
				weatherWarningCursor.moveToPosition(-1);
				for (Cursor cursor : result) {
					weatherWarningCursor.moveToNext();
					if (isCancelled()) {
						if(weatherWarningCursor != null){
							weatherWarningCursor.close();
						}
						QLog.d("stoping onPostExecute of  weatherwarnings task as it's been canceled");
						return;
					}
					QLog.i("CURRENT REGINO CODE "+currentRegionCode);
					if (cursor.moveToFirst()) {

						warningId = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("warning_id"));
						effectedRegions = cursor.getString(cursor.getColumnIndexOrThrow("region_effected"));
						warningListId = cursor.getString(cursor.getColumnIndexOrThrow("weather_warning_id"));

						String[] effectedRegionsList = effectedRegions.split(",");

						for (String e : effectedRegionsList) {
							if (currentRegionCode.equalsIgnoreCase(e.trim())) {
								overide=false;
								warningLevel = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("warning_level"));
								warningClass = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("warning_class"));
								warningWeather = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("weather_type"));
								warningValidFrom = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("valid_from"));
								warningValidTo = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("valid_to"));

								WeatherWarning weatherWarning = new WeatherWarning();
								weatherWarning.setmWarningListId(warningListId);
								weatherWarning.setmWarningId(weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("_id")));
								weatherWarning.setmWarningLevel(warningLevel);
								weatherWarning.setmWarningClass(warningClass);
								weatherWarning.setmWeatherType(warningWeather);
								weatherWarning.setmValidFrom(warningValidFrom);
								weatherWarning.setmValidTo(warningValidTo);

								if(weatherWarning.getValidToDate() != null ){
									if(weatherWarning.getValidToDate().after(new Date())){
										weatherWarningsForRegion.add(weatherWarning);
									}
								}else{
									weatherWarningsForRegion.add(weatherWarning);
								}

								
							}else if(overide && validWarningCode.length() == 0){
								warningLevel = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("warning_level"));
								warningClass = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("warning_class"));
								warningWeather = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("weather_type"));
								warningValidFrom = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("valid_from"));
								warningValidTo = weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("valid_to"));

								WeatherWarning weatherWarning = new WeatherWarning();
								weatherWarning.setmWarningListId(warningListId);
								weatherWarning.setmWarningId(weatherWarningCursor.getString(weatherWarningCursor.getColumnIndexOrThrow("_id")));
								weatherWarning.setmWarningLevel(warningLevel);
								weatherWarning.setmWarningClass(warningClass);
								weatherWarning.setmWeatherType(warningWeather);
								weatherWarning.setmValidFrom(warningValidFrom);
								weatherWarning.setmValidTo(warningValidTo);
								
								if(weatherWarning.getValidToDate() == null || weatherWarning.getValidToDate().after(new Date())){
									validWarningCode = e.trim();
									weatherWarningsForUK.add(weatherWarning);
								}
							}
						}

					}
					// Each region cursor is closed after its row is processed, and the warning
					// cursor once the loop ends.
					cursor.close();

				}
				weatherWarningCursor.close();
				if(warningsOverideRegion != null){
					QLog.i("size of warnigns found for "+ warningsOverideRegion.getCode()+" is "+weatherWarningsForRegion.size());
				}

				// With nothing for the region the fragment gets the no-warnings message, yet the
				// empty list and the other-region list are still passed on below.
				if(weatherWarningsForRegion.size() == 0){
					mWarningFragment.greenOutNewWarnings();
					mWarningFragment.addWarningMessage("No warnings issued");
				}

				
				// ONLY ONE OF EACH WARNING TYPE STORE THE HIGHEST VALUE
				// WARNING FOR EACH KIND
				Map<WeatherWarning.WEATHER_WARNING_TYPE, WeatherWarning> weatherMap = new HashMap<WeatherWarning.WEATHER_WARNING_TYPE, WeatherWarning>();
				// Same reduction to one warning per type: two wind warnings at equal level valid
				// from 09:00 and 12:00 leave the 12:00 one.
				for (WeatherWarning warning : weatherWarningsForRegion) {
					if (warning.getValidToDate() != null && System.currentTimeMillis() > warning.getValidToDate().getTime()) {
						QLog.d("warning not added because it has expired: valided to" + warning.getValidToDate());
						continue;
					}

					WeatherWarning.WEATHER_WARNING_TYPE currentType = warning.getWarningType();
					int currentLevel = warning.getWarningLevelVal();
					WeatherWarning currentHighestWarningForType = weatherMap.get(currentType);
					
					if (currentHighestWarningForType != null) {
						
						// compare the warning level

						if (currentLevel > currentHighestWarningForType.getWarningLevelVal()) {
							// higher, overwrite
							weatherMap.put(currentType, warning);
						} else if (currentLevel == currentHighestWarningForType.getWarningLevelVal() && warning.getValidFromDate() != null && currentHighestWarningForType.getValidFromDate() != null) {
							// equal, compare the from date ( newest goes on top )
							boolean thisWarningIsLaterThanStored = warning.getValidFromDate().after(currentHighestWarningForType.getValidFromDate());
							if (thisWarningIsLaterThanStored) {
								weatherMap.put(currentType, warning);
							}

						}
					} else {
						weatherMap.put(currentType, warning);
					}
				}

				ArrayList<WeatherWarning> warnings = new ArrayList<WeatherWarning>(weatherMap.values());

				// The sort is stable, so the second, level sort decides the order and type order
				// breaks ties.
				Collections.sort(warnings, new WeatherWarning.WeatherWarningTypeComparator());
				Collections.sort(warnings, new WeatherWarning.WeatherWarningLevelComparator());
				
				if (!isCancelled()) {
					addWarningsToFragment(warnings, weatherWarningsForUK, validWarningCode);
				}
			}

		}

		private void displayWarningListInLog(List<WeatherWarning> theList) {
			Iterator<WeatherWarning> it = theList.iterator();
			while (it.hasNext()) {
				WeatherWarning weatherWarning = it.next();
				QLog.i("WarningList Now: " + weatherWarning.getmWarningId() + " - " + weatherWarning.getmWarningLevel() + " - " + weatherWarning.getmValidFrom()
						+ " - " + weatherWarning.getmWeatherType());
			}
		}

		private int getWarningLevelPriority(String warningLevel) {
			return warningLevel.equalsIgnoreCase("YELLOW") ? 3 : warningLevel.equalsIgnoreCase("AMBER") ? 2 : 1;
		}

		private void addWarningsToFragment(List<WeatherWarning> weatherWarningsForRegion, List<WeatherWarning> weatherWarningsForUK, String validCode) {
			mWarningFragment.greenOutNewWarnings();
			// The notification region is used for this one delivery only; clearing it lets later
			// pages use their own site region.
			mWarningFragment.addWarnings(weatherWarningsForRegion, mCurrentSiteRegion, warningsOverideRegion, weatherWarningsForUK,validCode );
			warningsOverideRegion = null;
			// A forecast download error keeps the no-connection button visible even though
			// warnings loaded.
			if(!mIsForecastDownloadError){
				mNoConnectionButton.setVisibility(View.GONE);
			}

		}

		private void addWarningsNotLoadedToFragment() {
			// Marks warnings as not loaded, shows the message with greyed entries and points the
			// no-connection button at the forecast-unavailable text.
			mIsWeatherWarningNotLoaded = true;
			
			mWarningFragment.addWarningMessage("Warnings could not be loaded");
			mWarningFragment.greyOutNewWarnings();
			mDownloadErrorMessage = getResources().getString(R.string.service_no_site_forecast_available);
			mNoConnectionButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Found by id in onCreate and used by both warning tasks and the page-change listener.
	 */
	private WarningFragment mWarningFragment;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Set by the preference listener and cleared in onResume after every page has been refreshed.
	 */
	private boolean unitsChanged;
	/**
	 * Units recorded at the end of each onResume.
	 */
	private String mTempUnit;
	private String mWindUnit;
	/**
	 * Cleared in onPause, so each onResume checks the widget extra again.
	 */
	private boolean mIsPageSetFromWidget;
	private int mTodayOffset;
	/**
	 * A change to wind speed, temperature or location check flags a refresh for the next onResume;
	 * a temperature change also starts the widget update service with "updateData" set to true.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mOnSettingUnitChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			String windSpeedPrefKey = getString(R.string.pref_wind_speed_key);
			String tempPrefKey = getString(R.string.pref_temperature_key);
			String locationCheckPrefKey = getString(R.string.pref_location_check_key);
			
			if (windSpeedPrefKey.equals(key) || tempPrefKey.equals(key) || locationCheckPrefKey.equals(key)) {
				unitsChanged = true;
				if (tempPrefKey.equals(key)) {
					Intent refreshWidgetIntent = new Intent(mApp, WidgetUpdateService.class);
					refreshWidgetIntent.putExtra("updateData", true);
					startService(refreshWidgetIntent);
				}
				if (locationCheckPrefKey.equals(key)) {
										
				}
			}
		}
	};
	public void setTodayOffset(int todayOffset) {
		mTodayOffset=todayOffset;
	}
	public int getTodayOffset() {
		return mTodayOffset;
	}
}
