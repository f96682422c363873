/*
 * Shows the weather forecast for one saved site as a page that can open in three levels: a
 * one-cell overview, a five-day list and a sub-daily list for one chosen day. Three cursor loaders
 * that share one callback object feed these levels: the overview loader fills the summary through
 * populateView, and the five-day and sub-daily loaders swap cursors into two CursorAdapter
 * subclasses. The hosting DashboardCurrentActivity decides which level to show and holds the
 * chosen day offset, and the fragment reaches it through ForecastFragmentCallback and casts. A
 * ContentObserver, registered in onStart, forces running loaders to reload when the site's day
 * forecasts change. The unit strings and the sub-daily weekday are static, so every instance of
 * this fragment shares them.
 */
package uk.gov.selrara.android.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.Consts;
import uk.gov.selrara.android.DashboardCurrentActivity;
import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.UserSitesActivity;
import uk.gov.selrara.android.customviews.RotatingImageView;
import uk.gov.selrara.android.customviews.VerticalGradientTextView;
import uk.gov.selrara.android.provider.DayForecastProvider;
import uk.gov.selrara.android.provider.DayForecastSummaryProvider;
import uk.gov.selrara.android.provider.ForecastProviderHelper;
import uk.gov.selrara.android.provider.ForecastsProvider;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.Utils;
import uk.gov.selrara.android.utils.WeatherDataHelper;

/**
 * A ViewPager page bound to one site id, which newInstance passes in its arguments bundle;
 * onActivityCreated reads the arguments and starts the overview loader.
 */
public class CurrentForecastFragment extends Fragment
{
  /**
   * The depth of forecast a page shows; updateForecastLevels reads the wanted level from the
   * activity and stores it in mCurrentForecastLevel.
   */
  public enum FORECAST_LEVEL
  {
    FORECAST_LEVEL_CURRENT, // One cell overview
    FORECAST_LEVEL_FIVE_DAY, // 5 day overview
    FORECAST_LEVEL_SUB_DAY
    // Sub daily forecast
  }

  /**
   * Ids of the loaders in getLoaderManager(); onCreateLoader, onLoadFinished and onLoaderReset all
   * switch on these values.
   */
  public interface LoaderIds
  {
    public static final int FORECAST_LOADER_ID         = 0;
    public static final int FIVEDAY_FORECAST_LOADER_ID = 1;
    public static final int SUBDAY_FORECAST_LOADER_ID  = 2;
  }

  /**
   * The overview loader waits this long, in milliseconds (30 seconds), before the loading spinner
   * is replaced by the no-connection error text.
   */
  private static final long                                SHOW_NO_CONNECTION_DELAY                  = 30000;
  private static final long                                RESTART_CURRENT_FORECAST_LOADER_DELAY = 7000;

  /**
   * Gust thresholds in metres per second; each is passed through Utils.convertMeterPerSecond into
   * the user's wind unit before populateViews compares it with the row's gust and wind speeds.
   */
  public static final float                                GUST_DISPLAY_LEVEL_MPS                    = 5.15f;
  private static final float                               GUST_DISPLAY_TOP_LEVEL_MPS                = 12.87f;
  /**
   * Columns the overview and five-day loaders ask for from the day forecast summary provider; both
   * adapters and populateView look up these names with getColumnIndex, so a name removed here
   * makes those lookups return -1.
   */
  private static final String[]                            FIVEDAY_FORECAST_SUMMARY_PROJECTION       = {
      "_id",
      "forecast_temperature",
      "forecast_weather_type",
      "day_date",
      "forecast_feels_like_temperature",
      "day_forecast_id",
      "forecast_max_uv_index",
      "forecast_wind_direction",
      "forecast_wind_speed",
      "forecast_wind_gust",
      "forecast_visibility",
      "forecast_rain_probability",
      "sunrise_time",
      "sunset_time",
      "forecast_type"        };

  /**
   * Columns for one site's sub-daily rows, read by SubDailyForecastAdapter.populateViews with
   * getColumnIndexOrThrow, so a column missing here throws at bind time.
   */
  private static final String[]                            SUB_DAILY_FORECAST_PROJECTION             = {
      "_id",
      "day_forecast_id",
      "temperature",
      "forecast_time",
      "feels_like_temperature",
      "weather_type",
      "max_uv_index",
      "wind_speed",
      "wind_direction",
      "visibility",
      "rain_probability",
      "wind_gust",
      "screen_relative_humidity"       };
  /**
   * Matches rows whose forecast_time falls on the one date bound as the single selection argument,
   * which the sub-daily loader sets as an ISO date string.
   */
  private static final String                              SUB_DAILY_SELECTION                       = "date(forecast_time) = date(?)";
  private static final String                              ORDER_BY_TIME                             = "time(forecast_time) ASC";
  /**
   * These formatters are static, so every fragment instance shares them, and they use the default
   * locale and time zone.
   */
  private static final SimpleDateFormat                    mWeekDayFormatter                         = new SimpleDateFormat("EEEE");
  private static final SimpleDateFormat                    mTimeFormatterOutNew                      = new SimpleDateFormat("HH:mm");
  private final static SimpleDateFormat                    mDayDateFormatterOut                           = new SimpleDateFormat("EEE dd MMM");
  /**
   * Static, so it reports the state of whichever fragment instance last started or finished a
   * load, not only this page.
   */
  private static boolean                                   mForecastLoaderRunning;
  private static final ApplicationSelraRa                mApp                                      = ApplicationSelraRa.get();
  /**
   * Read again from preferences in both onCreate and onResume so that both adapters and
   * populateView pick up a unit change made while the page was stopped; only "c" (any case)
   * selects Celsius.
   */
  private static String                                    mTempUnit;
  private static String                                    mWindUnit;
  /**
   * Full weekday name of the day last tapped in a five-day list; showSubDayForecast copies it into
   * the sub-daily header.
   */
  private static String                                    mSubDailyWeekDay;

  // Current forecast layout items
  private RelativeLayout                                   mCurrentForecastLayout;
  private ImageView                                        mForecastWeatherIcon;
  private ProgressBar                                      mProgressSpinnerWeatherIcon;
  private TextView                                         mSitesErrorText;
  private TextView                                         mForecastWeatherSummaryText;
  private TextView                                         mForecastWeatherTimeText;
  private RelativeLayout                                   mNoSavedSitesTextLayout;
  private ImageView                                        mNoSaveSitesPreviousArrow;
  private ImageView                                        mNoSaveSitesPreviousArrowBlankSite;
  private LinearLayout                                     mProgressSpinnerLayout;
  private RelativeLayout                                   mCurrentForecastParentLayout;
  private ImageView                                        mCurrentSiteExpandImageView;
  private RelativeLayout                                   mSubdayHeader;
  private ProgressBar                                      mSubdayProgressBar;
  private TextView                                         mForecastSiteNameTextSB;
  private TextView                                         mForecastWeatherTimeTextSD;
  private SubDailyForecastAdapter                          mSubDayAdapter;
  private Button                                           mNoConnectionButton;
  private ForecastFragmentCallback                         mForecastFragmentCallback;
  private ProgressBar                                      mFiveDayForecastProgress;
  private RelativeLayout                                   mFiveDayHeader;
  private LinearLayout                                     mFiveDayLayout;
  private TextView                                         mForecastSiteNameTextFD;
  private TextView                                         mForecastWeatherTimeTextFD;
  private ListView                                         mFiveDayListView;
  private ListView                                         mSubDayListView;
  /**
   * One observer per fragment. It is registered in onStart and unregistered in onStop.
   */
  private final DayForecastObserver                        mFiveDayForecastObs                       = new DayForecastObserver(null);
  private String                                           mForecastSummaryText;
  private CharSequence                                     mTempMaxMinText;
  /**
   * Kept empty until populateView runs, and the share methods return an empty string while it or
   * mForecastTemp is still empty.
   */
  private String                                           mWeatherInfo                   = "";
  private long                                             mSiteId;
  private String                                           mSiteName;
  private View                                             mView;
  /**
   * Changed by updateForecastLevels, by the show methods and by header taps; the activity can read
   * it through getCurrentForLevel.
   */
  private FORECAST_LEVEL                                   mCurrentForecastLevel                     = FORECAST_LEVEL.FORECAST_LEVEL_CURRENT;
  private FiveDayForecastAdapter                           mFiveDayAdapter;
  private Handler                                          mRestartCurrentForecastLoaderHandler;
  /**
   * Mirrors the last flag given to updateForecastLevels; while true that method skips starting any
   * loader.
   */
  private boolean                                          mIsCurrentlyUpdatingBackgroundData;
  /**
   * Non-null only while a no-connection task is pending; this stops later empty overview results
   * from posting more than one delayed task.
   */
  private Handler                                          mNoConnectionHandler;
  private String                                           mForecastTemp                  = "";

  /**
   * Builds a page for one site and stores its id, its name and an "international" flag in the
   * arguments bundle. The flag is true only when the site's region code equals "xx", ignoring
   * case. The region lookup runs here on the application context, so the site must already exist
   * in the sites provider.
   */
  public static CurrentForecastFragment newInstance(long id, String name)
  {
    QLog.i("Get Item instantiating fragment for site: " + name);
    CurrentForecastFragment fragForecast = new CurrentForecastFragment();
    Bundle args = new Bundle(2);
    args.putLong(BaseColumns._ID, id);
    args.putString("name", name);
    args.putSerializable("international", SitesProviderHelper.getSiteRegion(mApp, id).getCode().equalsIgnoreCase("xx") ? true : false);
    fragForecast.setArguments(args);
    return fragForecast;
  }

  protected static final String EXTRA_FIVEDAY_FORECAST_PAGE = "fivedayforecastpage";
  protected static final String EXTRA_TODAY_OFFSET          = "fivedayforecastoffset";
  private final String[] weekdays={"","Sun ","Mon ","Tue ","Wed ","Thu ","Fri ","Sat "};
  /**
   * Offset for the site in milliseconds, read in onCreateView; modifyTime adds it to sunrise and
   * sunset times for international sites.
   */
  Long mCurrentOffset;
  
  /**
   * Recomputed in onCreateView from the site's region, not from the "international" argument; it
   * chooses the time zone handling for sunrise, sunset and sub-daily times and the overview
   * labels.
   */
  Boolean isInternational = false;
  /**
   * Returns the static flag shared by all instances, which onCreateLoader sets to true and
   * onLoadFinished clears.
   */
  public boolean isForecastLoaderRunning()
  {
    return mForecastLoaderRunning;
  }

