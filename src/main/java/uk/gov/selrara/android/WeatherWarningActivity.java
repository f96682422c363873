/*
 * Shows one weather warning screen with two sides. The front has two five-page image pagers, a UK
 * overview and one region, with one page per day starting today. The back lists the full warning
 * texts for the chosen region. onCreate reads the warning and region from the intent extras, fills
 * the text list from the provider and, once the pagers are laid out, fetches the image for the
 * current page of each. Images download in DownloadImageTask and are cached by their full URL, so
 * revisiting a page reuses them, and the bitmaps for the last-requested page of each pager feed
 * the share menu. Taps flip front and back with a two-half 3D rotation or a plain visibility
 * switch, and the action bar swaps between the UK and region pagers.
 */
package uk.gov.selrara.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alsato.android.lib.util.StringSupport;
import com.viewpagerindicator.SquarePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.gov.selrara.android.customviews.BetterViewPager;
import uk.gov.selrara.android.customviews.Rotate3dAnimation;
import uk.gov.selrara.android.fragments.WarningFragment;
import uk.gov.selrara.android.model.RegionLocalAuthority;
import uk.gov.selrara.android.model.WeatherWarning;
import uk.gov.selrara.android.provider.WeatherWarningProviderHelper;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.ShareSupport;
import uk.gov.selrara.android.utils.Utils;

public class WeatherWarningActivity extends FragmentBaseActivity {

	/**
	 * Set true in onStart and false in onStop, so other code can read it to know whether this
	 * screen is started; it is static, so it is shared by every instance.
	 */
	public static boolean foreground = false;

	FragmentManager mFragManager;
	WarningFragment mWarningFragment;

	RelativeLayout mContainer;
	RelativeLayout frontLayout;
	LinearLayout backLayout;
	ListView detailsList;

	/**
	 * Cursor for the single warning named by the intent id. fetchImageForPage does nothing unless
	 * it is non-null and has a first row, so without extras no image is ever requested.
	 */
	Cursor weatherWarningCursor;
	private Cursor weatherWarningsFromRegionCursor;

	private BetterViewPager mOverviewPager;
	private BetterViewPager mRegionPager;
	private WeatherWarningPageAdapter mOverviewPageAdapter;
	private WeatherWarningPageAdapter mRegionPageAdapter;

	/**
	 * True from a download's onPreExecute until its onPostExecute; while it is set, the share menu
	 * shows an error instead of sharing.
	 */
	private boolean mIsWarningImageLoading;
	private Button mActionBarToggleButton;
	private String mWeatherWarnId;
	private String mWeatherWarnListId;
	private String mWeatherWarnLevel;
	private String mWeatherWarnClass;
	private String mWeatherWarnWeather;
	/**
	 * Region whose warnings and region images are shown. It starts as the enum constant at the
	 * ordinal passed in the extras and changes when a region is picked from the dialog.
	 */
	private Region mWeatherWarnRegion;
	private int mWeatherWarnRegionId;

	Context mCtx;

	/**
	 * Pattern for the valid-from and valid-to times in the text list: four-digit 24-hour time with
	 * no separator, then short day name, day, short month and year.
	 */
	public static final SimpleDateFormat VALID_DATE_FORMAT = new SimpleDateFormat(
			"HHmm E dd MMM yyyy");
	/**
	 * kk gives hours 1 to 24, so midnight prints as 24:00 rather than 00:00; used for the issued
	 * date in each warning header.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"kk:mm E dd MMM yyyy");

	/**
	 * Flag to know if the front view is being shown.
	 */
	private boolean showingFront = true;

	/**
	 * URL of the image most recently requested, of either kind; it is the key looked up in
	 * mImageMap and the address handed to the download task.
	 */
	private String mWarningImageURL;
	/**
	 * Last URL built for the UK pager, used by the share menu to find the bitmap in mBitmapUKMap;
	 * mWarningImageRegionURL plays the same part for the region pager.
	 */
	private String mWarningImageUkURL;
	private String mWarningImageRegionURL;
	private SquarePageIndicator mPageIndicator;

	/**
	 * Caches keyed by the full image URL including its query string: drawables for display, and
	 * separate UK and region bitmaps for sharing. Entries are only added, in onPostExecute, and
	 * never removed.
	 */
	private final Map<String, Drawable> mImageMap = new HashMap<String, Drawable>();
	private final Map<String, Bitmap> mBitmapUKMap = new HashMap<String, Bitmap>();
	private final Map<String, Bitmap> mBitmapRegionMap = new HashMap<String, Bitmap>();

	/**
	 * Captured when the activity is built; pages whose date matches its day, month and year are
	 * labelled Today.
	 */
	private final Calendar calToday = Calendar.getInstance();

