/*
 * Shows a forecast map and lets the user switch between weather layers and forecast timesteps.
 * onCreate builds the views and starts ParseTileLayersTask, which fetches icon timestep metadata
 * and image layer capabilities off the main thread; onPostExecute then builds the timestep buttons
 * and overlays, and onCompletedStartup reselects the stored layer by sending its right-bar button
 * through onClick. Layer and timestep choices go through onLayerButtonClick and
 * onTimeStepButtonClick, which pass URLs, layer services and timesteps to the
 * OnMapViewLayerListener; without a listener they only change this class's state. A static
 * TileLoaderThread, started by restartTileLoader, receives the two overlays and
 * mContentUpdateHandler, so UI work triggered off the main thread runs through that handler.
 */
package uk.gov.selrara.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.alsato.android.lib.map.motion.AlsatoGestureOverlay;
import com.alsato.android.lib.util.MapSupport;
import com.alsato.android.lib.util.StringSupport;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import uk.gov.selrara.android.customviews.IndicatorHorizontalScrollView;
import uk.gov.selrara.android.customviews.TimeStepFactory;
import uk.gov.selrara.android.map.MapLocationChangeListener;
import uk.gov.selrara.android.map.MecatorTilesOverlay;
import uk.gov.selrara.android.map.SelraRaIconOverlay;
import uk.gov.selrara.android.map.TileErrorBuffer;
import uk.gov.selrara.android.map.TileLoaderThread;
import uk.gov.selrara.android.model.TileIconForecastTimeSteps;
import uk.gov.selrara.android.model.TileImageForecastLayer;
import uk.gov.selrara.android.model.TileImageForecastLayerService;
import uk.gov.selrara.android.model.TileImageForecastLayers;
import uk.gov.selrara.android.parsers.TileIconTimeStepsParser;
import uk.gov.selrara.android.parsers.TileImageForecastBaseURLParser;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.ShareSupport;
import uk.gov.selrara.android.utils.Utils;
import uk.gov.selrara.android.utils.WeatherDataHelper;

/**
 * Extends MapActivity so the layout can host a MapView; isRouteDisplayed reports that no route is
 * drawn.
 */
public class WeatherMapActivity extends MapActivity implements View.OnClickListener {

	/**
	 * Pair of callbacks around a content update: one before the change is made, one after it.
	 */
	public interface OnMapViewDisplayUpdateListener {
		public void onContentWillUpdate();
		public void onContentDidUpdate();
	}

	/**
	 * Message codes dispatched by mContentUpdateHandler. The handler is given to TileLoaderThread
	 * in restartTileLoader, so code on that thread can send these codes and have the matching UI
	 * step run on the main thread.
	 */
	public final static int MSG_UPDATE_STARTED = 0;

	public final static int MSG_UPDATE_FINISHED = 1;

	public final static int MSG_POST_MAP_INVALIDATE = 2;

	public final static int MSG_POST_TIMESTEP_INVALID = 3;

	/**
	 * Sent only by postUpdateCurrentRegion, after it has stored the new region.
	 */
	private final static int MSG_UPDATE_REGION_TEXT = 4;

	public final static int MSG_POST_TILE_ERRORS = 5;

	/**
	 * Bundle key for the Region parcelable passed by onRegionalForecastClick.
	 */
	public final static String EXTRA_REGION = "regionkey";

	public final static String EXTRA_REGIONAL_FORECAST_CODE = "regionfcstid";

	/**
	 * Coordinates are in microdegrees, the unit GeoPoint takes.
	 */
	private final static GeoPoint UK_CENTER = new GeoPoint(53696706, -2592773);

	/**
	 * Static and mutable: setDefaultZoomLevels lowers it to 5 on 320 dpi screens, and the change
	 * stays for every later instance in the process.
	 */
	public static int DEFAULT_TOP_ZOOM_LAYER = 6;

	/**
	 * Zoom applied by setCustomZoom when leaving the Pressure layer; mPreviousDefaultZoom also
	 * starts from it.
	 */
	public static int DEFAULT_TOP_ZOOM_ICON = 6;

	/**
	 * Zoomed-out level applied when the Pressure layer is chosen; 4 on 320 dpi screens after
	 * setDefaultZoomLevels.
	 */
	private static int CUSTOM_TOP_ZOOM_LAYER = 5;

	/**
	 * Bundle keys written by onSaveInstanceState; the time and date keys store the view IDs of the
	 * selected timestep labels.
	 */
	private static final String EXTRA_CURRENT_MAP_LAYER = "weather_map_current_selected_layer";

	private static final String EXTRA_CURRENT_TIME_STEP_SELECTED = "weather_map_current_timestep_selected";

	private static final String EXTRA_CURRENT_DATE_STEP_SELECTED = "weather_map_current_datestep_selected";

	/**
	 * Bounding box in degrees that the gesture overlay keeps the map within, passed as left, top,
	 * right, bottom in initOverScrollOverlay.
	 */
	private static final double LEFT_LONGITUDE  = -13.5;
	private static final double RIGHT_LONGITUDE = 2.1;
	private static final double TOP_LATITUDE    = 60.5;
	private static final double BOTTOM_LATITUDE = 50.0;
	
	public static final double[] DEFAULT_BOUNDS_TILE_IMAGES = {-13.49, 60.5, 8.48, 49.07};

	/**
	 * Zoom levels the MapLocationChangeListener allows the user to reach.
	 */
	private final int[] allowedZoomLevelsLayer = {6, 7, 8, 9, 10};

	/**
	 * True between onStart and onStop. Static, so code can read it without holding an instance.
	 */
	public static boolean foreground = false;

	private final boolean mLoadedImageLoader = true;

	/**
	 * Resolved once when the class loads, so the application object must exist by then; every
	 * instance shares both values.
	 */
	private static ApplicationSelraRa mApp = ApplicationSelraRa.get();

	private static SharedPreferences mPrefs = mApp.getSharedPrefs();

	// UI Variables
	private ImageButton mRightWeatherButton, mTempButton, mWindButton, mRainButton, mUVButton, mCloudButton, 
		mPressureButton;

	/**
	 * The seven layer buttons in the order built by initRightBar; doRightBarSlide walks this array
	 * to hide or show every button except the pressed one.
	 */
	private View[] mRightBarViews;

	/**
	 * Loading overlay with a progress bar, an error text and a retry button; showProgressLayout
	 * and showRetryLayout switch which children are visible.
	 */
	private RelativeLayout mLoadingLayout;

	private ProgressBar mLoadingProgress;

	private Button mLoadingRetryButton;

	private TextView mLoadingText, mRegionalForecastText;

	private LinearLayout mRegionalForecastLayout;

	/**
	 * One button row per timestep family; showTimestepButtons keeps at most one visible. The four
	 * icon layers share mIconsTimestepButtonsLayout.
	 */
	public LinearLayout mRainTimestepButtonsLayout, mCloudTimestepButtonsLayout, mTempTimestepButtonsLayout, 
		mPressureTimestepButtonsLayout, mIconsTimestepButtonsLayout;
	
	private ImageView mTimestepScrollIndicatorLeft, mTimestepScrollIndicatorRight;


	public IndicatorHorizontalScrollView mTimestepScroller;
	
	private MapView mMapView;

	/**
	 * The MapView's own overlay list, so adding to it draws on the map. The gesture overlay is
	 * added first, then the tile and icon overlays once loading succeeds.
	 */
	private List<Overlay> mMapOverlays;

	private AlsatoGestureOverlay mGestureOverlay;

	private MecatorTilesOverlay mTilesOverlay;

	private SelraRaIconOverlay mIconsOverlay;

	/**
	 * True while all layer buttons are shown, false while only the selected one is;
	 * doRightBarSlide flips it.
	 */
	private boolean mIsRightBarAllVisible;

	/**
	 * Task currently loading metadata; doLoadDataTask replaces it and onPause cancels it.
	 */
	private ParseTileLayersTask mTileParserTask;

	/**
	 * First metadata entry with model type SubdailyForecast, chosen by parseIconTile; null when
	 * none was found.
	 */
	public TileIconForecastTimeSteps mCurrentIconSubdailyTimesteps;

	private MapController mMapController;

	/**
	 * Maps a 0-based position to each icon timestep string no more than one hour old, in the order
	 * the metadata set yields them.
	 */
	public Map<Integer, String> mTileSelectorTimesteps;
	
	private TileImageForecastLayers mTileImageForecastLayers = null;

	private List<TileIconForecastTimeSteps> mIconTileTimesteps = null;