  /**
   * Binds the host activity as the callback that runs the show and hide animations. An activity
   * that does not implement ForecastFragmentCallback fails here with a ClassCastException that
   * names it.
   */
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      mForecastFragmentCallback = (ForecastFragmentCallback) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.getClass() + " must implement " + ForecastFragmentCallback.class.getSimpleName());
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mTempUnit = PreferencesConfig.getTemperatureUnit();
    mWindUnit = PreferencesConfig.getWindSpeedUnit();
  }

  /**
   * Inflates the page layout and resolves this site's id, region and offset from the providers
   * before any view lookup runs. The view is tagged with the site id so that pager code can match
   * a page view to its site.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {

    View v = inflater.inflate(R.layout.fragment_current_site_forecast, container, false);
    mSiteId = getArguments().getLong(BaseColumns._ID);
    isInternational = SitesProviderHelper.getSiteRegion(mApp, mSiteId).getCode().equalsIgnoreCase("xx") ? true : false;
    mCurrentOffset = SitesProviderHelper.getSiteOffset(mApp, mSiteId); 
    QLog.v("VIEW "+mSiteId + " " + isInternational   + " " + mCurrentOffset);
    v.setTag(mSiteId);
    return v;
  }

  /**
   * Caches every widget that later methods use. This must run before onActivityCreated, which sets
   * adapters on the two list views. The no-connection button is looked up in the activity, not in
   * this page, because it belongs to the action bar.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    mView = view;
    mSubDayListView = (ListView) view.findViewById(R.id.fragment_current_site_forecast_subday_listview);
    mFiveDayListView = (ListView) this.getView().findViewById(R.id.fragment_current_site_forecast_fiveday_listview);
    mFiveDayForecastProgress = (ProgressBar) this.getView().findViewById(R.id.fragment_current_site_forecast_fiveday_progress);
    mForecastSiteNameTextFD = (TextView) this.getView().findViewById(R.id.fragment_current_site_forecast_sitename_fiveday);
    mForecastWeatherSummaryText = (TextView) this.getView().findViewById(R.id.fragment_current_site_forecast_weathertext_label);
    mForecastWeatherTimeText = (TextView) this.getView().findViewById(R.id.fragment_current_site_forecast_weathertime);
    mForecastWeatherTimeTextFD = (TextView) this.getView().findViewById(R.id.fragment_current_site_forecast_weathertime_fiveday);
    mFiveDayHeader = (RelativeLayout) this.getView().findViewById(R.id.fragment_dashboard_fiveday_forecast_header);
    mFiveDayLayout = (LinearLayout) this.getView().findViewById(R.id.fragment_current_site_forecast_fiveday_layout);
    mForecastSiteNameTextSB = (TextView) this.getView().findViewById(R.id.fragment_current_site_forecast_sitename_subday);
    mForecastWeatherTimeTextSD = (TextView) this.getView().findViewById(R.id.fragment_current_site_forecast_weathertime_subday);

    mProgressSpinnerLayout = (LinearLayout) view.findViewById(R.id.activity_dashboard_progress_spinner_layout);

    mProgressSpinnerWeatherIcon = (ProgressBar) view.findViewById(R.id.fragment_current_site_forecast_updating_spinner);

    mForecastWeatherIcon = (ImageView) view.findViewById(R.id.fragment_current_site_forecast_weathericon);

    mCurrentForecastLayout = (RelativeLayout) view.findViewById(R.id.activity_dashboard_current_forecast_layout);

    // Set site error text
    mSitesErrorText = (TextView) view.findViewById(R.id.activity_dashboard_no_saved_sites_text);

    mNoSaveSitesPreviousArrow = (ImageView) view.findViewById(R.id.fragment_current_site_forecast_view_pager_hint_previous_image);
    mNoSaveSitesPreviousArrowBlankSite = (ImageView) view.findViewById(R.id.fragment_current_site_forecast_view_pager_hint_previous_image_2);
    mNoSavedSitesTextLayout = (RelativeLayout) view.findViewById(R.id.activity_dashboard_no_saved_sites_text_layout);

    mNoConnectionButton = (Button) getActivity().findViewById(R.id.actionbar_no_connection_button);

    mCurrentSiteExpandImageView = (ImageView) view.findViewById(R.id.fragment_current_site_forecast_expand_button);

    // Site name text layout
    mCurrentForecastParentLayout = (RelativeLayout) view.findViewById(R.id.activity_dashboard_current_summary);

    mSubdayProgressBar = (ProgressBar) view.findViewById(R.id.fragment_current_site_forecast_subday_progress);
    mSubdayHeader = (RelativeLayout) this.getView().findViewById(R.id.fragment_dashboard_subday_forecast_header);

    QLog.i("CURRENT FORECAST FRAGMENT TAG - " + view.getTag() + "site id - " + mSiteId);

  }
  
  /**
   * Null-safe because the activity can call this before onViewCreated has set the arrow.
   */
  public void setPreviousPagerArrowVisibility(boolean isVisible)
  {
    if (mNoSaveSitesPreviousArrow != null)
    {
      mNoSaveSitesPreviousArrow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
  }

  public CurrentForecastFragment()
  {

  }

  public FORECAST_LEVEL getCurrentForLevel()
  {
    return mCurrentForecastLevel;
  }

  /**
   * Sets up both adapters with null cursors, starts the overview loader and then applies the
   * activity's current level. The id and name from the saved state are replaced by the arguments a
   * few lines later, so the arguments decide which site is shown. initLoader reuses an existing
   * loader after a configuration change, and updateForecastLevels may restart it straight away.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Restore site ID
    if (mSiteId == 0 && savedInstanceState != null)
    {
      mSiteId = savedInstanceState.getLong(BaseColumns._ID);
      mSiteName = savedInstanceState.getString("name");
    }

    mFiveDayAdapter = new FiveDayForecastAdapter(getActivity(), null, 0);
    mFiveDayListView.setAdapter(mFiveDayAdapter);

    mSubDayAdapter = new SubDailyForecastAdapter(getActivity(), null, 0);
    mSubDayListView.setAdapter(mSubDayAdapter);

    // Set parameters for the forecast loader
    mSiteId = getArguments().getLong(BaseColumns._ID);
    mSiteName = getArguments().getString("name");
    // start handler
    QLog.i("Triggered restart current forecast loader handler");
    // A fresh Handler has no queued callbacks, so removing the no-connection task from it only
    // clears this new handler.
    mRestartCurrentForecastLoaderHandler = new Handler();
    mRestartCurrentForecastLoaderHandler.removeCallbacks(mReplaceLoadingWithNoConnectionTask);
    // initialise the loader
    getLoaderManager().initLoader(LoaderIds.FORECAST_LOADER_ID, null, mLoaderCallback);
    // Update the current level
    updateForecastLevels(false);

    // If the sub-daily section is already visible, the five-day layout under it is shown too, so
    // that closing the sub-daily view shows the list.
    if (isShowingSubdayForecast())
    {
      mFiveDayLayout.setVisibility(LinearLayout.VISIBLE);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    mTempUnit = PreferencesConfig.getTemperatureUnit();
    mWindUnit = PreferencesConfig.getWindSpeedUnit();
  }

  /**
   * Saves the id and name so that onActivityCreated can see them after recreation, although the
   * arguments take over there.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putLong(BaseColumns._ID, mSiteId);
    outState.putString("name", mSiteName);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    registerFiveDayObserver();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    unregisterFiveDayObserver();
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // A page built while another screen was in front never reaches onStop.
    unregisterFiveDayObserver();
  }

  /**
   * Shows the previous hint unless on page 0, and hides the next hint only when currentPage equals
   * pageCount, so for pages 0, 1 and 2 the caller passes 2 to mark the last page. On that last
   * page the second, blank-site previous arrow is shown instead of being gone.
   */
  public void setViewPagerHintArrowVisibility(int currentPage, int pageCount)
  {
    if (getView() != null)
    {
      ImageView viewPagerHintPreviousLayout = (ImageView) getView().findViewById(R.id.fragment_current_site_forecast_view_pager_hint_previous_image);
      ImageView viewPagerHintPreviousLayoutBlank = (ImageView) getView().findViewById(R.id.fragment_current_site_forecast_view_pager_hint_previous_image_2);
      ImageView viewPagerHintNextLayout = (ImageView) getView().findViewById(R.id.fragment_current_site_forecast_view_pager_hint_next_image);
      if (viewPagerHintNextLayout != null && viewPagerHintPreviousLayout != null)
      {
        if (currentPage == 0)
        {
          viewPagerHintPreviousLayout.setVisibility((RelativeLayout.INVISIBLE));
        }
        else
        {
          viewPagerHintPreviousLayout.setVisibility((RelativeLayout.VISIBLE));
        }

        if (currentPage == pageCount)
        {
          viewPagerHintNextLayout.setVisibility((RelativeLayout.INVISIBLE));
          viewPagerHintPreviousLayoutBlank.setVisibility(RelativeLayout.VISIBLE);
        }
        else
        {
          viewPagerHintNextLayout.setVisibility((RelativeLayout.VISIBLE));
          viewPagerHintPreviousLayoutBlank.setVisibility(RelativeLayout.GONE);

        }
      }
    }

  }

  /**
   * True unless the id is one of the two placeholder ids used for the welcome page and the
   * no-location page.
   */
  public boolean isDisplayingRealSite()
  {
    if (mSiteId != Consts.BLANK_SITE_ID && mSiteId != Consts.BLANK_SITE_ID_NO_LOCATION)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public String getSiteName()
  {
    return mSiteName;
  }

  /**
   * Builds the share text only when the site name, the overview temperature and the weather text
   * are all non-empty; otherwise it returns an empty string. The temperature gets the unit letter
   * in upper case, so 12 with unit "c" becomes "12C".
   */
  public String getShareDataBodyString()
  {

    String shareText = "";

    boolean hasSiteName = !mSiteName.equalsIgnoreCase("");
    boolean hasTempAndName = (!mForecastTemp.equalsIgnoreCase("")) & hasSiteName;
    boolean hasTempAndNameAndWeather = (!mWeatherInfo.equalsIgnoreCase("")) & hasTempAndName;

    if (hasTempAndNameAndWeather)
    {
      String shareTextBlank = "Weather for %1$s: %2$s %3$s via @SelraRa app";
      shareText = String.format(shareTextBlank, mSiteName, mForecastTemp + mTempUnit.toUpperCase(), mWeatherInfo);
    }

    return shareText;
  }

  /**
   * Uses the same three-part check as the body text, so the subject and the body are both empty or
   * both filled.
   */
  public String getShareDataSubjectString()
  {
    String shareText = "";

    boolean hasSiteName = !mSiteName.equalsIgnoreCase("");
    boolean hasTempAndName = (!mForecastTemp.equalsIgnoreCase("")) & hasSiteName;
    boolean hasTempAndNameAndWeather = (!mWeatherInfo.equalsIgnoreCase("")) & hasTempAndName;

    if (hasTempAndNameAndWeather)
    {
      String shareTextBlank = "Met Office App - Weather for %1$s";
      shareText = String.format(shareTextBlank, mSiteName);
    }

    return shareText;
  }

  /**
   * Reads the five-day header's visibility from the view tree rather than mCurrentForecastLevel,
   * so it reflects what is on screen after an animation. It returns false while there is no view.
   */
  public boolean isShowing5dayForecast()
  {

    boolean isShowing = false;
    if (getView() != null)
    {
      RelativeLayout fiveDayHeader = (RelativeLayout) getView().findViewById(R.id.fragment_dashboard_fiveday_forecast_header);

      if (fiveDayHeader.getVisibility() == View.VISIBLE)
      {
        isShowing = true;
      }
    }
    return isShowing;
  }

  /**
   * Like isShowing5dayForecast, but tests the sub-daily layout's visibility.
   */
  public boolean isShowingSubdayForecast()
  {

    boolean isShowing = false;
    if (getView() != null)
    {

      RelativeLayout subDayLayout = (RelativeLayout) getView().findViewById(R.id.fragment_current_site_forecast_subday_layout);

      if (subDayLayout.getVisibility() == View.VISIBLE)
      {
        isShowing = true;
      }
    }
    return isShowing;
  }

  /**
   * Switches the weather icon and its spinner to match the background-update flag, then, unless an
   * update is running or this is the welcome page, moves the page to the activity's level. The
   * current level restarts the overview loader and hides both lists. The five-day level hides the
   * sub-daily list and opens the five-day list without animation. The sub-day level opens both
   * lists without animation, and the sub-daily loader restarts once its show callback reports the
   * animation complete.
   */
  public void updateForecastLevels(boolean isCurrentlyUpdatingBackgroundData)
  {

    if (getActivity() != null)
    {
      FORECAST_LEVEL level = ((DashboardCurrentActivity) getActivity()).getCurrentForecastLevel();

      if (getView() != null)
      {
        mIsCurrentlyUpdatingBackgroundData = isCurrentlyUpdatingBackgroundData;
        if (isCurrentlyUpdatingBackgroundData)
        {
          mForecastWeatherIcon.setVisibility(ImageView.INVISIBLE);
          mProgressSpinnerWeatherIcon.setVisibility(ProgressBar.VISIBLE);
        }
        else
        {
          mForecastWeatherIcon.setVisibility(ImageView.VISIBLE);
          mProgressSpinnerWeatherIcon.setVisibility(ProgressBar.INVISIBLE);
        }
      }

      QLog.i("Updating forecast level: " + mSiteName);

      // Only BLANK_SITE_ID is excluded here; the no-location placeholder still reaches the switch
      // below.
      if (isCurrentlyUpdatingBackgroundData || mSiteId == Consts.BLANK_SITE_ID)
      {
        // Dont update loaders at this stage
      }
      else
      {

        // Update the levels
        mForecastLoaderRunning = true;

        switch (level)
        {
          case FORECAST_LEVEL_CURRENT:
            mCurrentForecastLevel = FORECAST_LEVEL.FORECAST_LEVEL_CURRENT;
            mForecastFragmentCallback.hideSubDayForecast(false, getView());
            mForecastFragmentCallback.hideFiveDayForecast(false, getView());
            getLoaderManager().restartLoader(LoaderIds.FORECAST_LOADER_ID, null, mLoaderCallback);
            break;
          case FORECAST_LEVEL_FIVE_DAY:
            mCurrentForecastLevel = FORECAST_LEVEL.FORECAST_LEVEL_FIVE_DAY;
            mForecastFragmentCallback.hideSubDayForecast(false, getView());
            showFiveDayForecast(false);
            break;
          case FORECAST_LEVEL_SUB_DAY:
            mCurrentForecastLevel = FORECAST_LEVEL.FORECAST_LEVEL_SUB_DAY;
            showFiveDayForecast(false);
            showSubDayForecast(false);
            break;
        }
      }
    }
  }

  /**
   * Calls notifyDataSetChanged on each adapter that exists, so its rows bind again against the
   * cursor it already holds; the support CursorAdapter's swapCursor does nothing when handed its
   * own cursor.
   */
  public void invalidateAdapters()
  {
    if (mFiveDayAdapter != null)
    {
      mFiveDayAdapter.swapCursor(mFiveDayAdapter.getCursor());
      mFiveDayAdapter.notifyDataSetChanged();
    }
    if (mSubDayAdapter != null)
    {
      mSubDayAdapter.swapCursor(mSubDayAdapter.getCursor());
      mSubDayAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Asks the activity to show the sub-daily section and restarts the sub-daily loader only once
   * that animation finishes, so the query runs with the day offset that the five-day click stored
   * just before. restartLoader, rather than initLoader, makes a second tap on another day query
   * the new date. Tapping the header goes back to the five-day level and collapses every expanded
   * row.
   */
  private void showSubDayForecast(boolean shouldAnimate)
  {
    mCurrentForecastLevel = FORECAST_LEVEL.FORECAST_LEVEL_SUB_DAY;
    mForecastFragmentCallback.showSubDayForecast(shouldAnimate, getView(), new ForecastFragmentCallback.ForecastAnimationListener() {

      // After Animation stuff
      public void subDayAnimationComplete()
      {
        getLoaderManager().restartLoader(LoaderIds.SUBDAY_FORECAST_LOADER_ID, null, mLoaderCallback);
      }

      public void fiveDayAnimationComplete()
      {
      }
    });

    mSubdayProgressBar.setVisibility(ProgressBar.VISIBLE);

    // Sets the header to the site name with a space after each comma and to the weekday name last
    // stored by a five-day click.
    mForecastSiteNameTextSB.setText(mSiteName.replace(",", ", "));
    mForecastWeatherTimeTextSD.setText(mSubDailyWeekDay);

    mSubdayHeader.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        mCurrentForecastLevel = FORECAST_LEVEL.FORECAST_LEVEL_FIVE_DAY;
        mForecastFragmentCallback.hideSubDayForecast(true, getView());
        mSubDayAdapter.clearExpandedRows();

      }
    });

    FlurryAgent.onEvent("3 Hourly Forecast Shown");

  }

  /**
   * Asks the activity to show the five-day section, and once its animation finishes calls
   * initLoader, which keeps an existing five-day loader and its data. Tapping the header returns
   * to the overview level. Tapping a day row works out how many days that row lies after today,
   * stores the offset and the date in the activity, and opens the sub-daily view for that day.
   */
  private void showFiveDayForecast(boolean shouldAnimate)
  {
    mCurrentForecastLevel = FORECAST_LEVEL.FORECAST_LEVEL_FIVE_DAY;
    mForecastFragmentCallback.showFiveDayForecast(shouldAnimate, getView(), new ForecastFragmentCallback.ForecastAnimationListener() {

      // After Animation stuff
      public void subDayAnimationComplete()
      {
      }

      public void fiveDayAnimationComplete()
      {
        getLoaderManager().initLoader(LoaderIds.FIVEDAY_FORECAST_LOADER_ID, null, mLoaderCallback);
      }
    });

    mForecastSiteNameTextFD.setText(mSiteName.replace(",", ", "));

    mFiveDayHeader.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {

        mCurrentForecastLevel = FORECAST_LEVEL.FORECAST_LEVEL_CURRENT;
        mForecastFragmentCallback.hideFiveDayForecast(true, getView());
        mFiveDayAdapter.clearExpandedRows();
      }
    });

    mFiveDayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        QLog.i("SHOW SUB DAY FORECAST > on item click");
        Cursor c = (Cursor) mFiveDayListView.getItemAtPosition(position);
        String date = c.getString(c.getColumnIndexOrThrow("day_date"));
        QLog.v("DAY DATE: " + date);
        Calendar dayDate = Calendar.getInstance();
        QLog.v("DAYMONTH DD"+dayDate.get(Calendar.DAY_OF_MONTH));

        try
        {
          dayDate.setTime(DateSupport.ISO8601_DATE_FORMAT.parse(date));
          Utils.removeGMTOffset(dayDate);
        }
        catch (ParseException e)
        {
          QLog.w("Problem parsing date from cursor: " + date);
        }
        Calendar today = Calendar.getInstance();
        if(Utils.getGMTOffset() != 0)
        {
          QLog.i("Remove GMT offset ");
          Utils.removeGMTOffset(today);
        }
        QLog.v("today " + today.getTime().toString());
        QLog.v("DAYMONTH DD"+dayDate.get(Calendar.DAY_OF_MONTH));
        QLog.v("DAYMONTH TO"+today.get(Calendar.DAY_OF_MONTH));
        
        // Stored in the static field before showSubDayForecast reads it for the sub-daily header.
        mSubDailyWeekDay = mWeekDayFormatter.format(dayDate.getTime());

        int todayOffset = dayDate.get(Calendar.DAY_OF_MONTH)-today.get(Calendar.DAY_OF_MONTH);
        if(today.get(Calendar.MONTH) != dayDate.get(Calendar.MONTH))
        {
          Calendar endOfMonth = Calendar.getInstance();
          // Set to the first day of the row's month and then rolled back one day of the year,
          // which gives the last day of the previous month; for a row in the following month that
          // is the last day of today's month.
          endOfMonth.set(today.get(Calendar.YEAR), dayDate.get(Calendar.MONTH),1);
          endOfMonth.roll(Calendar.DAY_OF_YEAR, -1);    

          Calendar now = Calendar.getInstance();
          if(Utils.getGMTOffset() != 0)
            Utils.removeGMTOffset(now);

          int endOfMonthOffset = endOfMonth.get(Calendar.DAY_OF_MONTH)-now.get(Calendar.DAY_OF_MONTH);
          QLog.i("EOM offset " +endOfMonthOffset);
          todayOffset = endOfMonthOffset+ dayDate.get(Calendar.DAY_OF_MONTH);
        }
        QLog.i("TODAY OFFSET: " + todayOffset);
        ((DashboardCurrentActivity) getActivity()).setTodayOffset(todayOffset);

        ((DashboardCurrentActivity) getActivity()).setCurrentSubDailyDate(dayDate);

        QLog.i("SHOW SUB DAY FORECAST > on item click finished");
        showSubDayForecast(true);
      }
    });

    FlurryAgent.onEvent("5 Day Forecast Shown");

  }

  /**
   * Binds one summary row per day. Each row holds a ViewFlipper whose child 0 is the expanded
   * details and child 1 the collapsed face. Expanded rows are remembered by cursor position, so
   * after a scroll or a rebind the same position opens again; a new cursor with different ordering
   * keeps the old positions until clearExpandedRows runs.
   */
  private class FiveDayForecastAdapter extends CursorAdapter
  {
    /**
     * Positions of rows whose details are open; filled and emptied by the flip button listener
     * that bindView attaches.
     */
    private final HashSet<Integer> mExpandedRows     = new HashSet<Integer>();
    private final Calendar         tmpDayCal         = Calendar.getInstance(DateSupport.UTC);
    private       Calendar         tmpTodayCal;
    private       Date             tmpDayDate;
    private final LayoutInflater   mInflater;

    public FiveDayForecastAdapter(Context context, Cursor c, int flags)
    {
      super(context, c, flags);
      mInflater = LayoutInflater.from(context);
    }

    /**
     * Fills a recycled or new row from the cursor's current row. Animations are cleared before
     * setDisplayedChild so that rebinding a recycled view never plays a flip animation. A fresh
     * click listener that captures this row's position replaces any listener left from the view's
     * earlier position.
     */
    @Override
    public void bindView(View v, Context ctx, final Cursor c)
    {
      final ViewFlipper mViewFlipper = (ViewFlipper) v.findViewById(R.id.list_row_flipper);
      mViewFlipper.setOutAnimation(null);
      mViewFlipper.setInAnimation(null);

      final ImageView flipView = (ImageView) v.findViewById(R.id.list_row_flip_button);
      flipView.setImageResource(R.drawable.dash_list_row_arrow_expand_selector);

      final int position = c.getPosition();

      if (mExpandedRows.contains(position))
      {
        // We're already open so set the correct state
        mViewFlipper.setDisplayedChild(0);
        flipView.setImageResource(R.drawable.dash_list_row_arrow_collapse_selector);
        flipView.setBackgroundDrawable(getResources().getDrawable(R.drawable.dash_list_row_button_expanded_background));
      }
      else
      {
        mViewFlipper.setDisplayedChild(1);
        flipView.setImageResource(R.drawable.dash_list_row_arrow_expand_selector);
        flipView.setBackgroundDrawable(getResources().getDrawable(R.drawable.dash_list_row_button_collapsed_background));
      }

      // Spreads the rows over the list's height when there is room. A 600 px list with 5 rows
      // gives 120 px per row, and on a density-2 screen the threshold is 116 px, so each row is
      // set to 120 px. bindView only runs for an existing row, so getCount is at least 1 here.
      int minimumRowHeight = mFiveDayListView.getHeight() / getCount();

      float scale = getResources().getDisplayMetrics().density;
      if (minimumRowHeight > 58 * scale)
      {
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, minimumRowHeight));
      }

      final VerticalGradientTextView tempText = (VerticalGradientTextView) v.findViewById(R.id.text_temperature);
      final TextView dateText = (TextView) v.findViewById(R.id.text_time);
      final TextView weatherText = (TextView) v.findViewById(R.id.text_weather);
      final TextView feelsLikeText = (TextView) v.findViewById(R.id.text_feels_like_temp);
      final ImageView weatherImage = (ImageView) v.findViewById(R.id.image_weather);

      // Update the widgets to show the data we want
      float temp = c.getFloat(c.getColumnIndexOrThrow("forecast_temperature"));
     
      try
      {
        // The date column is parsed as an ISO date, put into a UTC calendar and corrected by the
        // device's GMT offset when that offset is non-zero, then formatted as a short weekday, day
        // and month. If parsing fails, the date text keeps whatever a recycled view last showed.
        tmpDayDate = DateSupport.ISO8601_DATE_FORMAT.parse(c.getString(c.getColumnIndex("day_date")));

        QLog.i("Date from Db"+tmpDayDate.toString());
        tmpTodayCal = Calendar.getInstance(DateSupport.UTC);
        QLog.i("Date from now"+tmpTodayCal.getTime().toString());
        tmpDayCal.setTime(tmpDayDate);
        QLog.i("tmpDayCal bef "+ tmpDayCal.getTime().toString());
        if ( Utils.getGMTOffset() != 0 )
        {
          QLog.i("remove GMT offset");
          Utils.removeGMTOffset(tmpDayCal);
        }
        QLog.i("tmpDayCal aft "+ tmpDayCal.getTime().toString());
        QLog.i("TODAY DOY "+ tmpTodayCal.get(Calendar.DAY_OF_YEAR));
        QLog.i("DATAB DOY "+ tmpDayCal.get(Calendar.DAY_OF_YEAR));

        // Now format it
        String dateString = mDayDateFormatterOut.format(tmpDayCal.getTime());
        QLog.i("datestring " + dateString);

        dateText.setText(dateString);
      }
      catch (ParseException e)
      {
        QLog.w("Failed to parse date", e);
      }

      String forecastTemp = "", feelsLikeTemp = "";

      // Both temperatures are rounded after the optional Fahrenheit conversion, so a stored 10.6
      // shows as 11 in Celsius and 51 in Fahrenheit.
      if (mTempUnit.equalsIgnoreCase("c"))
      {
        int forecastTempRaw = c.getColumnIndex("forecast_temperature");

        QLog.d("ValueChk forecastTempRaw:" + forecastTempRaw);
        QLog.d("ValueChk feelsLikeTempRaw:" + c.getFloat(c.getColumnIndex("forecast_feels_like_temperature")));

        forecastTemp = getString(R.string.forecast_temperature_format_string, Math.round(c.getFloat(c.getColumnIndex("forecast_temperature"))));
        feelsLikeTemp = getString(R.string.forecast_feels_like_format_string, Math.round(c.getFloat(c.getColumnIndex("forecast_feels_like_temperature"))));
      }
      else
      {
        forecastTemp = getString(R.string.forecast_temperature_format_string, Math.round(Utils.getFahrenheitFromCelsius(c.getFloat(c
            .getColumnIndex("forecast_temperature")))));
        feelsLikeTemp = getString(R.string.forecast_feels_like_format_string, Math.round(Utils.getFahrenheitFromCelsius(c.getFloat(c
            .getColumnIndex("forecast_feels_like_temperature")))));
      }

      // The colour gradient always comes from the Celsius value, whatever unit is displayed.
      tempText.setStartColor(Utils.getStartColorForTemp(Math.round(temp)));
      tempText.setEndColor(Utils.getEndColorForTemp(Math.round(temp)));
      tempText.setText(forecastTemp);

      feelsLikeText.setText(feelsLikeTemp);
      String direction = c.getString(c.getColumnIndexOrThrow("forecast_wind_direction"));
      float windSpeedRaw  = c.getFloat(c.getColumnIndex("forecast_wind_speed"));
      QLog.d("ValueChk WindSpeedRaw:" + windSpeedRaw);

      // The wind speed is converted to the user's unit before the zero test, so a speed that
      // rounds to 0 in that unit shows the no-wind icon instead of a direction arrow.
      int windspeedInPreferredUnit = Utils.convertMeterPerSecond(windSpeedRaw, mWindUnit);
      if (windspeedInPreferredUnit == 0)
      {
        final ImageView windIcon = (ImageView) v.findViewById(R.id.expanded_info_image_wind);
        windIcon.setImageResource(R.drawable.dash_list_row_forecast_wind_icon_nowind);
      }
      else
      {
        final ImageView windIcon = (ImageView) v.findViewById(R.id.expanded_info_image_wind);
        // Chooses the arrow drawable by combining this name prefix with the heading string from
        // the cursor.
        windIcon.setImageResource(WeatherDataHelper.getBearingFromHeadingString("dash_list_row_forecast_wind_icon_", direction));
      }

      final TextView uvView = (TextView) v.findViewById(R.id.expanded_info_uv);
      final TextView windView = (TextView) v.findViewById(R.id.expanded_info_wind);
      final TextView windOverlay = (TextView) v.findViewById(R.id.expanded_info_text_windspeed_overlay);
      final TextView visibilityView = (TextView) v.findViewById(R.id.expanded_info_visibility);
      final TextView rainView = (TextView) v.findViewById(R.id.expanded_info_rain_probability);
      final TextView sunriseView = (TextView) v.findViewById(R.id.expanded_info_sunrise_time);
      final TextView sunsetView = (TextView) v.findViewById(R.id.expanded_info_sunset_time);

      // Hide the gust and humidity layout
      v.findViewById(R.id.expanded_info_gust_layout).setVisibility(View.GONE);
      v.findViewById(R.id.expanded_info_humidity_layout).setVisibility(View.GONE);

      uvView.setText(WeatherDataHelper.getUVExposureCategory(CurrentForecastFragment.this.getActivity(),
          c.getInt(c.getColumnIndex("forecast_max_uv_index"))));
      windView.setText(mWindUnit);
      windOverlay.setText("" + windspeedInPreferredUnit);

      // The weather type column is read as a string and parsed with Integer.valueOf, so a
      // non-numeric value throws NumberFormatException.
      weatherText.setText(WeatherDataHelper.getWeatherTypeString(ctx,
          Integer.valueOf(c.getString(c.getColumnIndex("forecast_weather_type")))));

      visibilityView.setText(Utils.getVisibilityText(c.getInt(c.getColumnIndex("forecast_visibility"))));

      rainView.setText(WeatherDataHelper.getProbabilityText(c.getInt(c.getColumnIndex("forecast_rain_probability"))));
      // For a domestic site on a device at GMT offset 0 the stored times are only trimmed to hours
      // and minutes. Otherwise identical sunrise and sunset strings are shown as "N/A", and
      // differing ones go through modifyTime for the offset corrections.
      if(!isInternational && Utils.getGMTOffset()==0)
      {
        sunriseView.setText(formatDateTimeToHoursMins(c.getString(c.getColumnIndex("sunrise_time"))));
        sunsetView.setText(formatDateTimeToHoursMins(c.getString(c.getColumnIndex("sunset_time"))));
      }
      else if (c.getString(c.getColumnIndex("sunrise_time")).equals(c.getString(c.getColumnIndex("sunset_time"))))
      {
        sunriseView.setText("N/A");
        sunsetView.setText("N/A");
      }
      else
      {
        sunriseView.setText(modifyTime(c.getString(c.getColumnIndex("sunrise_time"))));
        sunsetView.setText(modifyTime(c.getString(c.getColumnIndex("sunset_time"))));
      }

      flipView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
          // Child 0 showing means the row is open, so this tap collapses it to child 1 and drops
          // its position from mExpandedRows; otherwise the tap opens it and records the position.
          if (mViewFlipper.getDisplayedChild() == 0)
          {
            // Currently open
            if (PreferencesConfig.isAnimationEnabled())
            {
              mViewFlipper.setOutAnimation(mApp, R.anim.dummy_anim);
              mViewFlipper.setInAnimation(mApp, R.anim.slide_in_right);
            }
            else
            {
              mViewFlipper.setOutAnimation(null);
              mViewFlipper.setInAnimation(null);

            }
            mViewFlipper.setDisplayedChild(1);
            flipView.setImageResource(R.drawable.dash_list_row_arrow_expand_selector);
            flipView.setBackgroundDrawable(getResources().getDrawable(R.drawable.dash_list_row_button_collapsed_background));
            mExpandedRows.remove(position);
            FlurryAgent.onEvent("5 Day Forecast More Info Tapped");
          }
          else
          {
            if (PreferencesConfig.isAnimationEnabled())
            {
              mViewFlipper.setOutAnimation(mApp, R.anim.slide_out_left);
              mViewFlipper.setInAnimation(null);
            }
            else
            {
              mViewFlipper.setOutAnimation(null);
              mViewFlipper.setInAnimation(null);
            }

            mViewFlipper.setDisplayedChild(0);
            flipView.setImageResource(R.drawable.dash_list_row_arrow_collapse_selector);
            flipView.setBackgroundDrawable(getResources().getDrawable(R.drawable.dash_list_row_button_expanded_background));
            mExpandedRows.add(position);
          }
        }
      });

      weatherImage.setImageResource(WeatherDataHelper.getWeatherTypeImageResource(c.getInt(c.getColumnIndex("forecast_weather_type"))));
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent)
    {
      return mInflater.inflate(R.layout.element_forecast_row, parent, false);
    }

    /**
     * Forgetting every open position and notifying makes each visible row rebind collapsed.
     */
    public void clearExpandedRows()
    {
      mExpandedRows.clear();
      notifyDataSetChanged();
    }
  }

  /**
   * Watches the site's day forecast URI. On any change it forces a reload of the overview and
   * five-day loaders, but only those that exist and are started, so a stopped page does no query
   * work. The sub-daily loader is not reloaded here.
   */
  private class DayForecastObserver extends ContentObserver
  {

    public DayForecastObserver(Handler handler)
    {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange)
    {

      Loader<Cursor> currentLoader = getLoaderManager().getLoader(LoaderIds.FORECAST_LOADER_ID);
      Loader<Cursor> fiveDayLoader = getLoaderManager().getLoader(LoaderIds.FIVEDAY_FORECAST_LOADER_ID);
      QLog.i("FiveDayForecast - DayForecastObserver - onChange");
      if (currentLoader != null && currentLoader.isStarted())
      {
        currentLoader.forceLoad();
      }
      if (fiveDayLoader != null && fiveDayLoader.isStarted())
      {
        fiveDayLoader.forceLoad();
      }

    }
  }

  /**
   * Binds one sub-daily row per forecast time, reusing the same row layout as the five-day list. A
   * ViewHolder stored as the view's tag caches the widget lookups, so findViewById runs once per
   * inflated row rather than on every bind. Expanded rows are tracked by cursor position in the
   * same way as the five-day adapter.
   */
  private class SubDailyForecastAdapter extends CursorAdapter
  {

    private final HashSet<Integer>  mExpandedRows = new HashSet<Integer>();
    private final Calendar          tmpSubDayCal  = Calendar.getInstance(DateSupport.UTC);
    private       Date              tmpSubDayDate;
    private final LayoutInflater    mInflater;

    public SubDailyForecastAdapter(Context context, Cursor c, int flags)
    {
      super(context, c, flags);
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent)
    {
      return mInflater.inflate(R.layout.element_forecast_row, parent, false);
    }

    class ViewHolder
    {
      VerticalGradientTextView mTemperatureText;
      TextView                 mUvText;
      TextView                 mWindOverlayText;
      TextView                 mGustOverlayText;
      TextView                 mHumidityOverlayText;
      TextView                 mWindText;
      TextView                 mVisibilityText;
      TextView                 mRainProbText;
      TextView                 mGustText;
      TextView                 mHumidityText;
      ImageView                mWeatherImage;
      TextView                 mTimeText;
      TextView                 mInfoText;
      TextView                 mFeelsText;
      ImageView                mFlipButton;
      ImageView                mWindDirection;
      ImageView                mGustDirection;
      ViewFlipper              mViewFlipper;
    }

    /**
     * The first bind of an inflated view creates its holder and hides the sunrise and sunset
     * sections, which sub-daily rows never show; later binds reuse the tag, and those sections
     * stay hidden.
     */
    @Override
    public void bindView(View view, final Context context, final Cursor cursor)
    {
      ViewHolder holder = (ViewHolder) view.getTag();
      QLog.i(mSiteName);
      if (holder == null)
      {
        holder = new ViewHolder();
        view.setTag(holder);

        view.findViewById(R.id.expanded_info_sunrise_time).setVisibility(View.GONE);
        view.findViewById(R.id.expanded_info_sunset_time).setVisibility(View.GONE);
        holder.mTemperatureText = (VerticalGradientTextView) view.findViewById(R.id.text_temperature);
        holder.mWeatherImage = (ImageView) view.findViewById(R.id.image_weather);
        holder.mTimeText = (TextView) view.findViewById(R.id.text_time);
        holder.mInfoText = (TextView) view.findViewById(R.id.text_weather);
        holder.mFeelsText = (TextView) view.findViewById(R.id.text_feels_like_temp);
        holder.mUvText = (TextView) view.findViewById(R.id.expanded_info_uv);
        holder.mWindText = (TextView) view.findViewById(R.id.expanded_info_wind);
        holder.mVisibilityText = (TextView) view.findViewById(R.id.expanded_info_visibility);
        holder.mRainProbText = (TextView) view.findViewById(R.id.expanded_info_rain_probability);
        holder.mGustText = (TextView) view.findViewById(R.id.expanded_info_gust);
        holder.mHumidityText = (TextView) view.findViewById(R.id.expanded_info_humidity);
        holder.mHumidityOverlayText = (TextView) view.findViewById(R.id.expanded_info_humidity_overlay);
        holder.mFlipButton = (ImageView) view.findViewById(R.id.list_row_flip_button);
        holder.mWindOverlayText = (TextView) view.findViewById(R.id.expanded_info_text_windspeed_overlay);
        holder.mGustOverlayText = (TextView) view.findViewById(R.id.expanded_info_text_gustspeed_overlay);
        holder.mWindDirection = (ImageView) view.findViewById(R.id.expanded_info_image_wind);
        holder.mGustDirection = (ImageView) view.findViewById(R.id.expanded_info_image_gust);
        holder.mViewFlipper = (ViewFlipper) view.findViewById(R.id.list_row_flipper);

      }

      populateViews(holder, context, cursor);
    }

    /**
     * Fills every holder widget from the cursor's current row and reattaches the flip listener
     * with this row's position. Column indexes are looked up on every bind with
     * getColumnIndexOrThrow, so a missing column fails loudly instead of reading index -1.
     */
    private final void populateViews(final ViewHolder holder, final Context context, Cursor cursor)
    {
      int colTemp = cursor.getColumnIndexOrThrow("temperature");
      int colType = cursor.getColumnIndexOrThrow("weather_type");
      int colTime = cursor.getColumnIndexOrThrow("forecast_time");
      int colFeel = cursor.getColumnIndexOrThrow("feels_like_temperature");
      int colWind = cursor.getColumnIndexOrThrow("wind_direction");
      float temp = cursor.getFloat(colTemp);
      int weatherType = cursor.getInt(colType);
      String info = WeatherDataHelper.getWeatherTypeString(context, weatherType);
      // The feels-like value is rounded to an int before any Fahrenheit conversion, so 10.4
      // becomes 10 and then converts, while the main temperature converts first and rounds after.
      int feels = Math.round(cursor.getFloat(colFeel));

      String forecastTemp, feelsLikeTemp;
      String direction = cursor.getString(colWind);
      if (mTempUnit.equalsIgnoreCase("c"))
      {
        forecastTemp = context.getString(R.string.forecast_temperature_format_string, Math.round(temp));
        feelsLikeTemp = context.getString(R.string.forecast_feels_like_format_string, feels);
      }
      else
      {
        forecastTemp = context.getString(R.string.forecast_temperature_format_string, Math.round(Utils.getFahrenheitFromCelsius(temp)));
        feelsLikeTemp = context.getString(R.string.forecast_feels_like_format_string, Math.round(Utils.getFahrenheitFromCelsius(feels)));

      }

      holder.mViewFlipper.setBackgroundResource(R.drawable.dash_list_row_background_back);
      holder.mTemperatureText.setStartColor(Utils.getStartColorForTemp(Math.round(temp)));
      holder.mTemperatureText.setEndColor(Utils.getEndColorForTemp(Math.round(temp)));
      holder.mTemperatureText.setText(forecastTemp);
      holder.mWeatherImage.setImageResource(WeatherDataHelper.getWeatherTypeImageResource(weatherType));
      holder.mInfoText.setText(info);
      holder.mFeelsText.setText(feelsLikeTemp);

      try
      {
        QLog.i("Cursor string " + cursor.getString(colTime));
        // Parses the full ISO timestamp, removes the site's zone or DST offset and the GMT offset
        // for international sites, then formats the hour and minute. At GMT offset 0 the shared
        // HH:mm formatter is used. Otherwise the value is built by hand from the Date's hours and
        // minutes with zero padding, so 9:05 becomes "09:05". A parse failure is logged and the
        // time text keeps its previous value.
        tmpSubDayDate = DateSupport.ISO8601_FULL_DATE_FORMAT.parse(cursor.getString(colTime));

        tmpSubDayCal.setTime(tmpSubDayDate);

        QLog.i(".TIME HOURS " + tmpSubDayCal.getTime().getHours());
        QLog.i(".TIME MINSS " + tmpSubDayCal.getTime().getMinutes());
        if(isInternational == true)
        {          
          Utils.removeTZ_DSTOffset(tmpSubDayCal);
          Utils.removeGMTOffset(tmpSubDayCal);
        }
        
        QLog.i("TIME HOURS " + tmpSubDayCal.getTime().getHours());
        QLog.i("TIME MINSS " + tmpSubDayCal.getTime().getMinutes());

        String startTime;
        if ( Utils.getGMTOffset() == 0 )
        {
          startTime = mTimeFormatterOutNew.format(tmpSubDayCal.getTime());
        }
        else
        {
          String pad1 ="";
          String pad2 = "";
          if(tmpSubDayCal.getTime().getHours()<10)
            pad1="0";
          if(tmpSubDayCal.getTime().getMinutes()<10)
            pad2="0";
          QLog.i("XMOD FOR NON GMT DEVICE "  + pad1+" "+pad2);
          startTime = pad1 + tmpSubDayCal.getTime().getHours() + ":" + pad2+tmpSubDayCal.getTime().getMinutes();
        }
        QLog.i("TIME IN LOZENGE "+ tmpSubDayCal.getTime().toString() + " " + startTime);
        holder.mTimeText.setText(startTime);
      }
      catch (ParseException e)
      {
        QLog.e("Failed to parse subday string", e);
      }

      int colUv = cursor.getColumnIndexOrThrow("max_uv_index");
      int colWindSpeed = cursor.getColumnIndexOrThrow("wind_speed");
      int colVisibility = cursor.getColumnIndexOrThrow("visibility");
      String visibilityText = Utils.getVisibilityText(cursor.getInt(colVisibility));
      int colRainProb = cursor.getColumnIndexOrThrow("rain_probability");
      int colWindGust = cursor.getColumnIndexOrThrow("wind_gust");
      int colHumidity = cursor.getColumnIndexOrThrow("screen_relative_humidity");

      holder.mUvText.setText(WeatherDataHelper.getUVExposureCategory(context, cursor.getInt(colUv)));
      int windspeedInPreferredUnit = Utils.convertMeterPerSecond(cursor.getFloat(colWindSpeed), mWindUnit);
      holder.mWindText.setText(getResources().getString(R.string.fragment_subdaily_wind_text));
      holder.mWindOverlayText.setText(String.valueOf(windspeedInPreferredUnit));
      holder.mVisibilityText.setText(visibilityText);
      holder.mRainProbText.setText(WeatherDataHelper.getProbabilityText(cursor.getInt(colRainProb)));

      // Set the gust speed text
      int windgustInPreferredUnit = Utils.convertMeterPerSecond(cursor.getFloat(colWindGust), mWindUnit);
      QLog.i("Wind gust " + windgustInPreferredUnit + " " + mWindUnit + " " + cursor.getFloat(colWindGust));
      // If gust level is too low, or gust level does not differ enough from the windspeed, show no gusts
      if (windgustInPreferredUnit <= Utils.convertMeterPerSecond(GUST_DISPLAY_TOP_LEVEL_MPS, mWindUnit)
          && windgustInPreferredUnit - windspeedInPreferredUnit < Utils.convertMeterPerSecond(GUST_DISPLAY_LEVEL_MPS, mWindUnit))
      {
        // Show no gusts
        holder.mGustDirection.setImageResource(R.drawable.dash_list_row_forecast_gust_icon_nogusts);
        holder.mGustText.setText(getResources().getString(R.string.fragment_subdaily_no_gust_text));
        holder.mGustOverlayText.setText("");
      }
      else
      {
        holder.mGustText.setText(getResources().getString(R.string.fragment_subdaily_gust_text));
        holder.mGustOverlayText.setText(String.valueOf(windgustInPreferredUnit));
        holder.mGustDirection
            .setImageResource(WeatherDataHelper.getBearingFromHeadingString("dash_list_row_forecast_gust_icon_", direction));
      }

      // The humidity column is read as a string and "%" is appended, so a null value would show as
      // "null%".
      holder.mHumidityOverlayText.setText(cursor.getString(colHumidity) + "%");
      holder.mHumidityText.setText("Humidity");

      if (windspeedInPreferredUnit == 0)
      {
        holder.mWindDirection.setImageResource(R.drawable.dash_list_row_forecast_wind_icon_nowind);
      }
      else
      {
        holder.mWindDirection.setImageResource(WeatherDataHelper.getBearingFromHeadingString("dash_list_row_forecast_wind_icon_", direction));

      }

      // As in the five-day adapter, animations are cleared before setting the child so that
      // rebinding does not animate.
      holder.mViewFlipper.setOutAnimation(null);
      holder.mViewFlipper.setInAnimation(null);

      final int position = cursor.getPosition();
      if (mExpandedRows.contains(position))
      {
        holder.mViewFlipper.setDisplayedChild(0);
        holder.mFlipButton.setImageResource(R.drawable.dash_list_row_arrow_collapse_selector);
        holder.mFlipButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.dash_list_row_button_expanded_background));
      }
      else
      {
        holder.mViewFlipper.setDisplayedChild(1);
        holder.mFlipButton.setImageResource(R.drawable.dash_list_row_arrow_expand_selector);
        holder.mFlipButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.dash_list_row_button_collapsed_background));
      }

      holder.mFlipButton.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
          // Same open and close toggle as the five-day rows, but the animations load from the bind
          // context instead of the application.
          if (holder.mViewFlipper.getDisplayedChild() == 0)
          {
            // Currently open
            if (PreferencesConfig.isAnimationEnabled())
            {
              holder.mViewFlipper.setOutAnimation(context, R.anim.dummy_anim);
              holder.mViewFlipper.setInAnimation(context, R.anim.slide_in_right);
            }
            else
            {
              holder.mViewFlipper.setInAnimation(null);
              holder.mViewFlipper.setOutAnimation(null);
            }
            holder.mViewFlipper.setDisplayedChild(1);
            holder.mFlipButton.setImageResource(R.drawable.dash_list_row_arrow_expand_selector);
            holder.mFlipButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.dash_list_row_button_collapsed_background));
            mExpandedRows.remove(position);
            FlurryAgent.onEvent("3 Hourly Forecast More Info Tapped");
          }
          else
          {
            if (PreferencesConfig.isAnimationEnabled())
            {
              holder.mViewFlipper.setOutAnimation(context, R.anim.slide_out_left);
              holder.mViewFlipper.setInAnimation(null);
            }
            else
            {
              holder.mViewFlipper.setInAnimation(null);
              holder.mViewFlipper.setOutAnimation(null);
            }
            holder.mViewFlipper.setDisplayedChild(0);
            holder.mFlipButton.setImageResource(R.drawable.dash_list_row_arrow_collapse_selector);
            holder.mFlipButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.dash_list_row_button_expanded_background));
            mExpandedRows.add(position);
          }
        }
      });

    }

    /**
     * Called when the sub-daily header collapses the view, so that reopening it shows every row
     * closed.
     */
    public void clearExpandedRows()
    {
      mExpandedRows.clear();
      notifyDataSetChanged();
    }
  }

    /**
     * One callback object serves all three loaders and branches on the loader id. Creating the
     * overview loader switches the page into its loading state; finishing it either fills the
     * overview or chooses the welcome, no-location or delayed no-connection state. The list
     * loaders only swap cursors into their adapters and hide their spinners.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {

      // Set before creation so that isForecastLoaderRunning reports a load as soon as any loader
      // is made; each branch of onLoadFinished clears it.
      mForecastLoaderRunning = true;
      CursorLoader cursorLoader = null;
      Uri uri = null;
      switch (id)
      {
        case LoaderIds.FORECAST_LOADER_ID:
        {
          QLog.i("Creating loader - CURRENT FORECAST- " + mSiteName);

          ((DashboardCurrentActivity)getActivity()).setIsForecastLoading(true);
          
          // Hides every result and error view and shows only the spinner, so a restart of the
          // overview loader always starts from the loading state;
          // mReplaceLoadingWithNoConnectionTask later checks this spinner's visibility.
          mCurrentForecastLayout.setVisibility(RelativeLayout.GONE);        
          mNoSavedSitesTextLayout.setVisibility(RelativeLayout.GONE);
          mSitesErrorText.setVisibility(RelativeLayout.GONE);
          mNoConnectionButton.setVisibility(Button.GONE);
          mProgressSpinnerLayout.setVisibility(LinearLayout.VISIBLE);
          mNoSaveSitesPreviousArrow.setVisibility(View.INVISIBLE);
          mNoSaveSitesPreviousArrowBlankSite.setVisibility(View.GONE);
          uri = ContentUris.withAppendedId(DayForecastSummaryProvider.SITE_ID_FIELD_CONTENT_URI, mSiteId);

          // The overview uses the same summary query as the five-day list and reads only the first
          // row, which onLoadFinished moves to.
          cursorLoader = new CursorLoader(getActivity(), uri, FIVEDAY_FORECAST_SUMMARY_PROJECTION, null, null, null);
          break;
        }

        case LoaderIds.FIVEDAY_FORECAST_LOADER_ID:
        {

          QLog.d("Create Five Day Forecast Loader - " + mSiteName);
          mFiveDayForecastProgress.setVisibility(ProgressBar.VISIBLE);

          uri = ContentUris.withAppendedId(DayForecastSummaryProvider.SITE_ID_FIELD_CONTENT_URI, mSiteId);

          cursorLoader = new CursorLoader(getActivity(), uri, FIVEDAY_FORECAST_SUMMARY_PROJECTION, null, null, null);
          
          break;
        }

        case LoaderIds.SUBDAY_FORECAST_LOADER_ID:
        {
          QLog.v("creating loader - SUBDAILY FORECAST for :" + mSiteName );

          // Get the correct day date from the FiveDayFragment
          Calendar day = Calendar.getInstance(TimeZone.getDefault());
          QLog.i("got cal inst "+ day.getTime().toString());

          // Loading cursor based on the SELECTED DATE.
          Utils.getGMTOffset();
          QLog.i("remove device offset from GMT "+ day.getTime().toString());
              
          day.add(Calendar.DATE, ((DashboardCurrentActivity) getActivity()).getTodayOffset());

          QLog.i("added day got cal inst "+ day.getTime().toString());

          String dateArg = DateSupport.formatToISODate(day.getTime());

          cursorLoader = new CursorLoader(getActivity());
          uri = ContentUris.withAppendedId(ForecastsProvider.FORECAST_FOR_DAY_CONTENT_URI, mSiteId);
          cursorLoader.setUri(uri);
          cursorLoader.setProjection(SUB_DAILY_FORECAST_PROJECTION);
          cursorLoader.setSelection(SUB_DAILY_SELECTION);
          cursorLoader.setSelectionArgs(new String[] { dateArg });

          QLog.v("Sub daily URI: " + cursorLoader.getUri());
          QLog.v("Date arg: " + dateArg);
            
          break;
        }

        // Only the three ids in LoaderIds are valid; any other id is an error.
        default:
          throw new IllegalArgumentException("Unknown Loader ID: " + id);
      }

      return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
      switch (loader.getId())
      {
        case LoaderIds.FORECAST_LOADER_ID:
          // moveToFirst both tests for at least one row and positions the cursor at the row that
          // populateView reads.
          if (data.moveToFirst())
          {
            // have data available for Site
            // hide error / no data message and display Forecast layout
            QLog.v("data available - CURRENT FORECAST - " + mSiteId);
            mProgressSpinnerLayout.setVisibility(LinearLayout.GONE);
            mCurrentForecastLayout.setVisibility(RelativeLayout.VISIBLE);
            mSitesErrorText.setVisibility(RelativeLayout.GONE);
            mNoSavedSitesTextLayout.setVisibility(RelativeLayout.GONE);

            // The previous arrow is hidden for the site with sort order "0", and for order "2"
            // when there is no current location; every other real site shows it. The
            // non-short-circuit & still evaluates both sides.
            String sortOrder = SitesProviderHelper.getSiteOrder(getActivity(), mSiteId);
            if (sortOrder.equalsIgnoreCase("0") || (sortOrder.equalsIgnoreCase("2") & ApplicationSelraRa.getInstance().isIsNoCurrentLocation()))
            {
              mNoSaveSitesPreviousArrow.setVisibility(View.INVISIBLE);
            }
            else
            {
              mNoSaveSitesPreviousArrow.setVisibility(View.VISIBLE);
            }
            mNoSaveSitesPreviousArrowBlankSite.setVisibility(View.GONE);

            populateView(getView(), data);
          }
          else
          {
            // no data receieved
            QLog.v("no data - CURRENT FORECAST - " + mSiteId);
            // Check if we are the Welcome Screen

            if (mSiteId == Consts.BLANK_SITE_ID)
            {
              // Display the congratulations screen
              mProgressSpinnerLayout.setVisibility(LinearLayout.GONE);
              mCurrentForecastLayout.setVisibility(RelativeLayout.GONE);
              mCurrentSiteExpandImageView.setVisibility(View.GONE);
              // No buttons or animated screens on this screen
              mNoSaveSitesPreviousArrowBlankSite.setVisibility((((DashboardCurrentActivity) getActivity()).getCurrentForecastFragmentPagerAdapterCount()) <= 1 ? View.INVISIBLE : View.VISIBLE);
              mNoSaveSitesPreviousArrow.setVisibility(View.GONE);

              mNoSavedSitesTextLayout.setVisibility(RelativeLayout.VISIBLE);
              mNoSavedSitesTextLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView)
                {
                  Intent locationsIntent = new Intent(mApp, UserSitesActivity.class);
                  locationsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  startActivity(locationsIntent);
                }
              });
            }
            else if (mSiteId == Consts.BLANK_SITE_ID_NO_LOCATION)
            {
              // Display the no locations tapnow page
              mProgressSpinnerLayout.setVisibility(LinearLayout.GONE);
              mCurrentForecastLayout.setVisibility(RelativeLayout.GONE);
              mNoSavedSitesTextLayout.setVisibility(RelativeLayout.VISIBLE);
            }
            else if (mNoConnectionHandler == null)
            {
              // Don't want to continually post delays so only do it on the first fail
              QLog.i("Triggered show no connection text handler");
              // A new handler is created only when none is pending, and the task sets the field
              // back to null when it shows the error, which lets a later empty result schedule
              // another check.
              mNoConnectionHandler = new Handler();
              mNoConnectionHandler.removeCallbacks(mReplaceLoadingWithNoConnectionTask);
              mNoConnectionHandler.postDelayed(mReplaceLoadingWithNoConnectionTask, SHOW_NO_CONNECTION_DELAY);
            }
          }

          ((DashboardCurrentActivity) getActivity()).redrawPageIndicator();
          mForecastLoaderRunning =false;
          break;

        case LoaderIds.FIVEDAY_FORECAST_LOADER_ID:
          QLog.v("FIVEDAY FORECAST - " + mSiteName);
          // Handing the cursor to the adapter keeps it open for the adapter; onLoaderReset swaps
          // in null before the loader closes it.
          mFiveDayAdapter.swapCursor(data);
          mFiveDayForecastProgress.setVisibility(ProgressBar.GONE);
          mForecastLoaderRunning =false;
          break;
        case LoaderIds.SUBDAY_FORECAST_LOADER_ID:
          QLog.v("SUBDAILY FORECAST - " + mSiteName);
          mSubDayAdapter.swapCursor(data);
          // Looks the progress bar up again in the view, which returns the same widget that
          // mSubdayProgressBar holds.
          ProgressBar pb = (ProgressBar) getView().findViewById(R.id.fragment_current_site_forecast_subday_progress);

          pb.setVisibility(ProgressBar.GONE);

          mForecastLoaderRunning = false;
          break;
      }

      ((DashboardCurrentActivity)getActivity()).setIsForecastLoading(false);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
      // The overview cursor is not held by an adapter, since populateView only reads it,
      // so there is nothing to clear for FORECAST_LOADER_ID.
      switch (loader.getId())
      {
        case LoaderIds.FIVEDAY_FORECAST_LOADER_ID:
          mFiveDayAdapter.swapCursor(null);
          break;
        case LoaderIds.SUBDAY_FORECAST_LOADER_ID:
          mSubDayAdapter.swapCursor(null);
          break;
      }
    }
  };
  /**
   * Turns a stored "yyyy-MM-dd'T'HH:mm:ss" time into a padded "HH:mm" string. International sites
   * first add mCurrentOffset, and at GMT offset 0 with DST in force they take off one hour. The
   * GMT offset is then always removed, and the DST offset as well when the GMT offset is non-zero.
   * A string that does not parse gives an empty result. An hour of 6 and minute of 5 come out as
   * "06:05".
   */
  private String modifyTime(String time)
  {
    QLog.i("MOD Time " + time);
    String modifiedTime = "";
    Date date = DateSupport.stringToDate(time, "yyyy-MM-dd'T'HH:mm:ss");
    QLog.i("MOD date " + date);
    if (date != null)
    {
      final Calendar sunriseCal = Calendar.getInstance(DateSupport.UTC);

      if(isInternational)
      {
        date.setTime(date.getTime() + mCurrentOffset);

        if(Utils.inDST() && Utils.getGMTOffset()==0)
        {
          date.setTime(date.getTime() - DateUtils.HOUR_IN_MILLIS );
        }
      }
      
      sunriseCal.setTime(date);

      Utils.removeGMTOffset(sunriseCal);
      if(Utils.getGMTOffset() != 0 )
      {
        Utils.removeTZ_DSTOffset(sunriseCal);
      }

      QLog.i("MOD rem offset " + sunriseCal.getTime().toString());
      QLog.i("hours of sunset " + sunriseCal.getTime().getHours());
      QLog.i("mins of sunset  " + sunriseCal.getTime().getMinutes());

      String pad1 ="";
      String pad2 = "";
      if(sunriseCal.getTime().getHours()<10)
        pad1="0";
      if(sunriseCal.getTime().getMinutes()<10)
        pad2="0";

      modifiedTime = pad1 + sunriseCal.getTime().getHours() + ":" + pad2+sunriseCal.getTime().getMinutes();
      QLog.i("MOD Modified time " + modifiedTime);
    }
    
    return modifiedTime;

  }

  /**
   * If the fragment is detached, the cursor is only closed. Otherwise the overview is filled from
   * the cursor's current row, and the loader keeps the cursor.
   */
  private void populateView(View view, Cursor c)
  {

    if (getActivity() == null)
    {
      if (c != null)
      {
        c.close();
      }
    }
    else
    {

      QLog.i("Populating site overview - " + mSiteName + " forecast time= " + c.getString(c.getColumnIndex("day_date")));
      TextView forecastSiteNameText = (TextView) view.findViewById(R.id.fragment_current_site_forecast_sitename);

      VerticalGradientTextView forecastTempText = (VerticalGradientTextView) view.findViewById(R.id.fragment_current_site_forecast_temp);
      TextView forecastMaxText = (TextView) view.findViewById(R.id.fragment_current_site_forecast_max_text);
      TextView forecastFeelsLikeText = (TextView) view.findViewById(R.id.fragment_current_site_forecast_feelsliketemp);
      ImageView forecastWeatherImage = (ImageView) view.findViewById(R.id.activity_dashboard_picture);
      RotatingImageView forecastWindIcon = (RotatingImageView) view.findViewById(R.id.fragment_current_site_forecast_wind_icon);
      TextView forecastWeatherInfoText = (TextView) view.findViewById(R.id.fragment_current_site_forecast_weathertext);

      TextView forecastUvText = (TextView) view.findViewById(R.id.fragment_current_site_forecast_uv);
      TextView forecastWindspeedText = (TextView) view.findViewById(R.id.fragment_current_site_forecast_windspeed);
      TextView forecastWindspeedTextOverlay = (TextView) view.findViewById(R.id.fragment_current_site_forecast_windspeed_overlay);
      TextView forecastSunriseText = (TextView) view.findViewById(R.id.fragment_current_site_sunrise);
      TextView forecastSunsetText = (TextView) view.findViewById(R.id.fragment_current_site_sunset);

      mForecastWeatherIcon.setVisibility(ImageView.VISIBLE);
      mProgressSpinnerWeatherIcon.setVisibility(ProgressBar.INVISIBLE);

      String uvIndex = WeatherDataHelper.getUVExposureCategory(getActivity(), c.getInt(c.getColumnIndex("forecast_max_uv_index")));
      String forecastSite = mSiteName;

      SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
      // The "Updated" time comes from the latest data date stored for the site, not from this
      // cursor row; when it is null the heading stays empty and the day or night choice below is
      // skipped.
      String date = ForecastProviderHelper.getLatestDataDateForSite(mApp, mSiteId);
      QLog.d("Forecast Data Date : " + date);
      String forecastTime = "";
      // Get the sunrise and sunsetTimes
      String sunsetTime = c.getString(c.getColumnIndex("sunset_time"));
      String sunriseTime = c.getString(c.getColumnIndex("sunrise_time"));
      Date fTime = null;
      try
      {
        if (date != null)
        {
          fTime = DateSupport.ISO8601_FULL_DATE_FORMAT.parse(date);
          final Calendar forecastCal = Calendar.getInstance(DateSupport.UTC);
          final Calendar now = Calendar.getInstance();

          QLog.i("get cal now "+ now.getTime().toString());
          forecastCal.setTime(fTime);

          Date tmp;
          Calendar sunsetCal = null;
          if (!TextUtils.isEmpty(sunsetTime))
          {
            tmp = DateSupport.stringToDate(sunsetTime, "yyyy-MM-dd'T'HH:mm:ss");
            if (tmp != null)
            {
              sunsetCal = Calendar.getInstance(DateSupport.UTC);
              sunsetCal.setTime(tmp);
            }
          }

          Calendar sunriseCal = null;
          if (!TextUtils.isEmpty(sunriseTime))
          {
            tmp = DateSupport.stringToDate(sunriseTime, "yyyy-MM-dd'T'HH:mm:ss");
            if (tmp != null)
            {
              sunriseCal = Calendar.getInstance(DateSupport.UTC);
              sunriseCal.setTime(tmp);
            }
          }

          if(Utils.getGMTOffset() != 0)
          {
            Utils.removeGMTOffset(now);
            if (sunriseCal != null) Utils.removeGMTOffset(sunriseCal); 
            if (sunsetCal != null) Utils.removeGMTOffset(sunsetCal);
          }

          QLog.i("NOW NOW : " + new Date(now.getTimeInMillis()));
          QLog.i("Forecast: " + new Date(forecastCal.getTimeInMillis()));
          QLog.i("Sunrise : " + (sunriseCal != null ? new Date(sunriseCal.getTimeInMillis()) : null));
          QLog.i("Sunset  : " + (sunsetCal != null ? new Date(sunsetCal.getTimeInMillis()) : null));

          mForecastSummaryText = getResources().getString(R.string.fragment_current_forecast_summary_text_today);
          mTempMaxMinText = getResources().getString(R.string.current_forecast_maximum_temp_label);

          // Calendar.before and after return false for a null argument, so a missing or
          // unparseable sunrise or sunset leaves the daytime wording. With sunrise 06:00 and
          // sunset 20:00, a time of 21:30 selects the tonight text, the minimum label and the
          // no-UV text.
          if (now.before(sunriseCal) || now.after(sunsetCal))
          {
            mForecastSummaryText = getResources().getString(R.string.fragment_current_forecast_summary_text_tonight);
            mTempMaxMinText = getResources().getString(R.string.current_forecast_minimum_temp_label);
            uvIndex = getResources().getString(R.string.fragment_current_forecast_summary_no_uv);
          }
          // International sites replace the day or night wording with a fixed "Summary" heading
          // and a label naming the display unit.
          if(isInternational)
          {
            mForecastSummaryText = "Summary";
            if(mTempUnit.equalsIgnoreCase("c")) mTempMaxMinText = "Celsius";
            else mTempMaxMinText = "Fahrenheit";
          }        

          // Format today
          String headingDateFormatString = "'Updated' HH:mm 'GMT'";

          if (headingDateFormatString != null)
          {
            SimpleDateFormat todaySdf = new SimpleDateFormat(headingDateFormatString);
            todaySdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The heading is formatted in GMT as the update time. When the forecast's day of month
            // is lower than today's, for example 14 against 15, it shows the date as dd-MM-yy
            // instead. This compares days of the month only.
            forecastTime = todaySdf.format(forecastCal.getTime());

            // Handle if the day is not today
            if (forecastCal.getTime().getDate() < now.getTime().getDate())
            {
              forecastTime = "Updated " + sdf.format(forecastCal.getTime());
            }
          }
        }
        else
        {
          QLog.e("getLatestDataDateForSite is null");
        }
      }
      catch (ParseException e)
      {
        QLog.e(fTime, e);
      }

      String feelsLikeTemp;
      QLog.v("Raw temp reading : " + c.getFloat(c.getColumnIndex("forecast_temperature")));
      QLog.v("Raw feels like temp reading : " + c.getFloat(c.getColumnIndex("forecast_feels_like_temperature")));

      // mForecastTemp keeps the formatted text for the share methods; the colour gradient below
      // uses the Celsius value whatever unit is shown.
      if (mTempUnit.equalsIgnoreCase("c"))
      {
        mForecastTemp = getString(R.string.forecast_temperature_format_string, Math.round(c.getFloat(c.getColumnIndex("forecast_temperature"))));
        feelsLikeTemp = getString(R.string.forecast_feels_like_format_string, Math.round(c.getFloat(c.getColumnIndex("forecast_feels_like_temperature"))));
      }
      else
      {
        mForecastTemp = getString(R.string.forecast_temperature_format_string, Math.round(Utils.getFahrenheitFromCelsius(c.getFloat(c
            .getColumnIndex("forecast_temperature")))));
        feelsLikeTemp = getString(R.string.forecast_feels_like_format_string, Math.round(Utils.getFahrenheitFromCelsius(c.getFloat(c
            .getColumnIndex("forecast_feels_like_temperature")))));
      }

      int weatherType = Integer.valueOf(c.getString(c.getColumnIndex("forecast_weather_type")));

      mForecastWeatherIcon.setImageResource(WeatherDataHelper.getWeatherTypeImageResource(weatherType));
      forecastWeatherImage.setImageResource(WeatherDataHelper.getWeatherTypeLargeImageResource(weatherType));

      String direction = c.getString(c.getColumnIndexOrThrow("forecast_wind_direction"));
      int windspeedInPreferredUnit = Utils.convertMeterPerSecond((c.getFloat(c.getColumnIndex("forecast_wind_speed"))), mWindUnit);
      if (windspeedInPreferredUnit == 0)
      {
        forecastWindIcon.setImageResource(R.drawable.dash_list_row_forecast_wind_icon_nowind);
      }
      else
      {
        forecastWindIcon.setImageResource(WeatherDataHelper.getBearingFromHeadingString("dash_forecast_icon_wind_", direction));
      }

      mWeatherInfo = WeatherDataHelper.getWeatherTypeString(getActivity(), weatherType);
      String windspeed = String.valueOf(mWindUnit);

      // The same three-way choice as the five-day rows: a plain time trim for domestic sites on a
      // GMT-offset-0 device, "N/A" when both times are equal, and modifyTime otherwise.
      if(!isInternational && Utils.getGMTOffset() == 0)
      {
        forecastSunriseText.setText(formatDateTimeToHoursMins(sunriseTime));
        forecastSunsetText.setText(formatDateTimeToHoursMins(sunsetTime));
      }
      else if (sunriseTime.equals(sunsetTime))
      {
        forecastSunriseText.setText("N/A");
        forecastSunsetText.setText("N/A");        
      }
      else
      {
        forecastSunriseText.setText(modifyTime(sunriseTime));
        forecastSunsetText.setText(modifyTime(sunsetTime));
      }
      
      forecastWindspeedTextOverlay.setText("" + windspeedInPreferredUnit);
      mForecastWeatherSummaryText.setText(mForecastSummaryText);
      forecastSiteNameText.setText(forecastSite.replace(",", ", "));
      mForecastWeatherTimeText.setText(forecastTime);

      int tempInC = Math.round(c.getFloat(c.getColumnIndex("forecast_temperature")));
      forecastTempText.setStartColor(Utils.getStartColorForTemp(tempInC));
      int tempEndColor = Utils.getEndColorForTemp(tempInC);
      forecastTempText.setEndColor(tempEndColor);
      forecastTempText.setTextAndFit(mForecastTemp);

      forecastMaxText.setText(mTempMaxMinText);
      forecastMaxText.setTextColor(tempEndColor);

      forecastFeelsLikeText.setText(feelsLikeTemp);
      mForecastWeatherIcon.setImageResource(WeatherDataHelper.getWeatherTypeImageResource(weatherType));

      // Break weather info after the second word
      String weatherInfoFormated = mWeatherInfo;
      if (mWeatherInfo.split("[ ]+").length != 2)
      {
        String[] weatherInfoWords = mWeatherInfo.split("[ ]+");
        weatherInfoFormated = "";
        for (int i = 0; i < weatherInfoWords.length; i++)
        {
          if (i > 1)
          {
            weatherInfoFormated += weatherInfoWords[i] + " ";
          }
          else if ( i == 1)
          {
            weatherInfoFormated = weatherInfoFormated + weatherInfoWords[i] + "\n";
          }
          else
          {
            weatherInfoFormated = weatherInfoFormated + weatherInfoWords[i] + " ";
          }
        }
        weatherInfoFormated = weatherInfoFormated.trim();
      }
      else if (mWeatherInfo.length() > 11)
      {
        weatherInfoFormated = mWeatherInfo.replace(" ", "\n");
      }

      forecastWeatherInfoText.setText(weatherInfoFormated);
      forecastUvText.setText(uvIndex);
      forecastWindspeedText.setText(windspeed);

      RelativeLayout summaryLayout = (RelativeLayout) view.findViewById(R.id.activity_dashboard_current_summary);
      // The whole summary area opens the five-day list with animation; this listener is replaced
      // on each populate.
      summaryLayout.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v)
        {
          showFiveDayForecast(true);
        }
      });
    }

  }

  /**
   * Returns "N/A" only for null. Any other string is parsed as a full ISO timestamp and formatted
   * as hours and minutes with no seconds.
   */
  public static String formatDateTimeToHoursMins(String datetime)
  {
    String formatted;

    if (datetime != null)
    {
      Date dateTimeFirstFormat = DateSupport.stringToDate(datetime, DateSupport.ISO8601_FULL_DATE_FORMAT);
      formatted = DateSupport.formatToISOTimeNoSeconds(dateTimeFirstFormat);
    }
    else
    {
      formatted = "N/A";
    }

    return formatted;
  }


  /**
   * Registers for the site's day forecast URI with descendants included, so a change to any row
   * under that site's path triggers onChange. getActivity must be non-null here, which holds from
   * onStart.
   */
  private void registerFiveDayObserver()
  {
    getActivity().getContentResolver()
        .registerContentObserver(ContentUris.withAppendedId(DayForecastProvider.SITE_ID_FIELD_CONTENT_URI, mSiteId), true, mFiveDayForecastObs);
  }

  /**
   * The checks let this run both from onStop and from onDestroy, after the activity may be gone.
   */
  private void unregisterFiveDayObserver()
  {
    if (getActivity() != null && getActivity().getContentResolver() != null && mFiveDayForecastObs != null)
    {
      getActivity().getContentResolver().unregisterContentObserver(mFiveDayForecastObs);
    }
  }

  /**
   * Shows the "not loaded" error only if the overview is still showing its spinner once the delay
   * has passed, and only while attached to an activity. It records the error as a Flurry event and
   * releases the handler so that a later empty load can schedule another check.
   */
  private final Runnable mReplaceLoadingWithNoConnectionTask = new Runnable() {
    @Override
    public void run()
    {
      QLog.i("Checking if no location message needs to show...");
      if (mProgressSpinnerLayout.getVisibility() == LinearLayout.VISIBLE && getActivity() != null)
      {
        mSitesErrorText.setText(getActivity().getString(R.string.current_location_not_loaded));
        mProgressSpinnerLayout.setVisibility(LinearLayout.GONE);
        mCurrentForecastLayout.setVisibility(RelativeLayout.GONE);
        mSitesErrorText.setVisibility(RelativeLayout.VISIBLE);

        Map<String, String> flurryParameters = new HashMap<String, String>();
        flurryParameters.put("Error Message", "Server Error updating Forecast");
        FlurryAgent.onEvent("Error", flurryParameters);
        
        mNoConnectionHandler = null;
      }
    }
  };

}
