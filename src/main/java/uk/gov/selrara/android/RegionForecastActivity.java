/*
 * Shows one region's text forecast as a list of titled paragraphs. onCreate fills the list from
 * the content providers, shows the loading layout and asks WeatherServiceHelper for a refresh. The
 * receiver registered there reacts to either broadcast action by hiding the loading layout and
 * reading the providers again. showStoredForecast is the only place that sets the list, the
 * no-forecast text and the issue date, so both paths show whatever is stored at that moment. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package uk.gov.selrara.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import uk.gov.selrara.android.provider.RegionForecastParagraphsProvider;
import uk.gov.selrara.android.provider.RegionForecastPeriodProvider;
import uk.gov.selrara.android.provider.RegionForecastProvider;
import uk.gov.selrara.android.provider.RegionForecastProviderHelper;
import uk.gov.selrara.android.services.WeatherServiceHelper;
import uk.gov.selrara.android.utils.WeatherDataHelper;

/**
 * The text forecast of one region, opened from the map with the region under
 * WeatherMapActivity.EXTRA_REGION (UK when missing). Shows what is stored for the region straight
 * away, asks the service for a fresh copy and shows that when the service reports back.
 */
public class RegionForecastActivity extends FragmentBaseActivity {

	/**
	 * Action names the receiver filters on; either one ends the loading state, and only the
	 * failure action is logged as an error.
	 */
	private static final String REGION_UPDATED = "region_update_broadcast";
	private static final String REGION_UPDATE_FAILED = "region_update_broadcast_fail";

	private Region mRegion;
	private View mLoadingLayout;
	private TextView mNoForecastText;
	private TextView mIssuedDateText;
	private ArrayAdapter<String[]> mParagraphAdapter;

	private final BroadcastReceiver mRegionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions hide the loading layout and read storage again, so after a failed
			// refresh any older stored forecast is still shown.
			mLoadingLayout.setVisibility(View.GONE);
			boolean shown = showStoredForecast();
			// A success is logged only when something was shown; a success that leaves storage
			// empty logs nothing.
			if (REGION_UPDATED.equals(intent.getAction()) && shown) {
				FlurryAgent.onEvent(Consts.flurryRegionalForecast,
						Collections.singletonMap(Consts.flurryRegionalForecastKey, mRegion.getCode()));
			} else if (REGION_UPDATE_FAILED.equals(intent.getAction())) {
				FlurryAgent.onEvent(Consts.flurryErrorRegionalForecast);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region_forecast);
		setupActionBarIcons();

		Bundle extras = getIntent().getExtras();
		// getParcelable rebuilds the Region from its ordinal through Region.CREATOR; a missing
		// extra or a missing bundle falls back to UK.
		mRegion = extras == null ? null : (Region) extras.getParcelable(WeatherMapActivity.EXTRA_REGION);
		if (mRegion == null) {
			mRegion = Region.UK;
		}
		((TextView) findViewById(R.id.activity_region_forecast_type_text)).setText(WeatherDataHelper.getRegionTitle(this, mRegion.toString()));