	/**
	 * mLoadedLayers becomes true when the task finishes, whether or not it succeeded;
	 * mLoadedLayersFailed tells those cases apart. doLoadDataTask resets both before each load.
	 */
	private volatile boolean mLoadedLayers = false;

	private volatile boolean mLoadedLayersFailed = false;

	/**
	 * True while the right bar slide is running; layer and timestep clicks are ignored until the
	 * animation listener clears it.
	 */
	private volatile boolean mIsRightBarAnimating = false;

	/**
	 * Static, so one loader thread serves every instance. onStop stops it and sets it to null, and
	 * restartTileLoader creates a new one on the next use.
	 */
	private static TileLoaderThread tileLoaderThread;

	/**
	 * Share is offered only when both of these are false and the layers have loaded.
	 */
	private boolean mIsActionBarProgressShowing, mIsLoadingLayoutVisible;

	/**
	 * Clicks on the regional forecast layout do nothing while this is false, that is while a load
	 * is showing progress.
	 */
	private boolean mIsRegionalForecastButtonEnabled;

	/**
	 * True until the first onResume finishes; onResume uses it to tell the first start, which the
	 * load task completes, from a return to the screen.
	 */
	private boolean mIsNewActivity = true;
	
	/**
	 * Set by onCompletedStartup before it replays a layer button click. doRightBarPreSlide then
	 * skips the slide once and clears it, and the Wind button hides its timestep bar while it is
	 * set.
	 */
	private boolean mIsActivityResuming;

	// Current state variables
	private String mCurrentTileBaseUrl = null;

	/**
	 * Timestep of the selected image layer; onTimeStepButtonClick also parses it as an integer to
	 * choose between layer services.
	 */
	private String mCurrentLayerTimeStep = null;

	/**
	 * Timestep of the icon layers; onLayerButtonClick fills it from mCurrentIconDefaultTimeStep
	 * when it is empty.
	 */
	private String mCurrentIconTimeStep = null;

	/**
	 * First icon timestep not older than one hour, set by parseIconTile; empty when no timestep
	 * passes that check.
	 */
	private String mCurrentIconDefaultTimeStep = null;

	/**
	 * Services of the selected image layer. The list is final, so each new image layer selection
	 * clears and refills it instead of replacing it.
	 */
	private final List<TileImageForecastLayerService> mCurrentForecastLayerServices = new LinkedList<TileImageForecastLayerService>();

	/**
	 * Receiver of every layer change and refresh; null until setOnMapViewLayerListener is called,
	 * and while null the layer methods only update fields.
	 */
	private OnMapViewLayerListener mOnMapLayerListener = null;

	/**
	 * Region used for the forecast title and the regional forecast screen; updated by
	 * postUpdateCurrentRegion.
	 */
	private Region mCurrentRegion = Region.UK;

	/**
	 * Display name of the selected layer, compared case-insensitively. Empty means none is
	 * selected, and clearing it is how a later click is made to load the layer again.
	 */
	private String mCurrentSelectedLayer = "";
	/**
	 * Value of mCurrentSelectedLayer when the last accepted layer click began; setCustomZoom
	 * compares it with the new layer. Null until the first such click.
	 */
	private String mPreviousSelectedLayer;

	/**
	 * Icon tile URL built by parseIconTile; it keeps its {Y}, {X}, {Z} and {TimeStep}
	 * placeholders.
	 */
	public String mCurrentIconBaseUrl = "";
	
	// Need to store the timestep selected time/date so it can be disabled
	public TextView mCurrentTimestepTimeTextViewSelected, mCurrentTimestepDateTextViewSelected;
	
	/**
	 * Reset to false on every onResume.
	 */
	public boolean mTimestepsTapped;
	
	/**
	 * Set by onSaveInstanceState. While it is set, the next onLayerButtonClick only clears it, and
	 * showTimestepButtons clears it and keeps the current timestep selection.
	 */
	private boolean mIsInstanceStateSaved;
	
	/**
	 * Lets the pan or zoom analytics event fire once per resume.
	 */
	private boolean mMapZoomed;
	
	/**
	 * Set by the preference listener when a unit setting changes; onResume redraws the affected
	 * layer and clears it.
	 */
	private boolean unitsChanged = false;
	
