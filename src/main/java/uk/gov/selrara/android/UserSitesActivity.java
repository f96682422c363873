/*
 * Shows the user's saved sites in a drag-and-drop list where rows can be reordered or deleted, and
 * offers a button to add a site. onCreate loads the site ids and an id-to-name map from
 * SitesProviderHelper. The id list becomes the adapter's backing list, so reordering and deleting
 * through the adapter also change userSiteIds, which the drop listener then saves as the new
 * order. Deleting removes the row at once and removes the stored site on a background task, which
 * then asks the helper to add blank saved sites. When the list becomes empty, the list layout is
 * swapped for a no-sites message.
 */
package uk.gov.selrara.android;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.gov.selrara.android.customviews.TouchListView;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.Utils;
import uk.gov.selrara.android.utils.WeatherDataHelper;

/**
 * Contains list of saved sites, allows user to delete and reorder them.
 * 
 */
public class UserSitesActivity extends FragmentBaseActivity
	{

	public static final String EXTRA_WIDGET_ERROR_DIALOG = UserSitesActivity.class.getSimpleName() + ".extrawidgeterrordialog";
	public static final String EXTRA_LAUNCHED_FROM_SEARCH_SITE = UserSitesActivity.class.getSimpleName() + ".extralaunchedfromsearchsite";

	/**
	 * Ordered site ids as strings; the same list object backs userListAdapter, so it follows every
	 * remove and insert made through the adapter.
	 */
	private List<String> userSiteIds;
	/**
	 * Site names keyed by numeric site id; getView looks up each row's name here.
	 */
	private Map<Integer, String> userSites;
	private boolean mIsLaunchedFromWidget;
	private boolean mIsLaunchedFromSearchSites;
	private CustomArrayAdapter userListAdapter = null;
	private TouchListView mUserSitesTouchListView;
	private LinearLayout mNoSitesInfo;
	private LinearLayout mUserSitesListLayout;
	private Cursor savedSitesCursor;
	private ImageView mReorderButton;

	/**
	 * Static so it can be read without an instance; true between onStart and onStop.
	 */
	public static boolean foreground = false;

	@Override
	public void onCreate(final Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_locations);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Has this activity been launched from the widget
		if (extras != null)
			{
			// getBoolean returns false when the extra is absent, so the dialog only appears when
			// the caller set it to true.
			this.mIsLaunchedFromWidget = extras.getBoolean(EXTRA_WIDGET_ERROR_DIALOG);
			if (mIsLaunchedFromWidget)
				{
				Utils.showDialogMsg(this, getResources().getString(R.string.widget_no_locations_error_text));
				}

			this.mIsLaunchedFromSearchSites = extras.getBoolean(EXTRA_LAUNCHED_FROM_SEARCH_SITE);
			}

		// Both collections must be loaded before the adapter is created below, because the adapter
		// constructor takes userSiteIds as its data.
		this.userSites = SitesProviderHelper.getSelectedSiteIdNames(this);
		this.userSiteIds = SitesProviderHelper.getSelectedSiteIds(this);

		mReorderButton = (ImageView) findViewById(R.id.activity_locations_row_reorder_icon);

		setupActionBarIcons();

		this.mUserSitesTouchListView = (TouchListView) findViewById(R.id.activity_locations_list);
		this.userListAdapter = new CustomArrayAdapter();
		this.mUserSitesTouchListView.setAdapter(userListAdapter);
		this.mUserSitesTouchListView.setDropListener(onDrop);

		mNoSitesInfo = (LinearLayout) findViewById(R.id.activity_locations_no_sites_info);
		
		mUserSitesListLayout = (LinearLayout) findViewById(R.id.activity_locations_list_layout);

		// Runs after the adapter and both layouts are set up, since it reads the adapter count and
		// changes the layouts' visibility.
		showNoSitesMessage();
		
		// Flurry
		FlurryAgent.onEvent("Manage Locations Shown");
		
		}

	@Override
	protected void onPause()
		{
		super.onPause();
		
		}
	
	@Override
	protected void onResume()
		{
		super.onResume();
		
		}

	
	@Override
	protected void onStop()
		{
		super.onStop();
		
		foreground = false;
		
        Map<String, String> flurryParameters = new HashMap<String, String>();
        // The parameter value is the number of selected sites, read fresh from the provider when
        // the screen stops, e.g. "3" if three remain.
        flurryParameters.put("Manage Locations Dismissed", String.valueOf(SitesProviderHelper.getSelectedSiteIds(getApplicationContext()).size()));
        FlurryAgent.onEvent("Manage Locations Dismissed", flurryParameters);
        
		}

	@Override
	protected void onStart()
		{
		super.onStart();

		foreground = true;
		}

	private final TouchListView.DropListener onDrop = new TouchListView.DropListener()
		{
		@Override
		public void drop(int from, int to)
			{
			// Moves the item by removing it and inserting it at the target index; because the
			// adapter edits userSiteIds in place, that list already holds the new order when it is
			// saved. Example: ids [a, b, c] with drop(0, 2) become [b, c, a].
			String item = userListAdapter.getItem(from);

			userListAdapter.remove(item);
			userListAdapter.insert(item, to);

			// Save site ordering.
			SitesProviderHelper.setSitesOrder(getApplicationContext(), userSiteIds);
			}
		};

	@Override
	public void onBackPressed()
		{
		QLog.i("onBackPressed called - USer site activity");
		
		// When opened from the site search, back finishes this screen and starts the dashboard
		// with FLAG_ACTIVITY_CLEAR_TOP, clearing activities above an existing dashboard; otherwise
		// it only finishes.
		if(mIsLaunchedFromSearchSites)
			{
			finish();
			
			// Go to dashboard
			Intent dashMainIntent = new Intent(getApplicationContext(), DashboardCurrentActivity.class);
			dashMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dashMainIntent);
			}
		
		else
			{
			finish();
			}
		}

	/**
	 * Creates Manage Locations activity specific button actions
	 */
	private void setupActionBarIcons()
		{

		// Hides the first action bar button and turns the location button into the add-location
		// button, whose drawable is looked up by resource name.
		findViewById(R.id.actionbar_button1_layout).setVisibility(View.GONE);
		
		// Location Button
		findViewById(R.id.actionbar_location_button).setVisibility(View.VISIBLE);
		
		// Setup the action bar icons as the appropriate click-able icons
		Drawable addLocationDrawable = getResources().getDrawable(WeatherDataHelper.generateResId(getApplicationContext(), "action_bar_add_icon", "drawable"));
		((Button) findViewById(R.id.actionbar_location_button)).setBackgroundDrawable(addLocationDrawable);
		
		}
	
	/**
	 * Hides the listview and sites layout if no locations are saved
	 */
	private void showNoSitesMessage()
		{
		
		// Only switches to the empty state; nothing here switches the list back to visible.
		if(userListAdapter.getCount() == 0)
			{
			mUserSitesListLayout.setVisibility(View.GONE);
			mNoSitesInfo.setVisibility(View.VISIBLE);
			}
		}
	
	/**
	 * Home returns to the dashboard. The location button opens the site search, unless the
	 * saved-site count equals Consts.MAX_USER_WEATHER_SITES, in which case a toast shows the limit
	 * instead.
	 */
	public void onClick(View v)
		{

		Intent intent;
		switch (v.getId())
			{
			case R.id.actionbar_image_home_button:
				intent = new Intent(getApplicationContext(), DashboardCurrentActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			case R.id.actionbar_location_button:

				// Counts sites from the provider rather than the adapter, so the stored state
				// decides the limit.
				List<String> mSelectedSiteIds = SitesProviderHelper.getSelectedSiteIds(getApplicationContext());
				int numberOfUserWeatherSites = mSelectedSiteIds.size();
				
				QLog.i("Number of weather sites = " + numberOfUserWeatherSites);
				if (numberOfUserWeatherSites == Consts.MAX_USER_WEATHER_SITES)
					{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_search_sites_limit_reached_msg, Consts.MAX_USER_WEATHER_SITES),
							Toast.LENGTH_LONG).show();
					}
				else
					{
					// Flurry
					FlurryAgent.onEvent("Add New Location Shown");
					
					intent = new Intent(getApplicationContext(), SearchSitesActivity.class);
					startActivity(intent);
					}
				
				break;

			default:
				break;
			}

		}

	private class CustomArrayAdapter extends ArrayAdapter<String>
		{

		/**
		 * Scratch fields reassigned on every getView call; they hold no state between rows.
		 */
		ImageView deleteButton;
		TextView label;
		String siteName;

		CustomArrayAdapter()
			{
			// Passes userSiteIds directly, so this adapter and the activity share one list.
			super(UserSitesActivity.this, R.layout.element_location_row, UserSitesActivity.this.userSiteIds);

			}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
			{
			View row = convertView;

			// Recycled rows are reused as given; only new rows are inflated.
			if (row == null)
				{
				row = getLayoutInflater().inflate(R.layout.element_location_row, parent, false);
				}

			deleteButton = (ImageView) row.findViewById(R.id.activity_locations_row_delete_icon);
			// Stores the row's current position as the tag so DeleteOnClickListener knows which
			// entry to remove. It is reset on every call because recycled rows change position.
			deleteButton.setTag(position);

			// When user clicks on delete locations icon
			row.findViewById(R.id.activity_locations_row_delete_icon).setOnClickListener(new DeleteOnClickListener());

			label = (TextView) row.findViewById(R.id.activity_locations_row_label);
			
			// Parses the id string to an int to key the name map, e.g. id "2" looks up
			// userSites.get(2); a non-numeric id throws NumberFormatException.
			siteName = UserSitesActivity.this.userSites.get(Integer.parseInt(UserSitesActivity.this.userSiteIds.get(position)));
			label.setText(siteName);

			return row;
			}

		}

	public class DeleteOnClickListener implements View.OnClickListener
		{

		public void onClick(View view)
			{

			// Delete icons stay disabled while one deletion is handled and are re-enabled at the
			// end of this method.
			enableListViewDeleteButtons(false);
			
			// 'position' is tag of the delete icon
			int viewPosition = ((Integer) view.getTag());

			// Skips the removal when the tag points past the end of the list.
			if (UserSitesActivity.this.userListAdapter.getCount() > viewPosition)
				{
				String item = UserSitesActivity.this.userListAdapter.getItem(viewPosition);

				// The id is read before the item is removed, because the adapter removal shortens
				// userSiteIds and the same position would then name the next site.
				String siteId = UserSitesActivity.this.userSiteIds.get(viewPosition);
				
				// Remove site off background thread
				RemoveSiteTask removeSiteTask = new RemoveSiteTask();
				// Long.valueOf throws NumberFormatException if the id is not numeric.
				removeSiteTask.execute(Long.valueOf(siteId));
				
				// The row disappears at once, before the background removal finishes.
				UserSitesActivity.this.userListAdapter.remove(item);

				UserSitesActivity.this.userListAdapter.notifyDataSetChanged();
				
				// Hide list view if no sites are saved
				showNoSitesMessage();

				}
			
			enableListViewDeleteButtons(true);
			
			}
		}

	private class RemoveSiteTask extends AsyncTask<Long, Void, Boolean>
		{

		@Override
		protected Boolean doInBackground(Long... params)
			{
			Boolean result = false;
			
			Long siteId = params[0];
			
			result = SitesProviderHelper.removeSavedSite(getApplicationContext(), siteId);
			
			return result;
			
			}

		/**
		 * Runs on the UI thread after the removal. It adds a blank saved site with false, then a
		 * second one with true when the adapter is now empty.
		 */
		@Override
		protected void onPostExecute(Boolean result)
			{
			// Once the site is removed, so that it no longer counts towards the 10
			// Add blank site to saved sites list
			SitesProviderHelper.addBlankSavedSite(getApplicationContext(), false);
			
			// If we've deleted last saved location
			if (UserSitesActivity.this.userListAdapter.getCount() == 0)
				{
				
				SitesProviderHelper.addBlankSavedSite(getApplicationContext(), true);
				
				}
			}

		}
	
	/**
	 * Enables / disables all the delete icons in the listview. Prevents the user from 
	 * pressing on two delete icons at the same time
	 * 
	 */
	private void enableListViewDeleteButtons(boolean enabled)
		{
		// Loops up to the adapter count, but getChildAt only covers the rows currently attached to
		// the list, so it returns null for larger indexes and those are skipped.
		for(int i = 0; i < mUserSitesTouchListView.getCount(); i++)
			{
			View row = mUserSitesTouchListView.getChildAt(i);
			if(row != null)
				{
					((ImageView)row.findViewById(R.id.activity_locations_row_delete_icon)).setClickable(enabled);
				}
			}
		}
	
	
	/**
	 * Sends a "weather_forecasts_updated" broadcast only when the provider reports no selected
	 * sites.
	 */
	public void updateSitesOnEmptyList()
		{
		List<String> sites = SitesProviderHelper.getSelectedSiteIds(mApp);
		if (sites.size() == 0)
			{
			Intent forecastUpdateBroadcastIntent = new Intent();
			forecastUpdateBroadcastIntent.setAction("weather_forecasts_updated");
			this.sendBroadcast(forecastUpdateBroadcastIntent);
			}
		}
	}