	/**
	 * Configures the shared action bar for this screen: hides the location and home image buttons,
	 * turns the map button into a zoom-in button, and shows the warning toggle and the title text.
	 */
	private void setupActionBarIcons() {

		View actionBarLocations = findViewById(R.id.actionbar_location_button);
		actionBarLocations.setVisibility(View.GONE);

		((Button) findViewById(R.id.actionbar_map_button))
				.setBackgroundResource(R.drawable.ic_action_bar_zoom_in);

		mActionBarToggleButton = ((Button) findViewById(R.id.actionbar_warning_button));
		mActionBarToggleButton.setVisibility(View.VISIBLE);

		View actionBarImage = findViewById(R.id.actionbar_image_home_button);
		actionBarImage.setVisibility(View.GONE);

		TextView actionBarTitleText = (TextView) findViewById(R.id.actionbar_title_text);
		actionBarTitleText.setVisibility(View.VISIBLE);
		actionBarTitleText.setText(getTitle());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		foreground = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		foreground = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather_warning);
		mCtx = this;

		// initViews must run before anything below, because the list, pagers and indicator it
		// finds are used by getAllWarningsTextForCurrentRegion and by the posted runnables.
		initViews();
		setupActionBarIcons();

		// retrieve the weather warning item from the passed data.
		Intent weatherWarnIntent = getIntent();
		Bundle bundle = weatherWarnIntent.getExtras();

		mFragManager = getSupportFragmentManager();

		// Without extras the cursor and region stay null, so no text list is filled and both
		// posted fetches return at once.
		if (bundle != null) {

			mWeatherWarnId = bundle.getString("weather_warning_id");
			mWeatherWarnListId = bundle.getString("weather_warning_list_id");
			mWeatherWarnLevel = bundle.getString("weather_warning_level");
			mWeatherWarnClass = bundle.getString("weather_warning_class");
			mWeatherWarnWeather = bundle.getString("weather_warning_weather");
			// Bundle.getInt returns 0 for a missing key, so a missing region gives the first
			// Region constant; an index past the last constant throws
			// ArrayIndexOutOfBoundsException.
			mWeatherWarnRegionId = bundle.getInt("weather_warning_region");
			mWeatherWarnRegion = Region.values()[bundle.getInt("weather_warning_region")];

			QLog.i("Region " + mWeatherWarnRegion);
			QLog.i("WarnId " + mWeatherWarnListId);
			QLog.i("Warn list Id " + mWeatherWarnListId);
			QLog.i("warn level " + mWeatherWarnLevel);
			QLog.i("Warn Class " + mWeatherWarnClass);
			QLog.i("Warn weather " + mWeatherWarnWeather);
			QLog.i("Warn region Id " + mWeatherWarnRegionId);

			// Long.valueOf throws NumberFormatException if the id extra is missing or not numeric.
			weatherWarningCursor = WeatherWarningProviderHelper
					.getWeatherWarningCursor(this,
							Long.valueOf(mWeatherWarnId));

			getAllWarningsTextForCurrentRegion();
		}