		mLoadingLayout = findViewById(R.id.activity_region_forecast_loading_layout);
		mNoForecastText = (TextView) findViewById(R.id.activity_region_forecast_details_no_forecast);
		mIssuedDateText = (TextView) findViewById(R.id.activity_region_forecast_issued_date_text);
		mParagraphAdapter = new ArrayAdapter<String[]>(this, R.layout.element_regional_forecast_text_row) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when one is given and inflates only for new rows; each
				// item is a two-element array of heading and text.
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.element_regional_forecast_text_row, parent, false);
				String[] paragraph = getItem(position);
				((TextView) row.findViewById(R.id.element_region_forecast_details_heading)).setText(paragraph[0]);
				((TextView) row.findViewById(R.id.element_region_forecast_details_text)).setText(paragraph[1]);
				return row;
			}
		};
		((ListView) findViewById(R.id.activity_region_forecast_details_listview)).setAdapter(mParagraphAdapter);

		// Registered before the refresh is requested, so a reply that arrives quickly is not
		// missed.
		IntentFilter filter = new IntentFilter(REGION_UPDATED);
		filter.addAction(REGION_UPDATE_FAILED);
		registerReceiver(mRegionReceiver, filter);

		showStoredForecast();
		// The stored copy (if any) stays visible while the new one loads.
		mNoForecastText.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		WeatherServiceHelper.updateRegion(this, mRegion);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mRegionReceiver);
		super.onDestroy();
	}

	private void setupActionBarIcons() {
		findViewById(R.id.actionbar_button1_layout).setVisibility(View.GONE);
		findViewById(R.id.actionbar_button2_layout).setVisibility(View.GONE);
		TextView actionBarTitleText = (TextView) findViewById(R.id.actionbar_title_text);
		actionBarTitleText.setVisibility(View.VISIBLE);
		actionBarTitleText.setText(getTitle());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Home button tapped, always takes you back to the dashboard
		case R.id.actionbar_image_home_button:
			// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing dashboard in the
			// task, so going home does not stack another dashboard on top.
			Intent dashboardIntent = new Intent(getApplicationContext(), DashboardCurrentActivity.class);
			dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dashboardIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Lists the paragraphs of every stored period of the region, in stored order, with the issue
	 * date; with nothing stored, shows the no-forecast text instead.
	 * 
	 * @return true when a forecast was shown
	 */
	private boolean showStoredForecast() {
		List<String[]> paragraphs = new ArrayList<String[]>();
		String issuedDate = null;
		// Three nested queries: the region's forecast by code, its periods by the forecast's _id,
		// then each period's paragraphs by the period's _id. The paragraphs are flattened into one
		// list, in period order and then paragraph order.
		Cursor forecast = getContentResolver().query(
				Uri.withAppendedPath(RegionForecastProvider.REGION_CODE_FIELD_CONTENT_URI, mRegion.getCode()),
				RegionForecastProviderHelper.REGION_FORECAST_COMMON_PROJECTION, null, null, RegionForecastProvider.DEFAULT_SORT_ORDER);
		if (forecast != null) {
			// Only the first forecast row in DEFAULT_SORT_ORDER is used; when there is none,
			// nothing is added and issuedDate stays null.
			if (forecast.moveToFirst()) {
				issuedDate = forecast.getString(forecast.getColumnIndex(RegionForecastProvider.ISSUED_DATE));
				Cursor periods = getContentResolver().query(
						Uri.withAppendedPath(RegionForecastPeriodProvider.REGION_ID_FIELD_CONTENT_URI,
								forecast.getString(forecast.getColumnIndex(RegionForecastProvider._ID))),
						RegionForecastProviderHelper.REGION_FORECAST_PERIOD_COMMON_PROJECTION, null, null, "_id ASC");
				while (periods != null && periods.moveToNext()) {
					Cursor rows = getContentResolver().query(
							Uri.withAppendedPath(RegionForecastParagraphsProvider.PERIOD_ID_FIELD_CONTENT_URI,
									periods.getString(periods.getColumnIndex("_id"))),
							RegionForecastProviderHelper.REGION_FORECAST_PARAGRAPH_COMMON_PROJECTION, null, null, "_id ASC");
					while (rows != null && rows.moveToNext()) {
						paragraphs.add(new String[] { rows.getString(rows.getColumnIndex("paragraph_title")),
								rows.getString(rows.getColumnIndex("paragraph")) });
					}
					// Each paragraph cursor is closed before the next period is read, so at most
					// three cursors are open at once.
					if (rows != null) rows.close();
				}
				if (periods != null) periods.close();
			}
			forecast.close();
		}

		// Cleared and refilled on every call, so a reload replaces the list rather than adding to
		// it.
		mParagraphAdapter.clear();
		for (String[] paragraph : paragraphs) {
			mParagraphAdapter.add(paragraph);
		}
		boolean hasForecast = !paragraphs.isEmpty();
		mNoForecastText.setVisibility(hasForecast ? View.GONE : View.VISIBLE);
		// The date shows only with paragraphs; its text is still set while hidden.
		mIssuedDateText.setVisibility(hasForecast && issuedDate != null ? View.VISIBLE : View.GONE);
		if (issuedDate != null) {
			mIssuedDateText.setText(getString(R.string.warning_issued_on) + " " + formatIssuedDate(issuedDate));
		}
		return hasForecast;
	}

	/**
	 * "2024-05-01T04:00:00" (GMT) gives "04:00 Wed 01 May 2024"; text in another form is shown as
	 * it is.
	 */
	private static String formatIssuedDate(String issuedDate) {
		// New formats are made on each call. Both use GMT, so the shown time is the stored time,
		// not converted to the device's zone.
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
		in.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat out = new SimpleDateFormat("HH:mm E dd MMM yyyy", Locale.UK);
		out.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// parse may ignore trailing text, so a value with a suffix after the seconds still
			// formats; only a value that does not match the pattern from its start is returned
			// unchanged.
			return out.format(in.parse(issuedDate));
		} catch (ParseException e) {
			return issuedDate;
		}
	}
}