	/**
	 * Called by TileErrorBuffer when tile errors overflow; it posts a message so the toast is made
	 * on the main thread. The error count is not used.
	 */
	private final TileErrorBuffer.TileErrorCallbacks mTileErrorCallback = new TileErrorBuffer.TileErrorCallbacks() {
		@Override
		public void onErrorOverflow(int errorCount) {
			
			mContentUpdateHandler.sendEmptyMessage(MSG_POST_TILE_ERRORS);
			
		}
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so the no-argument Handler
	 * binds to the main looper and every case below runs there.
	 */
	private final Handler mContentUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_STARTED:
				startActionBarProgressBar();
				break;
			case MSG_UPDATE_FINISHED:
				stopActionBarProgressBar();
				break;
			case MSG_POST_MAP_INVALIDATE:
				mMapView.invalidate();
				break;
			case MSG_POST_TIMESTEP_INVALID:
				showOutOfDateDialog();
				break;
			case MSG_UPDATE_REGION_TEXT:
				doUpdateRegionForecastTitle();
				break;
				
			case MSG_POST_TILE_ERRORS:{
				
				QLog.w("Show error toast");
				Toast.makeText(WeatherMapActivity.this, R.string.map_error_loading_tiles, Toast.LENGTH_LONG).show();
				
				break;
			}
			}
		}
	};
	
	/**
	 * Posts mTimestepInitRunnable with a delay when the current layer is chosen again.
	 */
	private final Handler mTimestepInitHandler = new Handler();
	
	/**
	 * Zoom level recorded by setCustomZoom just before it switches to the Pressure zoom.
	 */
	private int mPreviousDefaultZoom = DEFAULT_TOP_ZOOM_ICON;
	
	private final Runnable mTimestepInitRunnable = new Runnable() {
	
		@Override
		public void run() {
			
			mTimestepScroller.initializeView();
			
		}
	
	};

	/**
	 * MapActivity requires this; the map never shows a route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Marks units as changed when the temperature or wind speed preference changes. The field
	 * keeps a strong reference because SharedPreferences holds its listeners weakly.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mOnSettingUnitChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {

			if (getString(R.string.pref_temperature_key).equals(key) ||
					mApp.getString(R.string.pref_wind_speed_key).equals(key)) {
				unitsChanged  = true;
			}
		}
	};
	
	
	/**
	 * Views are looked up first, because doLoadDataTask needs the loading views and
	 * restartTileLoader needs mMapView. The load is started last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);

		//Register so we can check for unit changes
		mPrefs.registerOnSharedPreferenceChangeListener(mOnSettingUnitChangedListener);	

		// Must be found before doUpdateRegionForecastTitle writes into it below.
		mRegionalForecastText = (TextView) findViewById(R.id.activity_map_region_forecast_text);

		setupActionBarIcons();

		initLoadingView(); 
		initMapView();

		// Leaves every layer button disabled until onCompletedStartup enables them after a
		// successful load.
		initRightBar(); 


		initTimestepsBar();

		doUpdateRegionForecastTitle();
		
		// Registered for the activity's lifetime so overflowing tile errors can raise the toast.
		TileErrorBuffer.get().registerErrorListener(mTileErrorCallback);
		
		FlurryAgent.onEvent("Map Screen Shown");
		// Starts the background metadata load; its onPostExecute finishes startup through
		// onCompletedStartup.
		doLoadDataTask();
	}	

	@Override
	protected void onResume() {
		// onStop sets the static loader thread to null, so it is created and started again here.
		super.onResume();

		mTimestepsTapped = false;
		mMapZoomed = false;
		restartTileLoader();

		// A load cancelled in onPause before it finished is started again. The flag set by the
		// state save is dropped, so the layer chosen once it has loaded is shown.
		if (!mIsNewActivity && !mLoadedLayers) {
			mIsInstanceStateSaved = false;
			doLoadDataTask();
		}

		// On a return to the screen the stored layer is replayed. onCompletedStartup does nothing
		// while layers are still loading, so the name is kept and put back. The timestep of
		// whichever bar is visible, icon or image, is then applied again.
		if (!mIsNewActivity) {
				String layer = mCurrentSelectedLayer;
				onCompletedStartup();
				mCurrentSelectedLayer = layer;
				onTimeStepButtonClick(mIconsTimestepButtonsLayout.getVisibility() == View.VISIBLE ? mCurrentIconTimeStep : mCurrentLayerTimeStep);
			}
		
		// Only Wind and Temperature show values in the changed units, so only they re-request
		// icons at the current icon timestep.
		if(unitsChanged){
			
			if(mCurrentSelectedLayer.equalsIgnoreCase("Wind")){
				onTimeStepButtonClick(mCurrentIconTimeStep);
			}else if ("Temperature".equalsIgnoreCase(mCurrentSelectedLayer)) {
				onTimeStepButtonClick(mCurrentIconTimeStep);
			}
			
			unitsChanged = false;
		}
		
		// From here on every onResume takes the replay path above.
		mIsNewActivity = false;

	}

	/**
	 * Runs after onCreate has started the load, so the restored name is the one onCompletedStartup
	 * reselects when the task finishes; with no saved name it falls back to Rainfall.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		mCurrentSelectedLayer = savedInstanceState.getString(EXTRA_CURRENT_MAP_LAYER);
		
		if (mCurrentSelectedLayer == null ) {
			mCurrentSelectedLayer = "Rainfall";
		}

		super.onRestoreInstanceState(savedInstanceState);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// store the selected layer so it can be selected again after restart of activity (i.e. rotation change)
		outState.putString(EXTRA_CURRENT_MAP_LAYER, mCurrentSelectedLayer);
		
		if(mCurrentTimestepTimeTextViewSelected!=null)
			outState.putInt(EXTRA_CURRENT_TIME_STEP_SELECTED, mCurrentTimestepTimeTextViewSelected.getId());
		if(mCurrentTimestepDateTextViewSelected!=null)
			outState.putInt(EXTRA_CURRENT_DATE_STEP_SELECTED, mCurrentTimestepDateTextViewSelected.getId());
		
		// Marks that the next layer click comes from restoring state rather than from the user;
		// see onLayerButtonClick.
		mIsInstanceStateSaved = true;
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A cancelled task does not run onPostExecute, so mLoadedLayers stays false and onResume
		// starts the load again.
		if (mTileParserTask != null) {
			mTileParserTask.cancel(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		foreground = true;
	}


	@Override
	protected void onStop() {
		super.onStop();

		foreground = false;

		// Stops the shared loader when the screen is hidden; onResume restarts it through
		// restartTileLoader.
		if(tileLoaderThread != null && tileLoaderThread.isAlive()) {
			tileLoaderThread.stopRun();
			tileLoaderThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Trims the image cache on a background thread once it is larger than 20 MiB, down to 4
		// MiB.
		AQUtility.cleanCacheAsync(this, 20 * 1024 * 1024, 4*1024*1024);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.prefs_menu_map_warnings, menu);

		return true;
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean called = false;
		switch(item.getItemId()) {

		case R.id.menu_settings:
			Intent prefsIntent = new Intent(mApp, PreferencesActivity.class);
			startActivity(prefsIntent);
			called = true;

			break;

		case R.id.menu_info: 
			Intent infoIntent = new Intent(mApp, InfoActivity.class);
			startActivity(infoIntent);
			called = true;

			break;

		case R.id.menu_share:
			// Sharing needs loaded layers and no progress on screen; otherwise an explanatory
			// dialog is shown.
			if (mLoadedLayers && !mIsActionBarProgressShowing && !mIsLoadingLayoutVisible) {
				ShareSupport.showShareDialog( WeatherMapActivity.this, null, false, true, false, 
						false, false, null, "");
			} else {
				ShareSupport.showShareErrorDialog( WeatherMapActivity.this, 
						getResources().getString(R.string.activity_share_loading_error_map_title), 
						getResources().getString(R.string.activity_share_loading_error_map_text));
			}
			
			FlurryAgent.onEvent("Share menu button - map");

			called = true;
			break;

		default:
			// Items not handled here go to the standard options handler, whose result is returned.
			called = super.onOptionsItemSelected(item);
		}

		return called;
	}

	/*
	 * Responsible for taking onClicks from buttons
	 */
	@Override
	public synchronized void onClick(View view) {
		// Synchronized so that button clicks and the clicks replayed by onCompletedStartup are
		// handled one at a time.
		if(view == null) return;
		
		switch (view.getId()) {
			case R.id.actionbar_image_home_button:
				returnToHomeScreen();
				break;
			case R.id.actionbar_forecast_button:
				returnToHomeScreen();
				break;
			case R.id.activity_map_region_forecast_layout:
				if(mIsRegionalForecastButtonEnabled) {
					onRegionalForecastClick();
				}
				break;
			/*
			 * /////////////////////////////// Right Bar Buttons ///////////////////////////////////
			 */
			case R.id.activity_map_rain_button:
				FlurryAgent.onEvent("Map Layer Rainfall");
				// For each layer button the bar slides only when onLayerButtonClick accepts the
				// layer, which also updates the zoom through doRightBarPreSlide.
				if(onLayerButtonClick("Rainfall", true, true)) {
					doRightBarPreSlide(view, true);
				}
				break;
			case R.id.activity_map_weather_button:
				FlurryAgent.onEvent("Map Layer Weather");
				if(onLayerButtonClick("Weather", true, true)){
					doRightBarPreSlide(view, true);
				}
				break;
			case R.id.activity_map_temp_button:
				FlurryAgent.onEvent("Map Layer Temperature");
				if(onLayerButtonClick("Temperature", true, true)){
					doRightBarPreSlide(view, true);
				}
				break;
			case R.id.activity_map_wind_button:
				FlurryAgent.onEvent("Map Layer Wind");
				
				// While a layer is being replayed on resume, the Wind timestep bar is not shown.
				if(onLayerButtonClick("Wind", ! mIsActivityResuming, true)){
					doRightBarPreSlide(view, true);
				}
				break;
			case R.id.activity_map_uv_button:
				FlurryAgent.onEvent("Map Layer UV");
				if(onLayerButtonClick("UV", true, true)) {
					doRightBarPreSlide(view, true);
				}
				break;
			case R.id.activity_map_cloud_button:
				FlurryAgent.onEvent("Map Layer Satellite");
				if(onLayerButtonClick("Cloud", true, true)){
					doRightBarPreSlide(view, true);
				}
				break;
			case R.id.activity_map_pressure_button:
				FlurryAgent.onEvent("Map Layer Pressure");
				if(onLayerButtonClick("Pressure", true, true)) {
					doRightBarPreSlide(view, true);
				}
				// Runs even when the layer click was rejected.
				mTimestepScroller.initializeView();
				break;
			case R.id.activity_map_loading_error_button:
				// Retry from the error layout repeats the whole metadata load.
				doLoadDataTask();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Runs after onLayerButtonClick has returned true, so mPreviousSelectedLayer is set and
	 * mCurrentSelectedLayer is the new layer. Example: switching from Rainfall at zoom 7 to
	 * Pressure stores 7 and zooms to 5. Switching from Pressure back to Rainfall sets zoom 6 and
	 * recentres on the UK.
	 */
	private void setCustomZoom(boolean isPressureLayer) {
		
		if (isPressureLayer) {
			
			if (!mPreviousSelectedLayer.equalsIgnoreCase(mCurrentSelectedLayer)) {
				mPreviousDefaultZoom = mMapView.getZoomLevel();
				mMapController.setZoom(CUSTOM_TOP_ZOOM_LAYER);
			}
			
		} else {
			
			if (mPreviousSelectedLayer.equalsIgnoreCase("Pressure") &&
					(mPreviousSelectedLayer == null || !mPreviousSelectedLayer.equalsIgnoreCase(mCurrentSelectedLayer))) {
				mMapController.setZoom(DEFAULT_TOP_ZOOM_ICON);
				mMapController.setCenter(MapSupport.UK_CENTER_GEOPOINT);
			}
			
		}
		
	}
	
	/**
	 * During a replay on resume the bar is left as it is and the flag is cleared, so only that one
	 * click skips the slide. The zoom rule is applied either way.
	 */
	private void doRightBarPreSlide(View view, boolean anim) {
		if (!mIsActivityResuming) {
			doRightBarSlide(view, anim);
		} else {
			mIsActivityResuming = false;
		}
		
		setCustomZoom(view.getId() == R.id.activity_map_pressure_button);
	}

	private void returnToHomeScreen() {
		Intent dashIntent = new Intent(mApp, DashboardCurrentActivity.class);
		// CLEAR_TOP brings back an existing dashboard and removes the activities above it.
		dashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(dashIntent);
	}
	
	/**
	 * Check see if the startup has completed and then selects the last known configuration or sets it to
	 * the default weather layer.
	 */
	private boolean onCompletedStartup() {
		boolean called = false;

		// Called from onPostExecute and from onResume; nothing happens until a load has finished.
		if(mLoadedLayers) {
			if(mLoadedLayersFailed) {

				// A failed load leaves the right bar disabled and offers the retry button instead.
				showRetryLayout(); 
				
			} else { 
				
				// Tells doRightBarPreSlide and the Wind button that the next click is a replay,
				// not a user tap.
				mIsActivityResuming = true;

				// The name is cleared first, so the click below registers as a change and the
				// layer is loaded again.
				String layer = mCurrentSelectedLayer;
				mCurrentSelectedLayer = "";
				if("Weather".equals(layer)) {
					onClick(mRightWeatherButton);
				} 
				else if("Temperature".equals(layer)) {
					onClick(mTempButton);
				}
				else if("Wind".equals(layer)) {
					onClick(mWindButton);
				}
				else if("UV".equals(layer)) {
					onClick(mUVButton);
				}
				else if("Cloud".equals(layer)) {
					onClick(mCloudButton);
				}
				else if("Pressure".equals(layer)) {
					onClick(mPressureButton);
				}
				else {
					mIsActivityResuming = false;
					
					// With no stored layer, Rainfall is the default, as it is when a restored
					// activity has no button in mSelectedRightBarView yet. Otherwise that button
					// is applied again.
					if (TextUtils.isEmpty(layer) || mSelectedRightBarView == null) {
						onClick(mRainButton);						
					} else {
						onClick(mSelectedRightBarView);
					}
				}
				
				// Runs after the replayed click; it enables the buttons because mLoadedLayers is
				// true by now.
				enableRightBar(true);
				hideLoadingLayout();
				
				enableRegionalForecastButton(true);
				called = true;
			}
		}

		return called;
	}

	/**
	 * Button left visible when the bar collapses; set by doRightBarSlide and replayed by
	 * onCompletedStartup when the stored layer is Rainfall or empty.
	 */
	private View mSelectedRightBarView;
	
	private void enableRegionalForecastButton(boolean show) {
		mIsRegionalForecastButtonEnabled = show;
	}

	/**
	 * Handles retrieving the correct Layer service needed for bounding box request and updating this on the map 
	 * when the user selects a button from the right bar. 
	 * 
	 * @param layerName
	 * @param showTimeStep whether the timestep buttons of the layer should be shown
	 * @param clearLayers
	 */
	private boolean onLayerButtonClick(String layerName, boolean showTimeStep, boolean clearLayers) {
		
		// Returns true when the layer was accepted or was already selected, and false when the
		// click was ignored or no layer data matched. Callers slide the bar only on true.
		boolean called = false;
		
		// Clicks during the bar animation are dropped and return false.
		if (!mIsRightBarAnimating){
			// The first click after a state save is swallowed: the flag is cleared and false is
			// returned, with nothing else changed.
			if (!mIsInstanceStateSaved) {
				mPreviousSelectedLayer = mCurrentSelectedLayer;

				QLog.d("Current Selected Layer: " + mCurrentSelectedLayer + " Selected Layer: " + layerName);
				
				// Choosing the current layer again only shows its timestep bar and re-initialises
				// the scroller after 3 s. It returns true so the caller slides the bar open again.
				if(mCurrentSelectedLayer.equalsIgnoreCase(layerName)) {
					
					if(showTimeStep) { 
						showTimestepButtons(layerName); 
					}
					
					mTimestepInitHandler.postDelayed(mTimestepInitRunnable, 3000);
					
					// if we are already on the selected layer, just jump out.
					return true; 
				} 

				/*
				 * if not, then clear the current overlay 
				 */
				if (!mCurrentSelectedLayer.equalsIgnoreCase(layerName) ) {
					
					// Overlays are cleared only when a listener exists to load the new layer.
					if(mOnMapLayerListener != null) {
						mTilesOverlay.clearLayer();
						mIconsOverlay.clearNow();
						mOnMapLayerListener.onClearLayers();
					}
					
					// Cleared first, so a rejected image layer below leaves no layer marked as
					// selected.
					mCurrentSelectedLayer = "";
				} 

				QLog.i("Requested: " + layerName + " Layer");
				/*
				 * icon layers are loaded through the icon overlay, image layers need their layer service
				 */
				if( layerName.equalsIgnoreCase("Weather") ||
						layerName.equalsIgnoreCase("Wind") ||
						layerName.equalsIgnoreCase("UV") ||
						"Temperature".equalsIgnoreCase(layerName)) {
					// Icon layers share one timestep; the first icon layer chosen starts at the
					// default one.
					if(StringSupport.isEmpty(mCurrentIconTimeStep)) {
						mCurrentIconTimeStep = mCurrentIconDefaultTimeStep;
					}

					QLog.d("Current time step: " + mCurrentIconDefaultTimeStep);

					if(mOnMapLayerListener != null) {
						mOnMapLayerListener.onChangeIconLayer(mCurrentIconBaseUrl, mCurrentIconTimeStep, layerName);
						mOnMapLayerListener.onRequestIcons();
					} 
				} else if(mTileImageForecastLayers == null || mTileImageForecastLayers.getmTileImageForecastLayers() == null) {
					QLog.i("Requested: " + layerName + " Layer - no map layer data available");
					Toast.makeText(this, "Unable to get map tiles - please check internet connection",
							3000).show();
					return false;
				} else { 
					/*
					 * go through each of the layer services available and find one that has the same name 
					 * as the currently clicked button. 
					 */
					for (TileImageForecastLayer tileImageForecastLayer : mTileImageForecastLayers.getmTileImageForecastLayers()) {

						// Matched by display name, ignoring case. The selected name is already
						// empty here, so the timestep check below resets whenever showTimeStep is
						// true or no timestep is set yet.
						if(tileImageForecastLayer.getmLayerDisplayName().equalsIgnoreCase(layerName)) {	

							if(tileImageForecastLayer.getmTileImageForecastLayerServices() == null)  {
								return false;
							} 
							/*
							 * check to see if it has at least one layer service or if the size is 0 - bail out.
							 */
							if(tileImageForecastLayer.getmTileImageForecastLayerServices().size() < 1 ) {
								return false;
							}

							/*
							 * Otherwise, store the layer services for the current selected layer name
							 * so that we can use them to create the bounding box later on.
							 */

							mCurrentForecastLayerServices.clear();
							for(TileImageForecastLayerService layerService : 
								tileImageForecastLayer.getmTileImageForecastLayerServices()) {
								mCurrentForecastLayerServices.add(layerService);
							}
							
							// store this for later..
							mCurrentTileBaseUrl = mTileImageForecastLayers.getmBaseUrlTimesteps();

							// check to see if it's currently got any timestep info
							if(!mCurrentSelectedLayer.equalsIgnoreCase(layerName) & showTimeStep
									||  StringSupport.isEmpty(mCurrentLayerTimeStep)) {
								// Resets to the first timestep of the first service. For example,
								// switching from Rainfall to Cloud starts Cloud at its first
								// timestep.
								mCurrentLayerTimeStep = mCurrentForecastLayerServices.get(0).getmTimeSteps().get(0).toString();
							}

							if(mOnMapLayerListener != null) {
								mOnMapLayerListener.onChangeImageLayer(mCurrentTileBaseUrl, 
										mCurrentForecastLayerServices.get(0), 
										mCurrentLayerTimeStep, layerName);
								mOnMapLayerListener.onRequestLayer();
							}

						}
					}

				}
				// Set only after the layer data was applied, so the return-false paths above leave
				// it empty.
				mCurrentSelectedLayer = layerName;

				if(showTimeStep)
					showTimestepButtons(layerName);
				
				return true;
			} else {
				mIsInstanceStateSaved = false;
			}
		}
		return called;
	}

	/**
	 * Shows an alert dialog warning the user that time steps are out of date and to refresh
	 */
	private void showOutOfDateDialog() {
		// Choosing OK reloads the metadata, which rebuilds the timestep buttons; Cancel only
		// closes the dialog.
		new AlertDialog.Builder(this).setMessage(getString(R.string.map_timestep_error_text))
		.setNeutralButton("Cancel", null)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doLoadDataTask();
			}
		}).show();
	}

	/**
	 * Retrieves and handles the clicking of a timestep button on the map screen.
	 * 
	 * @param timeStep
	 * @return <code> False </code> if the method was not able to complete setting the timestep
	 */
	public boolean onTimeStepButtonClick(String timeStep) {

		// Returns false when the bar is animating, when no layer or timestep is given, or when the
		// selected timestep is out of date; the last case also opens the reload dialog.
		boolean called = false;
		QLog.i("Timestep time: ");
		if(mIsRightBarAnimating)
			return called;

		// If no layer has been requested return case
		if(StringSupport.isEmpty(mCurrentSelectedLayer) 
				|| StringSupport.isEmpty(timeStep)) {
			return called;
		}
		else {

			if (!isValidTimeStep()) {
				showOutOfDateDialog();
				return called;
			}
			else
			{
				// image layers are updated through their layer service, icon layers through the icon overlay
				if(! mCurrentSelectedLayer.equalsIgnoreCase("Weather") &&
						! mCurrentSelectedLayer.equalsIgnoreCase("Wind") &&
						! mCurrentSelectedLayer.equalsIgnoreCase("UV") &&
						! mCurrentSelectedLayer.equalsIgnoreCase("Temperature")){
					if(mOnMapLayerListener != null) { 

						mCurrentLayerTimeStep = timeStep;
						// The image timestep is read as a position; text that is not a number
						// becomes -1.
						int time = -1;
						try {
							time = Integer.parseInt(timeStep);
						} catch (NumberFormatException e) {
							time = -1;
						}

						// Picks the service for the position. If the first service has 10
						// timesteps, positions 0 to 9 use it, and 10 or more use the second
						// service when one exists. Negative positions, or 10 or more with a single
						// service, fall back to the first.
						int size = mCurrentForecastLayerServices.size();
						if (size > 0 && time >= 0 && time <= mCurrentForecastLayerServices.get(0).getmTimeSteps().size() - 1) {
							mOnMapLayerListener.onChangeImageLayer(mCurrentTileBaseUrl, 
									mCurrentForecastLayerServices.get(0), 
									mCurrentLayerTimeStep,
									mCurrentSelectedLayer);
						} else if (size >= 2 && time >= mCurrentForecastLayerServices.get(0).getmTimeSteps().size() - 1) {
							mOnMapLayerListener.onChangeImageLayer(mCurrentTileBaseUrl, 
									mCurrentForecastLayerServices.get(1), 
									mCurrentLayerTimeStep,
									mCurrentSelectedLayer);
						} else {
							mOnMapLayerListener.onChangeImageLayer(mCurrentTileBaseUrl, 
									mCurrentForecastLayerServices.get(0), 
									mCurrentLayerTimeStep, 
									mCurrentSelectedLayer);
						}

						mOnMapLayerListener.onRequestLayer();
					}
				} else {
					if(mOnMapLayerListener != null) {
						// Icon layers take the timestep string as given, and the icon overlay
						// reloads with it.
						mCurrentIconTimeStep = timeStep;
						mOnMapLayerListener.onChangeIconLayer(mCurrentIconBaseUrl, mCurrentIconTimeStep, mCurrentSelectedLayer);
						mOnMapLayerListener.onRequestIcons();
					}
				}
			}

			// Reached even when no listener is set, so true means the request was accepted, not
			// that tiles were loaded.
			called = true;
		}
		return called;
	}
	
	/**
	 * True when no timestep label is selected, or when the selected label's time is later than now
	 * minus one hour, in UTC. The parsed year is replaced by the current one, or the next one for
	 * a January label seen in December. Example: at 10:30 a 09:00 label gives 09:00 against 09:30
	 * and returns false. A label that cannot be parsed also returns false.
	 */
	public boolean isValidTimeStep() {
		DateFormat df = DateSupport.HOURS_MIN_DATE_MON_FORMAT;
		// Sets the time zone on the shared DateSupport format instance, not on a copy.
		df.setTimeZone(DateSupport.UTC);
		try {
			
			if (mCurrentTimestepTimeTextViewSelected == null || mCurrentTimestepDateTextViewSelected == null) {
				return true;
			}
			
			Calendar currCal = Calendar.getInstance(DateSupport.UTC);
			Date date = df.parse(mCurrentTimestepTimeTextViewSelected.getText() + " " + mCurrentTimestepDateTextViewSelected.getText());
			
			Calendar selectedCal = Calendar.getInstance(DateSupport.UTC);
			selectedCal.setTime(date);
			
			QLog.i("month of slected " + selectedCal.get(Calendar.MONTH));
			QLog.i("month of now " + currCal.get(Calendar.MONTH));
			
			if (selectedCal.get(Calendar.MONTH) == Calendar.JANUARY && currCal.get(Calendar.MONTH) == Calendar.DECEMBER) {
				QLog.i("SPECIAL CASE EOY CUSP");
				selectedCal.set(Calendar.YEAR, currCal.get(Calendar.YEAR) + 1);
			} else {
				selectedCal.set(Calendar.YEAR, currCal.get(Calendar.YEAR));
			}
			
			currCal.add(Calendar.HOUR_OF_DAY, -1);
			
			QLog.d("MAP DATES: " + selectedCal.getTime().toString() + " - " + currCal.getTime().toString());
			if (selectedCal.after(currCal)) {
				return true;
			} 
		} catch (ParseException e) {
			QLog.w("Checked timestep failed.", e);
		}
		
		return false;
	}

	/**
	 * Retrieves and handles the clicking of the regional forecast button.
	 * Will pass along the current region and launch the regional forecast
	 * activity at that point.
	 * 
	 */
	private void onRegionalForecastClick() {

		Intent regionForecastIntent = new Intent(mApp, RegionForecastActivity.class);

		Bundle extras = new Bundle();

		// The Pressure layer always opens the UK-wide forecast, matching the title set by
		// doUpdateRegionForecastTitle.
		if (mCurrentSelectedLayer.equalsIgnoreCase("Pressure")) {
			extras.putParcelable(EXTRA_REGION, Region.UK);
		} else {
			extras.putParcelable(EXTRA_REGION, mCurrentRegion);
		}

		regionForecastIntent.putExtras(extras);

		regionForecastIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(regionForecastIntent);
	}

	/**
	 * Sets the listener for the onMapLayerListener interface
	 * 
	 * @param listener Should implement should this class should implement the interface
	 *                 to gain callbacks for the Layer events.
	 */
	public void setOnMapViewLayerListener(OnMapViewLayerListener listener) {

		// A null argument is ignored, so the previous listener stays.
		if(listener != null)
			mOnMapLayerListener = listener;
	}

	/**
	 * The map starts centred on the UK at the default layer zoom, and the gesture overlay becomes
	 * the first overlay.
	 */
	private void initMapView() {

		mMapView = (MapView) findViewById(R.id.activity_map_mapview);

		mMapController = mMapView.getController();

		mMapOverlays = mMapView.getOverlays();

		/*
		 * Set the default map zoom location to fit the UK
		 */
		mMapController.setCenter(MapSupport.UK_CENTER_GEOPOINT);
		mMapController.setZoom(DEFAULT_TOP_ZOOM_LAYER);

		initOverScrollOverlay();

	}

	/**
	 * Only 320 dpi displays change the zooms; since the fields are static, the smaller values stay
	 * for later instances too.
	 */
	private void setDefaultZoomLevels() {
		DisplayMetrics dm = new DisplayMetrics();
		WeatherMapActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		switch (dm.densityDpi) {
		case 320:
			DEFAULT_TOP_ZOOM_LAYER = 5;
			DEFAULT_TOP_ZOOM_ICON = 5;
			CUSTOM_TOP_ZOOM_LAYER = 4;
			break;
		default:
			break;
		}

	}

	/*
	 * Initialise the loading layout and button functions
	 */
	private void initLoadingView() {
		mLoadingLayout = (RelativeLayout) findViewById(R.id.activity_map_loading_layout);
		mLoadingText = (TextView) findViewById(R.id.activity_map_loading_error_text);
		mLoadingRetryButton = (Button) findViewById(R.id.activity_map_loading_error_button);
		mLoadingProgress = (ProgressBar) findViewById(R.id.activity_map_loading_progress   );
		mRegionalForecastLayout = (LinearLayout) findViewById(R.id.activity_map_region_forecast_layout);
	}

	/*
	 * Initialise the right bar button function calls
	 */
	private void initRightBar() {

		// The bar starts fully open, with no button selected.
		mIsRightBarAllVisible = true; 

		mRainButton = (ImageButton) findViewById(R.id.activity_map_rain_button);
		mRightWeatherButton = (ImageButton) findViewById(R.id.activity_map_weather_button);
		mTempButton = (ImageButton) findViewById(R.id.activity_map_temp_button);
		mWindButton = (ImageButton) findViewById(R.id.activity_map_wind_button);
		mUVButton = (ImageButton) findViewById(R.id.activity_map_uv_button);
		mCloudButton = (ImageButton) findViewById(R.id.activity_map_cloud_button);
		mPressureButton = (ImageButton) findViewById(R.id.activity_map_pressure_button);

		View[] rightBarViewsT = {mRightWeatherButton, mTempButton, mWindButton, mRainButton, mUVButton, mCloudButton, mPressureButton};

		mRightBarViews = rightBarViewsT;

		// Disabling needs no loaded data, so both button groups are off from the start.
		enableRightBar(false);
	}


	/*
	 * /////////////////////////////// Bottom Bar Buttons /////////////////////////////////////////
	*/

	private void initTimestepsBar() {
		
		mRainTimestepButtonsLayout = (LinearLayout) findViewById(R.id.activity_map_timestep_scroller_rain);
		mCloudTimestepButtonsLayout = (LinearLayout) findViewById(R.id.activity_map_timestep_scroller_cloud);
		mTempTimestepButtonsLayout = (LinearLayout) findViewById(R.id.activity_map_timestep_scroller_temp);
		mPressureTimestepButtonsLayout = (LinearLayout) findViewById(R.id.activity_map_timestep_scroller_pressure);
		mIconsTimestepButtonsLayout = (LinearLayout) findViewById(R.id.activity_map_timestep_scroller_icons);
		mTimestepScroller = (IndicatorHorizontalScrollView) findViewById(R.id.activity_map_timestep_scroller);
		
		mTimestepScrollIndicatorLeft = (ImageView) findViewById(R.id.activity_map_timestep_scroller_left_bar);
		mTimestepScrollIndicatorRight = (ImageView) findViewById(R.id.activity_map_timestep_scroller_right_bar);

		mTimestepScroller.setScrollViewRightEndOffset(10);
		mTimestepScroller.setScrollViewLeftEndOffset(10);
		// Hides the left or right arrow when the scroller reaches that end, and shows both again
		// once it scrolls back into the middle.
		mTimestepScroller.setOnScrollViewEndsReachedListener(new IndicatorHorizontalScrollView.ScrollViewPositionListener() {
			@Override
			public void onRightReached() {
				mTimestepScrollIndicatorRight.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onLeftReached() {
				mTimestepScrollIndicatorLeft.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onMiddleScroll() {
				if (mTimestepScrollIndicatorLeft.getVisibility() == View.GONE) {
					mTimestepScrollIndicatorLeft.setVisibility(View.VISIBLE);
				}
				
				if (mTimestepScrollIndicatorRight.getVisibility() == View.GONE) {
					mTimestepScrollIndicatorRight.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	
	
	/**
	 * Initialises the overscroll overlay that is used for detecting scrolling out 
	 * of map region.
	 * 
	 */
	private void initOverScrollOverlay() {

		// The guard keeps the gesture overlay from being added twice.
		if(mGestureOverlay == null) {

			mGestureOverlay = new AlsatoGestureOverlay(this);

			MapLocationChangeListener.MapOutOfBoundsListener myOutOfBoundsListener = new MapLocationChangeListener.MapOutOfBoundsListener() {

				@Override
				public void onScrolling() {

				}

				@Override
				public void onFinishedScrolling() {
					
					// A pan can bring new tiles into view, so the current layer is requested again
					// when scrolling stops.
					requestLayerRefresh();
				}

				@Override
				public void onOutOfBounds(final GeoPoint center) {

					QLog.d("Map Out of bounds, Zoom: " + mMapView.getZoomLevel());

					// Stops any motion, animates back to the centre given by the bounds check, and
					// repeats the move after 500 ms in case the map has moved again.
					mMapView.clearAnimation();
					mMapController.stopPanning();
					mMapController.stopAnimation(false);
					mMapController.animateTo(center);

					mMapView.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(mMapController != null)
								mMapController.animateTo(center);
							
						}
					}, 500);

				}

				@Override
				public void onZoomChanged(final int newZoomLevel) {

					QLog.d("Zoom changed: " + newZoomLevel);
					
					// The analytics event is sent only for the first pan or zoom after each
					// resume.
					if (!mMapZoomed) {
						FlurryAgent.onEvent("Map Panned or Zoomed");
						mMapZoomed = true;
					}

					//This may occur in pressure view where we manually set the zoom
					//This thus cancels a further call if unnecessary
					if(mMapView.getZoomLevel() != newZoomLevel) { 
						mMapController.setZoom(newZoomLevel);
					}

					if(mOnMapLayerListener != null) {
						mOnMapLayerListener.onZoomChanged();
					}
					
					// Zooming changes which icons fit, so the icon overlay is cleared before the
					// refresh below.
					if(mIconsOverlay != null) {
						mIconsOverlay.requestClear();
					}
					
					requestLayerRefresh();
					
				}
			};

			
			// Bounds go in the order left, top, right, bottom, followed by the allowed zoom
			// levels.
			mGestureOverlay.setOnOverlayGestureListener(new MapLocationChangeListener(myOutOfBoundsListener,
					mMapView, LEFT_LONGITUDE, TOP_LATITUDE, RIGHT_LONGITUDE, BOTTOM_LATITUDE, allowedZoomLevelsLayer));
			mMapOverlays.add(mGestureOverlay);
		}
	}

	/**
	 * Initialises the tile layer that is used for the image based map layers.
	 */
	private void initForecastLayerOverlay() {

		// The loader may have been stopped and set to null by onStop, so it is made sure to exist
		// before it receives the overlay.
		restartTileLoader();

		// The overlay is created and added once, but it is handed to the loader every time,
		// because the loader may be a new thread.
		if(mTilesOverlay == null) {
			mTilesOverlay = new MecatorTilesOverlay(tileLoaderThread.getGoogleTilesSet(), mMapView);
			mMapOverlays.add(mTilesOverlay);
			tileLoaderThread.setForecastLayerOverlay(mTilesOverlay);
		} 
		else {
			tileLoaderThread.setForecastLayerOverlay(mTilesOverlay);
		}
	}

	private void initIconTileOverlay() {

		// Same order as initForecastLayerOverlay: make sure the loader exists, then create the
		// icon overlay once and hand it over.
		restartTileLoader();

		if(mIconsOverlay == null) {
			mIconsOverlay = new SelraRaIconOverlay(this, mMapView);
			mMapOverlays.add(mIconsOverlay);
			tileLoaderThread.setIconTileOverlay(mIconsOverlay);
		} 
		else {
			tileLoaderThread.setIconTileOverlay(mIconsOverlay);
		}
	}

	private void requestLayerRefresh() {

		// Does nothing until a layer is selected. The four icon layers go through onRequestIcons
		// and every other layer through onRequestLayer.
		if(mOnMapLayerListener != null && mCurrentSelectedLayer.length() > 0) {
			if(mCurrentSelectedLayer.equalsIgnoreCase("Weather") ||
					mCurrentSelectedLayer.equalsIgnoreCase("Wind") ||
					mCurrentSelectedLayer.equalsIgnoreCase("UV") ||
					"Temperature".equalsIgnoreCase(mCurrentSelectedLayer)) {
				mOnMapLayerListener.onRequestIcons();
			} else {
				mOnMapLayerListener.onRequestLayer();
			}
		}
	}

	/**
	 * The region is stored here, and the title is updated later through the handler, so the
	 * TextView is touched only on the main thread.
	 */
	public void postUpdateCurrentRegion(Region currentRegion) {

		mCurrentRegion = currentRegion;
		mContentUpdateHandler.sendEmptyMessage(MSG_UPDATE_REGION_TEXT);
	}

	public void postInvalidateMap() {
		mContentUpdateHandler.sendEmptyMessage(MSG_POST_MAP_INVALIDATE);
	}

	private void doUpdateRegionForecastTitle() {

		// Built as prefix, then region name (or UK for Pressure), then suffix.
		final StringBuilder strbuilder = new StringBuilder();

		strbuilder.append(getString(R.string.view_forecast_view));

		if (mCurrentSelectedLayer.equalsIgnoreCase("Pressure")) {
			strbuilder.append(getString(R.string.view_forecast_uk));
		} else {
			strbuilder.append(WeatherDataHelper.getRegionTitle(this, mCurrentRegion.toString()));
		}

		strbuilder.append(getString(R.string.view_forecast_weather_forecast));

		mRegionalForecastText.setText(strbuilder.toString());
	}

	private void doLoadDataTask() {

		// Resetting both flags makes onCompletedStartup wait for the new load instead of using the
		// old result.
		mLoadedLayers = false;
		mLoadedLayersFailed = false;

		if(mTileParserTask == null) {
			mTileParserTask = new ParseTileLayersTask();
			mTileParserTask.execute();
		} 
		else {
			// An AsyncTask runs only once, so a fresh task replaces any earlier one, which is
			// cancelled first.
			mTileParserTask.cancel(true);
			mTileParserTask = new ParseTileLayersTask();
			mTileParserTask.execute();
		}
	}

	/**
	 * Loads the parser to obtain the list of current map timesteps and urls
	 * 
	 */
	@SuppressWarnings("rawtypes")
	private class ParseTileLayersTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shows the progress layout and disables the regional forecast button until the load
			// ends.
			showProgressLayout();	

			restartTileLoader();
			
			if(mLoadedLayers) {
				cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			// Icon metadata is fetched first; if it fails, the image capabilities are not fetched.
			// Both methods store their results in activity fields from this background thread.
			if(isCancelled()) {
				return false;
			} 
			else if (!parseIconTile() || !parseImageTile()) {
				return false;
			} 
			else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs only for a task that was not cancelled. It marks the load
			// finished in both outcomes, so onCompletedStartup can show either the layer or the
			// retry layout.
			mLoadedLayers = true;

			if(result) {
				// The timestep buttons and overlays are built only after a successful parse, when
				// the loader thread can be given both overlays.
				initTimeStepButtons();
				initForecastLayerOverlay();
				initIconTileOverlay();
				mLoadedLayersFailed = false;
			} 
			else {
				mLoadedLayersFailed = true;
			}

			QLog.i("finished tile loader");
			onCompletedStartup();
		}


		/**
		 * Creates the image layer url parser and stores the parsed image forecast layers.
		 * 
		 * @return <code>True</code> If the data was retrieved and parsed
		 */
		private boolean parseImageTile() {

			String baseUrl = "http://www.forecast-data.example/public/data/LayerCache/" +
					"mobileapp/GetCapabilities/Item/Forecast";

			// The shared query string from Utils, with false as its flag, is appended to the
			// capabilities URL.
			baseUrl += Utils.getSelraRaUrlQueryString(getApplicationContext(), false);

			QLog.v("Url: " + baseUrl);

			final TileImageForecastBaseURLParser tileParser =
					new TileImageForecastBaseURLParser(baseUrl);

			// A null result from the parser means failure, and it stops startup at the retry
			// layout.
			mTileImageForecastLayers = tileParser.parse();

			return mTileImageForecastLayers != null;
		}

		/**
		 * Creates the icon timestep parser and obtains the set of current anticipated
		 * timesteps to grab. 
		 * 
		 * @return <code> True </code> if the timesteps were retrieved and parsed
		 */
		private boolean parseIconTile() {

			String metaUrl = "http://www.forecast-data.example/public/data/PWSCache/" +
					"mobileapp/ForecastMetadata/Forecast";

			metaUrl += Utils.getSelraRaUrlQueryString(getApplicationContext(), false);

			QLog.v("Url: " + metaUrl);

			final TileIconTimeStepsParser parser = new TileIconTimeStepsParser(metaUrl);
			// A null list counts as failure; a list without a SubdailyForecast entry fails too.
			mIconTileTimesteps = parser.parse();

			if(mIconTileTimesteps != null) {

				// Obtain the latest subdaily tile metadata
				mCurrentIconSubdailyTimesteps = null;

				for(TileIconForecastTimeSteps metadata : mIconTileTimesteps) {
					if(metadata != null && metadata.getmModelType().equalsIgnoreCase("SubdailyForecast")) {
						mCurrentIconSubdailyTimesteps = metadata;
						break;
					}
				}

				if(mCurrentIconSubdailyTimesteps != null) {
					// Build the tile url
					final String datadate = mCurrentIconSubdailyTimesteps.getmDataDate();

					// The replace call binds only to the last string literal, which is where
					// {DataDate} is, so the tile coordinates and {TimeStep} stay as placeholders.
					mCurrentIconBaseUrl = "http://www.forecast-data.example/public/data/PWSCache/" +
							"mobileapp/ForecastTiledData/Forecast/tile/SubdailyForecast/{Y}/{X}/{Z}?" +
							"dataDate={DataDate}&timeStep={TimeStep}".replace(
									"{DataDate}", datadate);

					// This URL appends the query string with true as the flag, unlike the two
					// metadata URLs.
					mCurrentIconBaseUrl += Utils.getSelraRaUrlQueryString(getApplicationContext(), true);

					QLog.v("Url: " + mCurrentIconBaseUrl);

					// Build the timesteps list
					String firstTimestep = "";
					int nextIndex = 0;
					final Calendar cal = Calendar.getInstance(DateSupport.UTC);
					final Calendar tmpCal = Calendar.getInstance(DateSupport.UTC);

					// Cutoff is one hour before now in UTC; timesteps earlier than it are dropped.
					cal.add(Calendar.HOUR_OF_DAY, -1);

					final Set<String> tStepSet = mCurrentIconSubdailyTimesteps.getmTimeSteps();
					mTileSelectorTimesteps = new TreeMap<Integer, String>();

					// Kept steps get consecutive positions from 0. Example: at 10:30 with steps
					// 09:00, 10:00 and 11:00 the cutoff is 09:30, giving {0: 10:00, 1: 11:00}, and
					// 10:00 becomes the default. If every step is older, the map stays empty and
					// true is still returned.
					for(String nStep : tStepSet) {
						tmpCal.setTime(DateSupport.stringToDate(nStep, 
								DateSupport.ISO8601_FULL_DATE_FORMAT));

						if(!tmpCal.before(cal)) {
							if(StringSupport.isEmpty(firstTimestep)) {
								firstTimestep = nStep;
							}

							mTileSelectorTimesteps.put(nextIndex, nStep);
							nextIndex++;
						}
					}

					mCurrentIconDefaultTimeStep = firstTimestep;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 *  Creates the timestep buttons for the icon layers
	 *  and the image layers.
	 *  
	 */
	private void initTimeStepButtons() {

		// Both parse results are needed; without either one no buttons are built.
		if (mTileSelectorTimesteps == null || mTileImageForecastLayers == null) {
			return;
		}
		
		// Icon layers use the filtered timestep map; image layer buttons come from the
		// capabilities.
		TimeStepFactory.createTimestepButtons(this, mIconsTimestepButtonsLayout, 
				mTileSelectorTimesteps,
				false);
		TimeStepFactory.initTimestepImageLayerButtons(this, mTileImageForecastLayers);
	}

	/**
	 * Handle the timestep navigation by hiding all layers and
	 * showing only the one that is selected.
	 * 
	 * @param layerName
	 */
	private void showTimestepButtons(String layerName) {

		final View[] timestepBarViews = { mRainTimestepButtonsLayout, mCloudTimestepButtonsLayout, mTempTimestepButtonsLayout, 
				mPressureTimestepButtonsLayout, mIconsTimestepButtonsLayout};

		LinearLayout visibleButtons = null;

		// A name outside these groups leaves every bar hidden.
		if(layerName.equalsIgnoreCase("Rainfall")) {
			visibleButtons = mRainTimestepButtonsLayout;
		} else if(layerName.equalsIgnoreCase("Cloud")) {
			visibleButtons = mCloudTimestepButtonsLayout;
		} else if(layerName.equalsIgnoreCase("Pressure")) {
			visibleButtons = mPressureTimestepButtonsLayout;
		} else if(layerName.equalsIgnoreCase("Weather") ||
				layerName.equalsIgnoreCase("Wind") ||
				layerName.equalsIgnoreCase("UV") ||
				layerName.equalsIgnoreCase("Temperature")) {
			visibleButtons = mIconsTimestepButtonsLayout;
		}

		for(View v : timestepBarViews) {

			if (!v.equals(visibleButtons)) {
				v.setVisibility(View.GONE);
			} else {
				
				// After a state save the current selection and scroll position are kept; only the
				// flag is cleared.
				if (mIsInstanceStateSaved) {
					mIsInstanceStateSaved = false;
				} else {
					
					// Otherwise the bar scrolls back to the start, the previously selected labels
					// are re-enabled, and the first button's time and date labels are disabled to
					// mark them as selected.
					mTimestepScroller.scrollTo(0, 0);
					
					if(mCurrentTimestepTimeTextViewSelected!=null)
						mCurrentTimestepTimeTextViewSelected.setEnabled(true);
					if(mCurrentTimestepDateTextViewSelected!=null)
						mCurrentTimestepDateTextViewSelected.setEnabled(true);
					
					LinearLayout innerLayLayout = (LinearLayout)((LinearLayout) v).getChildAt(0);
					
					if (innerLayLayout != null) {
						mCurrentTimestepTimeTextViewSelected = (TextView) innerLayLayout.getChildAt(0);
						mCurrentTimestepDateTextViewSelected = (TextView) innerLayLayout.getChildAt(1);
					}
					
					if(mCurrentTimestepTimeTextViewSelected!=null)
						mCurrentTimestepTimeTextViewSelected.setEnabled(false);
					if(mCurrentTimestepDateTextViewSelected!=null)
						mCurrentTimestepDateTextViewSelected.setEnabled(false);
					
					// At the start only the right arrow makes sense, since there is nothing to the
					// left.
					mTimestepScrollIndicatorRight.setVisibility(View.VISIBLE);
					mTimestepScrollIndicatorLeft.setVisibility(View.GONE);
				}
				
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showRetryLayout() {

		// Sends an analytics error event, then shows the error text and retry button in place of
		// the progress bar.
		final Map<String, String> flurryParameters = new HashMap<String, String>();
		flurryParameters.put("Error Message", "Problem Downloading Map Layer");
		FlurryAgent.onEvent("Error", flurryParameters);

		mLoadingLayout.setVisibility(View.VISIBLE);

		mLoadingProgress.setVisibility(View.GONE);

		mLoadingRetryButton.setVisibility(View.VISIBLE);
		mLoadingText.setVisibility(View.VISIBLE);

		// The regional forecast stays reachable even when the map layers failed to load.
		enableRegionalForecastButton(true);

		mIsLoadingLayoutVisible = true;
	}

	private void showProgressLayout() {

		enableRegionalForecastButton(false);

		mLoadingLayout.setVisibility(View.VISIBLE);

		mLoadingProgress.setVisibility(View.VISIBLE);

		mLoadingRetryButton.setVisibility(View.GONE);
		mLoadingText.setVisibility(View.GONE);

		mIsLoadingLayoutVisible = true;
	}

	private void hideLoadingLayout() {
		mLoadingLayout.setVisibility(View.GONE);
		mIsLoadingLayoutVisible = false;
	}

	/**
	 * This function is responsible for animating the buttons
	 * when the user clicks one of the map layer options.
	 * 
	 * Buttons are only animated when animations are enabled in the preferences.
	 * 
	 * @param viewPressed
	 */
	private void doRightBarSlide(View viewPressed, boolean anim) {
		
		// Cleared by the animation listener when an animation ends; when animations are off it is
		// cleared in the loops below instead.
		mIsRightBarAnimating = true;
		
		final Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		final Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);

		final Animation.AnimationListener anListener =  new Animation.AnimationListener() {		

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mIsRightBarAnimating = false;
			}
		};
		slideOutAnimation.setAnimationListener(anListener);
		slideInAnimation.setAnimationListener(anListener);
		
		// Marks the pressed button as selected and every other button as unselected.
		if(anim) {
			viewPressed.setSelected(true);
			
			for(View v : mRightBarViews) {
				if(!v.equals(viewPressed)) {
					v.setSelected(false);
				}
			}

		}

		//----Animated opening buttons
		if(mIsRightBarAllVisible) {
			// Collapsing hides every other button and remembers the pressed one. INVISIBLE rather
			// than GONE keeps the pressed button in its position.
			for(View v : mRightBarViews) {
				if(!v.equals(viewPressed)) {
				
					// With animations disabled, onAnimationEnd never fires, so the flag is cleared
					// here to let the next click through.
					if (PreferencesConfig.isAnimationEnabled()) {				
						v.startAnimation(slideOutAnimation);
					} else {
						mIsRightBarAnimating = false;
					}
					
					v.setVisibility(View.INVISIBLE);
				}
			}			

			mSelectedRightBarView = viewPressed;
			mIsRightBarAllVisible = false;
		} 
		//----Animated closing buttons
		else if (anim){
			// Expanding shows every button again; if the bar is collapsed and anim is false,
			// nothing changes.
			for(View v : mRightBarViews) {
				if(!v.equals(viewPressed)) {
					
					if (PreferencesConfig.isAnimationEnabled()) {
						v.startAnimation(slideInAnimation);
					} else {
						mIsRightBarAnimating = false;
					}
					
					v.setVisibility(View.VISIBLE);
				}
			}
			mIsRightBarAllVisible = true;
		}
	}

	/**
	 * Applies the state to both button groups: first the image layers, then the icon layers.
	 */
	private void enableRightBar(boolean isEnabled) {

		enableRightBar(isEnabled, true);
		enableRightBar(isEnabled, false);

	}

	/**
	 * Enables or disables the Right bar options as desired.
	 * 
	 * @param isEnabled
	 */
	private void enableRightBar(boolean isEnabled, boolean mainLayer) {

		// Enabling needs the layers to be loaded, while disabling always applies. mainLayer true
		// covers Temperature, Rain, Cloud and Pressure; false covers UV, Weather and Wind.
		if(this.mLoadedLayers || !isEnabled) {
			if (mainLayer) {
				mTempButton.setEnabled(isEnabled);
				mRainButton.setEnabled(isEnabled);
				mCloudButton.setEnabled(isEnabled);
				mPressureButton.setEnabled(isEnabled);
			} else {
				mUVButton.setEnabled(isEnabled);
				mRightWeatherButton.setEnabled(isEnabled);
				mWindButton.setEnabled(isEnabled);
			}
		}
	}

	private void setupActionBarIcons() {

		findViewById(R.id.actionbar_button2_layout).setVisibility(View.GONE);		
		findViewById(R.id.actionbar_button1_layout).setVisibility(View.GONE);
	}

	private void startActionBarProgressBar() {

		// Also records whether the progress bar is showing, which the share menu checks.
		findViewById(R.id.actionbar_map_loading_progress_bar).setVisibility(View.VISIBLE);
		
		
		mIsActionBarProgressShowing = true;
	}

	private void stopActionBarProgressBar() {

		findViewById(R.id.actionbar_map_loading_progress_bar).setVisibility(View.GONE);
		
		
		mIsActionBarProgressShowing = false;
	}

	/**
	 * Restarts the tile loader thread and sets all the necessary overlays the loader
	 * needs to process.
	 * 
	 */
	private void restartTileLoader() {

		// Created when absent, for example after onStop. As a daemon thread it does not keep the
		// process alive, and it runs one step below maximum priority.
		if(tileLoaderThread == null) {	
			tileLoaderThread = new TileLoaderThread(this, mMapView, mContentUpdateHandler);
			tileLoaderThread.setDaemon(true);
			tileLoaderThread.setPriority(Thread.MAX_PRIORITY - 1);
		}
		// Overlays are handed over right after start. They may still be null before a load
		// succeeds; the overlay init methods hand them over again.
		if(!tileLoaderThread.isAlive()) {						
			tileLoaderThread.start();
			tileLoaderThread.setForecastLayerOverlay(mTilesOverlay);
			tileLoaderThread.setIconTileOverlay(mIconsOverlay);
		} 
	}

	/*
	 * ////////////////////////////// Listener Interfaces /////////////////////////////////////////
	*/
	
	/**
	 * Interface should be implemented in any subclasses that should
	 * pass many events through the <code>mOnMapLayerListener</code>.
	 * 
	 * This means that this activity will call the implemented classes 
	 * interface methods, and allow the classes to do their own thing
	 * when things happen such as:
	 * <ul> <li> Zooming </li>
	 * 
	 * <li> Changing an image layer or icon layer. </li>
	 * </ul>
	 *
	 */
	public interface OnMapViewLayerListener {
		/**
		 * Called with the tile base URL, the chosen service, the timestep and the layer name, just
		 * before onRequestLayer.
		 */
		public void onChangeImageLayer(String baseTileUri, TileImageForecastLayerService imageforecastLayerService, 
				String timeStep, String layerName);
		/**
		 * Called with the icon URL template, the timestep and the layer name, just before
		 * onRequestIcons.
		 */
		public void onChangeIconLayer(String iconLayerBaseUrl, String timeStep, String layerName);
		public void onRequestLayer();
		public void onRequestIcons();
		/**
		 * Called when the layer changes, after both overlays have been cleared.
		 */
		public void onClearLayers();
		/**
		 * Called after a zoom change, before the current layer is requested again.
		 */
		public void onZoomChanged();
	}
}