		// Fetch the images once the pagers have been laid out.
		mOverviewPager.post(new Runnable() {
			@Override
			public void run() {
				// Runs after the pager has laid out and instantiated its pages. fetchImageForPage
				// skips a page whose view does not exist yet, so calling it directly in onCreate
				// would load nothing.
				fetchImageForPage(mOverviewPager.getCurrentItem(), true);
			}
		});
		mRegionPager.post(new Runnable() {
			@Override
			public void run() {
				fetchImageForPage(mRegionPager.getCurrentItem(), false);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The settings, info and share items are handled in onMenuItemSelected.
		getMenuInflater().inflate(R.menu.prefs_menu_map_warnings, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem mi) {
		boolean handled = true;

		switch (mi.getItemId()) {

		case (R.id.menu_settings):
			Intent prefsIntent = new Intent(getApplicationContext(),
					PreferencesActivity.class);
			startActivity(prefsIntent);
			break;

		case (R.id.menu_info):
			Intent infoIntent = new Intent(getApplicationContext(),
					InfoActivity.class);
			startActivity(infoIntent);
			break;

		// Share sends only the bitmap of the pager now visible, looked up by the last URL built
		// for that pager, which is the page selected last. An error dialog is shown instead while
		// a download is running, while the text side is showing, or when that page's image has not
		// loaded. The share press is logged as an analytics event in every case.
		case R.id.menu_share:
			if (!mIsWarningImageLoading) {
				if (showingFront) {
					Bitmap warningMapBitmap;
					if (mOverviewPager.getVisibility() == View.VISIBLE) {
						warningMapBitmap = mBitmapUKMap.get(mWarningImageUkURL);											
					} else {
						warningMapBitmap = mBitmapRegionMap.get(mWarningImageRegionURL);
					}
					if (warningMapBitmap != null) {
						ShareSupport.showShareDialog(this, null, false, true,
								false, false, true, warningMapBitmap, "");
					} else {
						ShareSupport
								.showShareErrorDialog(
										this,
										getResources()
												.getString(
														R.string.activity_share_loading_error_warning_title),
										getResources()
												.getString(
														R.string.activity_share_loading_error_warning_text));
					}
				} else {
					// The text side is showing and there is no image to share, so a different
					// error message is used.
					ShareSupport
							.showShareErrorDialog(
									this,
									getResources()
											.getString(
													R.string.activity_share_loading_error_warning_title),
									getResources()
											.getString(
													R.string.activity_share_loading_error_warning_text2));
				}
			} else {
				ShareSupport
						.showShareErrorDialog(
								this,
								getResources()
										.getString(
												R.string.activity_share_loading_error_warning_title),
								getResources()
										.getString(
												R.string.activity_share_loading_error_warning_text));
			}
			FlurryAgent.onEvent("Share menu button - warning");
			break;

		default:
			// Items not handled here go to the default options handling, and its return value
			// becomes the result.
			handled = super.onOptionsItemSelected(mi);
			break;
		}
		return (handled);
	}

	/**
	 * Replaces the text list with the warnings for the current region's code, so
	 * mWeatherWarnRegion must be set first. An empty list sets the title to a no-warnings message;
	 * otherwise the title is set by the adapter when it renders a warning whose affected areas
	 * include this region.
	 */
	private void getAllWarningsTextForCurrentRegion() {

		QLog.i("Getting the warning text for the warnings for " + mWeatherWarnRegion);
		WarningTextListAdapter adapter = new WarningTextListAdapter(
				WeatherWarningProviderHelper.getWeatherWarningsForRegion(mCtx,
						mWeatherWarnRegion.getCode()));
		detailsList.setAdapter(adapter);

		if (detailsList.getAdapter().getCount() == 0) {
			((TextView) findViewById(R.id.activity_warning_details_list_title))
					.setText("No warnings for " + mWeatherWarnRegion.getDesc());
		}

	}

	/**
	 * Finds the flip container and its two sides, and gives each pager its own adapter. The single
	 * page indicator is bound to the overview pager at first; the map button later rebinds it to
	 * whichever pager is visible.
	 */
	private void initViews() {

		mContainer = (RelativeLayout) findViewById(R.id.activity_warning_container);

		frontLayout = (RelativeLayout) findViewById(R.id.activity_warning_view_front);

		backLayout = (LinearLayout) findViewById(R.id.activity_warning_view_back);

		detailsList = (ListView) findViewById(R.id.activity_warning_details_list);

		mOverviewPager = (BetterViewPager) findViewById(R.id.activity_warning_view_pager);
		mOverviewPageAdapter = new WeatherWarningPageAdapter();
		mOverviewPager.setAdapter(mOverviewPageAdapter);

		mRegionPager = (BetterViewPager) findViewById(R.id.activity_warning_view_pager_uk);
		mRegionPageAdapter = new WeatherWarningPageAdapter();
		mRegionPager.setAdapter(mRegionPageAdapter);

		mPageIndicator = (SquarePageIndicator) findViewById(R.id.activity_warning_view_page_indicator);
		mPageIndicator.setViewPager(mOverviewPager);
		// Keeps both pagers on the same day. A page change through the indicator moves both
		// without animation and fetches the image for each, so switching pagers later shows the
		// same date.
		mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mOverviewPager.setCurrentItem(position, false);
				mRegionPager.setCurrentItem(position, false);
				fetchImageForPage(mRegionPager.getCurrentItem(), false);
				fetchImageForPage(mOverviewPager.getCurrentItem(), true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});

	}

	/**
	 * Builds the image URL for one day and one map kind and shows the image in that page's view.
	 * The date is today plus position days, with the device GMT offset removed first when it is
	 * non-zero, formatted yyyy-MM-dd; position 0 is today and position 4 is four days on. The URL
	 * is the base path, then the warning list id, then uk or the region code, then that date, then
	 * the query string from Utils. A cached drawable is shown at once; otherwise a
	 * DownloadImageTask is started. Nothing happens unless the cursor has a row with a
	 * created_date column.
	 */
	private void fetchImageForPage(int position, boolean isUKWide) {

		QLog.i("position" + position + "isUKWide");
		// get the URL for the image download...
		if (weatherWarningCursor != null && weatherWarningCursor.moveToFirst()) {

			int columnIndex = weatherWarningCursor
					.getColumnIndex("created_date");
			if (columnIndex >= 0) {
				weatherWarningCursor.getString(columnIndex);

				Calendar cal = Calendar.getInstance();
				if (Utils.getGMTOffset() != 0) {
					Utils.removeGMTOffset(cal);
				}

				// Adding days to DAY_OF_YEAR rolls into the next month or year as needed.
				cal.add(Calendar.DAY_OF_YEAR, position);

				final SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				final SimpleDateFormat displayedDateFormat = new SimpleDateFormat(
						"EEE dd MMM yyyy");

				String warningDate = DateSupport.dateToStringUsingFormat(
						cal.getTime(), dateFormat);
				String warningRegion;
				View root;
				// The UK and region URLs are kept apart so the share menu can find the bitmap for
				// each pager; mWarningImageURL below ends up equal to whichever one was just
				// built.
				if (isUKWide) {
					warningRegion = "uk";
					root = mOverviewPageAdapter.getItem(position);
					mWarningImageUkURL = "http://www.selrara.gov.uk/public/data/PWSCache/mobileapp/WarningsImage/Image/"
							+ mWeatherWarnListId + "/" + warningRegion + "/"
							+ warningDate;
					mWarningImageUkURL = mWarningImageUkURL
							+ Utils.getSelraRaUrlQueryString(
									getApplicationContext(), false);
				} else {
					warningRegion = mWeatherWarnRegion.getCode();
					root = mRegionPageAdapter.getItem(position);
					mWarningImageRegionURL = "http://www.selrara.gov.uk/public/data/PWSCache/mobileapp/WarningsImage/Image/"
							+ mWeatherWarnListId + "/" + warningRegion + "/"
							+ warningDate;
					mWarningImageRegionURL = mWarningImageRegionURL
							+ Utils.getSelraRaUrlQueryString(
									getApplicationContext(), false);
				}
				mWarningImageURL = "http://www.selrara.gov.uk/public/data/PWSCache/mobileapp/WarningsImage/Image/"
						+ mWeatherWarnListId
						+ "/"
						+ warningRegion
						+ "/"
						+ warningDate;
				mWarningImageURL = mWarningImageURL
						+ Utils.getSelraRaUrlQueryString(
								getApplicationContext(), false);

				QLog.i("WARNING IMAGE URL - " + mWarningImageURL);

				// A page view exists only after the adapter has instantiated it; for a page not
				// yet instantiated no image is fetched.
				if (root != null) {
					ImageView iv = (ImageView) root
							.findViewById(R.id.weather_warning_page_image);
					TextView tv = (TextView) root
							.findViewById(R.id.weather_warning_page_text_date);
					// The cache key is the full URL, so the same day for a different region or
					// list id is a separate entry.
					Drawable image = mImageMap.get(mWarningImageURL);
					if (image != null) {
						QLog.i("image exists");
						iv.setImageDrawable(image);
						// The label reads Today, or the day formatted as EEE dd MMM yyyy, followed
						// by a colon and then UK overview or the region description. The download
						// branch below repeats the same check.
						boolean isToday = ((cal.get(Calendar.DAY_OF_MONTH) == calToday
								.get(Calendar.DAY_OF_MONTH))
								& (cal.get(Calendar.MONTH) == calToday
										.get(Calendar.MONTH)) & (cal
								.get(Calendar.YEAR) == calToday
								.get(Calendar.YEAR)));
						if (isToday) {
							tv.setText("Today" + " : "
									+ (isUKWide ? "UK overview" : mWeatherWarnRegion.getDesc()));
						} else {
							tv.setText(DateSupport.dateToStringUsingFormat(
									cal.getTime(), displayedDateFormat) + " : "
									+ (isUKWide ? "UK overview" : mWeatherWarnRegion.getDesc()));
						}
					} else {
						// Bundles the page's views so the task can show progress, then the image
						// or an error text, when it completes. The second argument tells the task
						// which bitmap cache to fill: 1 for the UK map, 0 for the region.
						ViewHolder holder = new ViewHolder();
						holder.dateText = (TextView) root
								.findViewById(R.id.weather_warning_page_text_date);
						boolean isToday = ((cal.get(Calendar.DAY_OF_MONTH) == calToday.get(Calendar.DAY_OF_MONTH)) 
								& (cal.get(Calendar.MONTH) == calToday.get(Calendar.MONTH)) 
								& (cal.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)));
						if (isToday) {
							holder.dateText.setText("Today" + " : "
									+ (isUKWide ? "UK overview" : mWeatherWarnRegion.getDesc()));
						} else {
							holder.dateText.setText(DateSupport.dateToStringUsingFormat(
									cal.getTime(), displayedDateFormat) + " : "
									+ (isUKWide ? "UK overview" : mWeatherWarnRegion.getDesc()));
						}
						holder.errorText = (TextView) root
								.findViewById(R.id.weather_warning_page_text_error);
						holder.imageView = iv;
						holder.progress = (ProgressBar) root
								.findViewById(R.id.weather_warning_page_progress);

						DownloadImageTask downloadImageTask = new DownloadImageTask();
						downloadImageTask.setViewHolder(holder);
						downloadImageTask.execute(new String[] {
								mWarningImageURL, isUKWide ? "1" : "0" });
					}
				}
			}
		}

	}

	/**
	 * Click handler for the action bar buttons and the flip targets; other ids are ignored.
	 */
	public void onClick(View view) {
		QLog.i("CLICKED MAP" + view.toString());
		switch (view.getId()) {
		case R.id.actionbar_regions_button:
			QLog.i("Need to swap regions here");
			// Lists the region descriptions from the regions array; a pick is mapped back to a
			// Region by its description.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.warning_region_choice))
					.setItems(R.array.regionsArray,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									QLog.i("Clicked "
											+ R.array.regionsArray
											+ " "
											+ which);
                                    String[] regions = getResources().getStringArray(R.array.regionsArray);
									QLog.i("selected " + regions[which]);
									Region currentR = mWeatherWarnRegion;
									mWeatherWarnRegion = Region.getRegionForDesc(regions[which]);
									// An unknown description leaves the previous region in place.
									// A known one refreshes the text list and the image on the
									// current region page; the UK overview pager is not refetched.
									if (mWeatherWarnRegion == null) {
									   mWeatherWarnRegion = currentR;
									} else {
									   getAllWarningsTextForCurrentRegion();
									   fetchImageForPage(mRegionPager.getCurrentItem(), false);
									}
								}
							}).setNeutralButton("Cancel", null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			QLog.i("showed list");
			// After show, the dialog window's layout is reset to its own width and a fixed height
			// of 1000 pixels.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(alertDialog.getWindow().getAttributes());
			lp.height = 1000;
			alertDialog.getWindow().setLayout(lp.width, lp.height);
			break;

		case R.id.activity_warning_image:
		case R.id.activity_warning_details_list:
			rotateWeatherWarning();
			break;
		// Logs an analytics event, then flips just like the image and list taps.
		case R.id.actionbar_warning_button:
			FlurryAgent.onEvent("Weather Warning Text Shown");
			rotateWeatherWarning();
			break;
		// Toggles between the two pagers. The pager being shown fades in over 700 ms, the other
		// becomes INVISIBLE so it keeps its layout and pages, and the indicator moves to the shown
		// one. The zoom icon and the regions button layout follow, so the regions button appears
		// only with the region pager.
		case R.id.actionbar_map_button:
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(700);

			Button mapButton = (Button) findViewById(R.id.actionbar_map_button);
			LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.actionbar_button0_layout);

			if (mOverviewPager.getVisibility() == View.VISIBLE) {
				mPageIndicator.setViewPager(mRegionPager);
				mRegionPager.setVisibility(View.VISIBLE);
				mOverviewPager.setVisibility(View.INVISIBLE);
				mRegionPager.startAnimation(fadeIn);
				mapButton.setBackgroundResource(R.drawable.ic_action_bar_zoom_out);
				buttonLayout.setVisibility(View.VISIBLE);
			} else {
				mPageIndicator.setViewPager(mOverviewPager);
				mOverviewPager.setVisibility(View.VISIBLE);
				mRegionPager.setVisibility(View.INVISIBLE);
				mOverviewPager.startAnimation(fadeIn);
				mapButton.setBackgroundResource(R.drawable.ic_action_bar_zoom_in);
				buttonLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Flips between the map side and the text side. With animation enabled only the first quarter
	 * turn starts here, and SwapViews flips showingFront later; without animation the sides swap
	 * at once. switchActionBarIcon always runs before showingFront changes, so it sees the side
	 * being left.
	 */
	public void rotateWeatherWarning() {
		if (showingFront) {
			if (PreferencesConfig.isAnimationEnabled()) {
				// Front to back turns from 0 to 90 degrees, back to front from 180 to 90; the
				// second half starts from 90 in SwapViews.
				applyRotation(0, 90, false);
				switchActionBarIcon();
			} else {
				frontLayout.setVisibility(View.GONE);
				backLayout.setVisibility(View.VISIBLE);
				switchActionBarIcon();
				showingFront = false;
			}
		} else {
			if (PreferencesConfig.isAnimationEnabled()) {
				applyRotation(180, 90, true);
				switchActionBarIcon();
			} else {
				backLayout.setVisibility(View.GONE);
				frontLayout.setVisibility(View.VISIBLE);
				switchActionBarIcon();
				showingFront = true;
			}
		}
	}

	/**
	 * Sets the toggle and the button1 layout for the side about to appear, reading showingFront
	 * before it flips. While it is still true, meaning the text side is coming, the toggle gets
	 * the map icon and the layout is hidden. When it is false the toggle gets the text icon and
	 * the layout is shown.
	 */
	private void switchActionBarIcon() {

		LinearLayout mapButtonLayout = (LinearLayout) findViewById(R.id.actionbar_button1_layout);
		if (showingFront) {
			Drawable showMapIcon = getResources().getDrawable(
					R.drawable.action_bar_show_warn_map_icon);
			mActionBarToggleButton.setBackgroundDrawable(showMapIcon);
			mapButtonLayout.setVisibility(View.GONE);
		} else {
			Drawable showTextIcon = getResources().getDrawable(
					R.drawable.action_bar_show_warn_text_icon);
			mActionBarToggleButton.setBackgroundDrawable(showTextIcon);
			mapButtonLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Setup a new 3D rotation on the container view.
	 * 
	 * @param start
	 *            the start angle at which the rotation must begin
	 * @param end
	 *            the end angle of the rotation
	 * @param reverse
	 *            <code>true</code> when rotating from the back view towards
	 *            the front view
	 */
	private void applyRotation(float start, float end, boolean reverse) {
		// Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		// The turn pivots about the container's centre at its current size. The first half lasts
		// 500 ms with accelerating speed and stays applied at its end, so the view stays edge-on
		// until SwapViews starts the second half.
		final float centerY = mContainer.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end,
				centerX, centerY, 310.0f, true, reverse);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// DisplayNextView starts SwapViews when this half ends.
		rotation.setAnimationListener(new DisplayNextView());

		mContainer.startAnimation(rotation);
	}

	// Starts the second half of the rotation once the first half finishes
	private final class DisplayNextView implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting runs SwapViews from the container's message queue after this end callback
			// returns, instead of starting a new animation from inside it.
			mContainer.post(new SwapViews());
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Returns a drawable of the bitmap stretched to the view's current width and height. Each axis
	 * is scaled on its own, so the aspect ratio is not kept: a 400 by 300 bitmap for an 800 by 450
	 * view gets scales of 2.0 and 1.5.
	 */
	public Drawable resizeImage(Bitmap bitmapOrg, View viewToFill) {

		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		int newWidth = viewToFill.getWidth();
		int newHeight = viewToFill.getHeight();

		// calculate the scale
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,
				height, matrix, true);

		@SuppressWarnings("deprecation")
		BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
		return bmd;
	}

	/**
	 * Holds one pager page's views so a DownloadImageTask can update them when the download
	 * completes; a new holder is built for each fetch that misses the cache.
	 */
	public class ViewHolder {
		public TextView dateText;
		public TextView errorText;
		public ImageView imageView;
		public ProgressBar progress;
	}

	/**
	 * Downloads one warning image off the UI thread. execute takes the URL and a map kind flag,
	 * and setViewHolder must be called before execute because onPreExecute already uses the
	 * holder.
	 */
	private class DownloadImageTask extends
			AsyncTask<String, Integer, Bitmap> {
		private ViewHolder mHolder;
		private String mImageUrl;
		private boolean isUKMap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mIsWarningImageLoading = true;
			mHolder.progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(String... url) {
			// The second parameter is 1 for the UK map; any other value means the region map.
			isUKMap = url[1].equalsIgnoreCase("1");
			return getUrlAsBitmap(mApp, url[0], "image.jpg");
		}

		public void setViewHolder(ViewHolder holder) {
			this.mHolder = holder;
		}

		/**
		 * Returns null if the URL is malformed, the fetch fails, or BitmapFactory cannot decode
		 * the data. Fetch failures are logged as an analytics error event and printed. The URL is
		 * stored first so that onPostExecute can cache the result under it.
		 */
		public Bitmap getUrlAsBitmap(Context ctx, String url,
				String saveFilename) {

			Bitmap bitmap = null;
			try {
				this.mImageUrl = url;
				// Relies on URL.getContent yielding an InputStream for the image response.
				InputStream urlInputStream = (InputStream) fetch(url);
				bitmap = BitmapFactory.decodeStream(urlInputStream);
			} catch (MalformedURLException e) {
				Map<String, String> flurryParameters = new HashMap<String, String>();
				flurryParameters.put("Error Message",
						"Error Downloading Weather Warning Map");
				FlurryAgent.onEvent("Error", flurryParameters);
				e.printStackTrace();
			} catch (IOException e) {
				Map<String, String> flurryParameters = new HashMap<String, String>();
				flurryParameters.put("Error Message",
						"Error Downloading Weather Warning Map");
				FlurryAgent.onEvent("Error", flurryParameters);
				e.printStackTrace();
			}

			return bitmap;
		}

		public Object fetch(String address) throws MalformedURLException,
				IOException {
			URL url = new URL(address);
			return url.getContent();
		}

		@Override
		protected void onPostExecute(Bitmap drawableBitmap) {
			// Runs on the UI thread. On success the image goes into the display cache and, by the
			// flag, into the UK or region bitmap cache, all under the URL, and it replaces the
			// error text. On failure the image is hidden and the error text is shown. Either way
			// the loading flag is cleared and the progress bar hidden.
			if (drawableBitmap != null) {
				Drawable drawableImage = new BitmapDrawable(drawableBitmap);
				mImageMap.put(this.mImageUrl, drawableImage);
				if (isUKMap) {
					mBitmapUKMap.put(this.mImageUrl, drawableBitmap);
				} else {
					mBitmapRegionMap.put(this.mImageUrl, drawableBitmap);
				}
				mHolder.imageView.setImageDrawable(drawableImage);
				mHolder.imageView.setVisibility(View.VISIBLE);
				mHolder.errorText.setVisibility(View.GONE);
			} else {
				mHolder.imageView.setVisibility(View.GONE);
				mHolder.errorText
						.setText(getResources()
								.getString(
										R.string.activity_warning_error_loading_image_text));
				mHolder.errorText.setVisibility(View.VISIBLE);
			}

			mIsWarningImageLoading = false;
			mHolder.progress.setVisibility(View.GONE);
		}
	}

	/**
	 * This class is responsible for swapping the views and start the second
	 * half of the animation.
	 */
	private final class SwapViews implements Runnable {
		/**
		 * Second half of the flip: swaps which side is visible, moves focus to it and flips
		 * showingFront. It then turns from 90 to 180 toward the back, or 90 to 0 toward the front,
		 * over 500 ms with slowing speed, held at its end.
		 */
		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			if (showingFront) {
				frontLayout.setVisibility(View.INVISIBLE);
				backLayout.setVisibility(View.VISIBLE);
				backLayout.requestFocus();
				showingFront = false;
				rotation = new Rotate3dAnimation(90, 180, centerX, centerY,
						310.0f, false, true);
			} else {
				backLayout.setVisibility(View.INVISIBLE);
				frontLayout.setVisibility(View.VISIBLE);
				frontLayout.requestFocus();
				showingFront = true;
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY,
						310.0f, false, false);
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			mContainer.startAnimation(rotation);
		}
	}

	/**
	 * Adapter for listing warning text
	 */
	private class WarningTextListAdapter extends BaseAdapter {
		/**
		 * One builder is reused for every row. createHtmlStringFromWarningText clears it first,
		 * which works because getView runs on the UI thread one row at a time.
		 */
		private final StringBuilder sb = new StringBuilder();
		private final List<WeatherWarning> warnings;
		private static final char SPACE = ' ';

		public WarningTextListAdapter(List<WeatherWarning> warningsList) {
			warnings = warningsList;
		}

	
		@Override
		public int getCount() {
			// The warnings list must not be null; an empty list gives no rows.
			return warnings.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Reuses the recycled row when one is given. The row layout's root is cast to TextView, so
		 * it must be one. Rendering a row can also change the list title; see
		 * createHtmlStringFromWarningText.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mCtx).inflate(
						R.layout.row_warning_detail, null);
			}
			WeatherWarning warning = warnings.get(position);
			((TextView) convertView)
					.setText(createHtmlStringFromWarningText(warning));
			return convertView;
		}

		/**
		 * Builds one row as HTML. It starts with a bold header holding the issued date and the
		 * title built from level, class and weather. The valid range, the affected local
		 * authorities for the current region, the warning text, forecast text and safety text
		 * follow, separated by blank lines. Newlines in the warning and forecast texts become line
		 * breaks; the safety text is appended as it is.
		 */
		private Spannable createHtmlStringFromWarningText(
				WeatherWarning warning) {
			this.sb.setLength(0);

			String validFrom = warning.getmValidFrom();
			String validTo = warning.getmValidTo();
			String createdDate = warning.getmCreatedDate();
			String modifiedDate = warning.getmModifiedDate();

			List<RegionLocalAuthority> localAuthorities = warning.getLocalAuthoritiesEffected();

			String validString = "";
			String localAuthoritiesString = "";

			// Convert the date strings from the backend into Date objects

			Date validFromDate = DateSupport.stringToDate(validFrom,
					DateSupport.ISO8601_FULL_DATE_FORMAT);
			Date validToDate = DateSupport.stringToDate(validTo,
					DateSupport.ISO8601_FULL_DATE_FORMAT);
			Date createdOnDate = DateSupport.stringToDate(createdDate,
					DateSupport.ISO8601_FULL_DATE_FORMAT);
			Date modifiedOnDate = DateSupport.stringToDate(modifiedDate,
					DateSupport.ISO8601_FULL_DATE_FORMAT);
			// Remove the GMT offset when the device is not on GMT
			if (Utils.getGMTOffset() != 0) {
				validFromDate
						.setTime(validFromDate.getTime()
								+ (Utils.getGMTOffsetMillis() * -1));
				validToDate
						.setTime(validToDate.getTime()
								+ (Utils.getGMTOffsetMillis() * -1));
				createdOnDate.setTime(createdOnDate.getTime()
						+ (Utils.getGMTOffsetMillis() * -1));
				modifiedOnDate.setTime(modifiedOnDate.getTime()
						+ (Utils.getGMTOffsetMillis() * -1));
			}

			if (validString != null) {

				// Both dates print with VALID_DATE_FORMAT, on two lines joined by an HTML line
				// break.
				validString = "Valid from "
						+ DateSupport.dateToStringUsingFormat(validFromDate,
								VALID_DATE_FORMAT) + "<br /> to "
						+ DateSupport.dateToStringUsingFormat(validToDate,
								VALID_DATE_FORMAT);

			}
			// Uses the first affected-region entry whose code matches the current region, ignoring
			// case. That entry fills the authorities paragraph and also retitles the list with the
			// region's name, parsed from HTML. If none matches, the paragraph stays empty.
			if (localAuthorities != null) {
				Iterator<RegionLocalAuthority> iter = localAuthorities.iterator();
				while (iter.hasNext()) {
					RegionLocalAuthority region = iter.next();
					if (region.getRegionCode().equalsIgnoreCase(mWeatherWarnRegion.getCode())) {
						localAuthoritiesString = "<b>"
								+ getResources().getString(
										R.string.warning_local_authority_label)
								+ "</b><br />"
								+ region.getLocalAuthoritiesEffected();
						((TextView) findViewById(R.id.activity_warning_details_list_title)).setText(String.format(getResources().getString(R.string.regional_warning_text_title_custom), Html.fromHtml(region.getRegionName())));
						break;
					}
				}
			}

			// create a title header from the warning level.
			String datetitleString = DateSupport.dateToStringUsingFormat(
					modifiedOnDate, DATE_FORMAT);

			this.sb.append("<b>");
			// If the warning was modified today, the header uses the issued label plus the today
			// text in place of the date; otherwise it uses the issued-on label plus the
			// DATE_FORMAT date.
			if (modifiedOnDate != null && DateSupport.isToday(modifiedOnDate)) {
				this.sb.append(getString(R.string.warning_issued));
				this.sb.append(SPACE);
				datetitleString = getString(R.string.date_replace_with_today_text);
			} else {
				this.sb.append(getString(R.string.warning_issued_on));
				this.sb.append(SPACE);
			}
			this.sb.append(datetitleString);
			this.sb.append("<br />");
			this.sb.append(sanitizeWarningTextTitle(warning.getmWarningLevel(),
					warning.getmWarningClass(), warning.getmWeatherType()));
			this.sb.append("</b>");
			this.sb.append("<br />");

			// add the valid string
			this.sb.append(validString);
			this.sb.append("<br /><br />");

			// The authorities paragraph and its spacing are added only when the list is non-empty;
			// if no region matched, this adds just the blank lines.
			if (localAuthorities != null && localAuthorities.size() != 0) {
				// add the affected areas
				this.sb.append(localAuthoritiesString);
				this.sb.append("<br /><br />");
			}

			// add the warning text
			this.sb.append(warning.getmWarningText().replace("\n", "<br />"));
			this.sb.append("<br /><br />");

			// add the forecast text
			this.sb.append(warning.getmForecastText().replace("\n", "<br />"));
			this.sb.append("<br /><br />");

			// add the safety
			this.sb.append(warning.getmSafetyText());
			this.sb.append("<br />");

			return (Spannable) Html.fromHtml(this.sb.toString());
		}

		/**
		 * Joins the level, class and weather type, each passed through capitalizeFully, with
		 * single spaces and the of text between class and weather.
		 */
		private CharSequence sanitizeWarningTextTitle(String warningLevel,
				String warningClass, String warningWeatherType) {
			return new StringBuilder(
					StringSupport.capitalizeFully(warningLevel)).append(SPACE)
					.append(StringSupport.capitalizeFully(warningClass))
					.append(SPACE).append(getString(R.string.warning_text_of))
					.append(SPACE)
					.append(StringSupport.capitalizeFully(warningWeatherType))
					.toString();
		}
	}

	/**
	 * Adapter for weather warning image
	 */
	private class WeatherWarningPageAdapter extends PagerAdapter {

		/**
		 * Page views by position. They stay here after destroyItem removes them from the pager, so
		 * a page comes back with its image, and fetchImageForPage can still reach it through
		 * getItem.
		 */
		private final SparseArray<View> mViews = new SparseArray<View>(5);
		private final LayoutInflater inflater;

		/**
		 * Five pages, one per day from today, matching the day offset that fetchImageForPage adds
		 * for each position.
		 */
		private int NUMBER_PAGES = 5;

		public WeatherWarningPageAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return NUMBER_PAGES;
		}

		/**
		 * Returns null for a page that has never been instantiated.
		 */
		public View getItem(int position) {
			return mViews.get(position);
		}

		@Override
		public void startUpdate(View container) {
		}

		/**
		 * Inflates a page the first time its position is requested, then reuses it. A position at
		 * or past the child count is inserted before the last child; with no children that index
		 * is -1, which addView treats as the end.
		 */
		@Override
		public Object instantiateItem(View parent, int position) {
			View view = mViews.get(position);
			if (view == null) {
				view = inflater.inflate(R.layout.element_page_weather_warning,
						null);
				mViews.put(position, view);
			}

			// add view, respecting position
			if (position >= ((ViewPager) parent).getChildCount()) {
				((ViewPager) parent).addView(view,
						((ViewPager) parent).getChildCount() - 1);
			} else {
				((ViewPager) parent).addView(view, position);
			}
			return view;
		}

		/**
		 * Only detaches the view; the cached copy in mViews stays.
		 */
		@Override
		public void destroyItem(View parent, int position, Object object) {
			((ViewPager) parent).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page objects are the views themselves.
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved or restored.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}
}
