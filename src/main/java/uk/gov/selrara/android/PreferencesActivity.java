/*
 * Builds the settings screen on the "selrara_prefs" file, with unit choices for temperature and
 * wind speed, an animation toggle, a notifications master switch and an ad-removal item driven by
 * in-app billing. Unit summaries come from maps that turn stored values into labels from resource
 * arrays. The notifications switch turns push on or off and shows or hides a category of sixteen
 * region checkboxes built once in createPrefs. Its Apply item sends the checked region codes to
 * PushManager as tags, and each time the category is shown the boxes are reset to match the tags
 * already registered. Billing is set up in onResume and disposed in onStop, and both the setup
 * result and the purchase broadcast refresh the ad item through updateAdRemovalPref.
 */
package uk.gov.selrara.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.urbanairship.push.PushManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.gov.selrara.android.billing.utils.IabHelper;
import uk.gov.selrara.android.billing.utils.IabResult;
import uk.gov.selrara.android.billing.utils.Purchase;
import uk.gov.selrara.android.services.WeatherServiceHelper;
import uk.gov.selrara.android.utils.QLog;

/**
 * Application preferences screen.
 */
public class PreferencesActivity extends PreferenceActivity {
	
	/**
	 * Whether the application is currently in the foreground or background.
	 */
	public static boolean foreground=false;

	/**
	 * Created by createPrefs, which onCreate runs before dynamicPrefs first adds them to the
	 * screen; they stay null until then.
	 */
	Preference applyButton;
	PreferenceCategory prefCat;
	// Empty checkbox array
	CheckBoxPreference[] listCheckBoxes = new CheckBoxPreference[16];
	
	/**
	 * Mappings of settings to display values (GUI presentations of values).
	 */
	private Map<String, String> tempValuesMap;
        /**
         * Like tempValuesMap, this is keyed by the stored setting value and gives the label used
         * as the summary; initValueMaps fills it.
         */
        private Map<String, String> windValuesMap;

	/**
	 * Combine two string arrays into one.
	 *
	 * One string array provides keys and the other one provides values.
	 */
	private Map<String, String> combienToMap(final String[] keys, final String[] values) {

		// A null array gives a null map, not an empty one.
		if (keys == null || values == null) {
			return null;
		}
                
		final Map<String, String> map = new HashMap<String, String>();
               
		// Entries are paired by index over the keys array's length, so values must be at least as
		// long, and a repeated key keeps its last value. For example, keys {"c","f"} with values
		// {"Celsius","Fahrenheit"} gives c→Celsius and f→Fahrenheit.
		for (int i = 0; keys.length > i; i++) {
			map.put(keys[i], values[i]);
		}
		return map;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receiver is registered here and unregistered in onDestroy, so the ad item follows
		// purchases completed while this screen exists.
		ApplicationSelraRa.get().registerInAdvertPurchaseBroadcastReceiver(mAdvertRemovalReceiver);

		// Must run before addPreferencesFromResource so the preferences read and write
		// "selrara_prefs" instead of the default file.
		getPreferenceManager().setSharedPreferencesName("selrara_prefs");

		// Every findPreference call below relies on keys defined in this resource.
		addPreferencesFromResource(R.xml.prefs);

		// The ad item starts disabled and with no summary. It becomes clickable only after billing
		// setup succeeds and adverts are still being shown.
		final Preference adPref = this.findPreference(getString(R.string.pref_ad_key));
		adPref.setEnabled(false);
		adPref.setSummary(null);

		// Remove the developer settings options
		final Preference appPrefTestDataSource = this.findPreference(getString(R.string.pref_app_data_source_group_key));
		// The data-source group is taken off the root screen, so it is not shown to the user.
		PreferenceScreen prefScreen = getPreferenceScreen();
		prefScreen.removePreference(appPrefTestDataSource);

		/**
		 * Setup temperature unit preference.
		 */
		this.initValueMaps();

		// Will need to create a group which can be removed here.
		// If the toggle button is set to off remove all children items
		// If toggle set to on add the group and children items
		createPrefs();
		
		// The summary is the label mapped from the stored unit value. A value that is missing from
		// the map gives a null summary.
		final Preference appPrefTemp = this.findPreference(getString(R.string.pref_temperature_key));

		// Set correct summary to the preferences
		appPrefTemp.setSummary(tempValuesMap.get(PreferencesConfig.getTemperatureUnit()));

		appPrefTemp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                            
				// newValue is the stored value of the chosen entry, so the map turns it back into
				// its label before the unit is persisted through PreferencesConfig.
				preference.setSummary(tempValuesMap.get(newValue));
				PreferencesConfig.setTemperatureUnit(PreferencesActivity.this, (String) newValue);
				// Returning true also lets the preference store the new value itself.
				return true;
			}

		});
		
		// Notififcations

		CheckBoxPreference appNotifications= (CheckBoxPreference)findPreference(getString(R.string.pref_notifications_check_key));
		// Shows or hides the region category to match the switch's saved state before any change
		// is made.
		dynamicPrefs(appNotifications.isChecked());
		appNotifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			QLog.i("Changed MASTER switch -> Notifications");
			// A checkbox preference passes its new state as a Boolean, so this cast holds for this
			// listener.
			if((Boolean)newValue){
				QLog.i("Turn on notifications");
				PushManager.enablePush();
				FlurryAgent.onEvent("Notifications Enabled");
				
			}
			else{
				QLog.i("Turn off notifications");
				PushManager.disablePush();
				FlurryAgent.onEvent("Notifications Disabled");
				
			}
			// The region category is rebuilt after push is toggled, and returning true saves the
			// new checked state.
			dynamicPrefs((Boolean)newValue);
			return true;
		}
	
		});
		
		/**
		 * Setup wind speed unit preference.
		 */
		final Preference appPrefWindSpeed = this.findPreference(getString(R.string.pref_wind_speed_key));

		// Set correct summary to the preferences
		appPrefWindSpeed.setSummary(windValuesMap.get(PreferencesConfig.getWindSpeedUnit()));

		appPrefWindSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                            
				// Uses the same lookup from stored value to label as the temperature item.
				preference.setSummary(windValuesMap.get(newValue));
				PreferencesConfig.setWindSpeedUnit((String) newValue);
				return true;
			}

		});
		
		final Preference appIsAnimEnabled = this.findPreference(getString(R.string.pref_animations_key));

		// Store the new animation setting when it changes
		appIsAnimEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// The new checked state is passed as a Boolean and stored through
				// PreferencesConfig.
				PreferencesConfig.setAnimationEnabled((Boolean) newValue);
				return true;
			}
		});

		// Records that the settings screen was shown, in the same way as the info screen's event.
		FlurryAgent.onEvent("Info Screen Settings Shown");
	}

	/**
	 * Build value mappings (from applications settings to their GUI representations).
	 */
	private void initValueMaps() {
		// Temperature unit
		final String[] tempLabels = getResources().getStringArray(R.array.tempListArray);
		// The values become the map keys and the labels its values, so both arrays must list their
		// entries in the same order.
		final String[] tempValues = getResources().getStringArray(R.array.tempListValues);
		tempValuesMap = this.combienToMap(tempValues, tempLabels);

		// Wind speed unit
		final String[] windLabels = getResources().getStringArray(R.array.windListArray);
		final String[] windValues = getResources().getStringArray(R.array.windListValues);
                // The wind arrays follow the same ordering rule as the temperature pair.
                windValuesMap = this.combienToMap(windValues, windLabels);
	}
	
	/**
	 * Dynamic Preferences
	 * 
	 */
	
	public void dynamicPrefs(Boolean show)
	{
		 // The notifications sub-screen whose region category is added or removed; its key comes
		 // from a string resource.
		 PreferenceScreen notCategory = (PreferenceScreen)findPreference(getResources().getString(R.string.pref_not_screen));
		
		if (show) {
			QLog.i("Show prefs");
			// prefCat, applyButton and the checkboxes are the objects built once in createPrefs,
			// so this needs createPrefs to have run first or it fails on null.
			notCategory.addPreference(prefCat);
			notCategory.setSummary("Currently on");
			prefCat.addPreference(applyButton);
			for (int i = 0; i < listCheckBoxes.length; i++) {
				prefCat.addPreference(listCheckBoxes[i]);
			}
			// Once the boxes are attached, their checked state is brought in line with the tags
			// that PushManager currently holds.
			getRegisteredTags();
		} else {
			QLog.i("Hide prefs");
			notCategory.removePreference(prefCat);
			notCategory.setSummary("Currently off");
		}
	
		// Signals the activity that its content changed, so the screen reflects the added or
		// removed category.
		this.onContentChanged();
	}
	
	/**
	 * Create a preference pane dynamically
	 */
	public void createPrefs(){
	
		// The array must have at least 16 titles, one for each checkbox, and each title must
		// resolve to a Region through getRegionForDesc.
		String[] titles = getResources().getStringArray(R.array.regionsArray);

		
		prefCat = new PreferenceCategory(this);
		prefCat.setTitle("Select regions of interest");
		prefCat.setKey(getResources().getString(R.string.pref_not_region_list));
		
		
		applyButton = new Preference(this);
		applyButton.setTitle(getResources().getString(R.string.pref_apply_title));
		applyButton.setKey(getResources().getString(R.string.pref_apply_key));
		applyButton.setSummary(getResources().getString(R.string.pref_apply_summary));
		
		applyButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				QLog.i("Apply pressed");
				contactProxyWithUpdatedRegions();
				
				// Returning false reports the click as not consumed once the tags have been sent.
				return false;
			}
		});

	                         
		// Each box is keyed by its region code, and that code is what
		// contactProxyWithUpdatedRegions later sends as a push tag.
		for (int i=0;i<listCheckBoxes.length;i++) {
			
			// Create a checkbox for each region
			listCheckBoxes[i] = new CheckBoxPreference(this);
			
			 // Title of region
			listCheckBoxes[i].setTitle(titles[i]);
			// Region code is used as the key
			String key = Region.getRegionForDesc(titles[i]).getCode();
			listCheckBoxes[i].setKey(key);
			// Every box starts unchecked, and getRegisteredTags then checks those whose codes
			// PushManager already holds.
			listCheckBoxes[i].setChecked(false);
			
		}
		
		

		
	
	}
	
	/**
	 * Replaces the push tag set with the codes of the checked boxes. If no box is checked, an
	 * empty set is sent.
	 */
	private void contactProxyWithUpdatedRegions() {
		
		// Get key of every prefernce and send to pushManager as a an array of strings
		Set<String> tags = new HashSet<String>();

		QLog.i("Need to send region list to server");
		for (int i=0;i<listCheckBoxes.length;i++) {
				if(listCheckBoxes[i].isChecked()){
					QLog.i(listCheckBoxes[i].getKey());
					tags.add(listCheckBoxes[i].getKey());
			   }
		}
		
		QLog.i("tags:    "+tags);
		// Sends the whole set at once, so any region that is not checked is dropped from the
		// registered tags.
		PushManager.shared().setTags(tags);
		Toast.makeText(getApplicationContext(), "Notification regions updated",
				Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * Treats PushManager's tags as the reference. If the checked codes differ from them at all,
	 * every box is cleared and only those whose code is among the tags are checked again. For
	 * example, tags {A,B} with A and C checked ends with A and B checked.
	 */
	private void getRegisteredTags(){

		Set<String>tags = PushManager.shared().getTags();
		Set<String>currentTags = new HashSet<String>();
		
		for (String s:tags){
			QLog.i(">"+s);
		}
		
		for (int i=0;i<listCheckBoxes.length;i++) {
			if(listCheckBoxes[i].isChecked()){
				currentTags.add(listCheckBoxes[i].getKey());
				QLog.i(">"+listCheckBoxes[i].getKey());
			}
		}
		
		// Set equality ignores order, so only differing members trigger the reset.
		if(tags.equals(currentTags)){
			QLog.i("region user prefs are the same as server prefs");
		}
		else{
			QLog.i("region user prefs are NOT the same as server prefs - force change");
			for (int i=0;i<listCheckBoxes.length;i++) {
				listCheckBoxes[i].setChecked(false);
					if(tags.contains(listCheckBoxes[i].getKey())){
						listCheckBoxes[i].setChecked(true);
					}
			}
		}
		
	
		
		

		
	}
	
	/**
	 * A method that updates all saved locations.
	 */
	@Deprecated
	private void callUpdate() {
            
		// Asks WeatherServiceHelper to refresh every saved site.
		WeatherServiceHelper.updateAllSavedSites(getApplicationContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		// Adds the settings menu, whose info item is handled in onMenuItemSelected.
		inflater.inflate(R.menu.prefs_menu_settings, menu);
		return true;
	}


	@Override
	protected void onPause() {
            
		super.onPause();
	}

	@Override
	protected void onResume() {
            
		super.onResume();
		
		// Set up in app billing
		mInAppBillingHelper = new IabHelper(this, Consts.APP_PUBLIC_KEY);
		mInAppBillingHelper.enableDebugLogging(false);
		// A new helper is made on every resume, and its setup result reaches mBillingSetupListener
		// through ApplicationSelraRa's getBillingHelperSetupListener.
		mInAppBillingHelper.startSetup(ApplicationSelraRa.get().getBillingHelperSetupListener(mBillingSetupListener));

	}

	@Override
	protected void onStop() {
            
		super.onStop();
		// This static flag is shared by all instances: it is cleared here and set again in
		// onStart.
		this.foreground = false;
		// dispose of the billing helper
		mInAppBillingHelper.dispose();
	}

	@Override
	protected void onStart() {
            
		super.onStart();
		this.foreground = true;
	}

	@Override
    public void onDestroy() {
            
		super.onDestroy();
		// Matches the registration in onCreate.
		ApplicationSelraRa.get().unregisterInAdvertPurchaseBroadcastReceiver(mAdvertRemovalReceiver);
    }

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Handle item selection
            
		boolean handled = true;
		// menu_info opens InfoActivity, and any other item goes to the default options handling.
		switch (item.getItemId()) {
        case R.id.menu_info:
            	Intent myIntent = new Intent(getApplicationContext(), InfoActivity.class);
            	startActivity(myIntent);
            	break;
        default:
            handled = super.onOptionsItemSelected(item);
            	break;
        }
        return handled;
    }

	/**
	 * Listener that will fire when the advert removal \ purchase flow is complete.
	 */
	private final BroadcastReceiver mAdvertRemovalReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
                    
			// Each purchase broadcast reads again whether adverts are shown. Adverts being hidden
			// counts as purchased, which disables the item.
			final Preference adPref = PreferencesActivity.this.findPreference(getString(R.string.pref_ad_key));
			PreferencesActivity.this.updateAdRemovalPref(adPref, !ApplicationSelraRa.get().showAdverts());
		}
	};

	private final IabHelper.OnIabSetupFinishedListener mBillingSetupListener = new IabHelper.OnIabSetupFinishedListener() {
            
		@Override
		public void onIabSetupFinished(IabHelper helper, IabResult result) {

			final Preference adPref = PreferencesActivity.this.findPreference(getString(R.string.pref_ad_key));
			// On success the item is enabled only while adverts are still shown.
			if (result.isSuccess()) {
				PreferencesActivity.this.updateAdRemovalPref(adPref, !ApplicationSelraRa.get().showAdverts() ? true : false);
			} else {
				// The setup for in app billing failed
				helper.cancel();
				// On failure the item stays disabled and its summary shows the billing response
				// message.
				adPref.setEnabled(false);
				adPref.setSummary(IabHelper.getResponseMessage(result.getResponse()));
			}
		}
		
	};

	protected IabHelper mInAppBillingHelper;
	/**
	 * Tags the purchase flow's result so that handleActivityResult in onActivityResult can
	 * recognise it.
	 */
	private static final int REQUEST_CODE_AD_PURCHASE = 41216;
	private final IabHelper.OnIabPurchaseFinishedListener mAdPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {

			// Log the purchase to Flurry
			if (result.isSuccess()) {
				// Only successful purchases are logged as an event.
				FlurryAgent.onEvent("Ad removal purchased");
			}
			// Every result, successful or not, is handed to the application's purchase handling.
			ApplicationSelraRa.get().handleAdPurchaseResult(result, info);
		}
	};

	/**
	 * When the removal of ads preference is set up, we need to enable or disable the corresponding 
	 * settings item.
	 */
	private void updateAdRemovalPref(final Preference adPref, final boolean purchased) {

		QLog.d("Preference Ad Removal changed, new value: " + purchased);
		// A completed removal disables the item. Otherwise it stays clickable and starts the
		// purchase through mClickAds.
		adPref.setEnabled(!purchased);

		adPref.setSummary(purchased ? R.string.pref_ad_disabled : R.string.pref_ad_enabled);
		adPref.setOnPreferenceClickListener(mClickAds);
	}

	private final Preference.OnPreferenceClickListener mClickAds = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {

			// Purchase ad removal
			PreferencesActivity.this.onRemoveAdsClick();
			// Returning true marks the click as consumed.
			return true;
		}
	};

	private void onRemoveAdsClick() {

		// Relies on the helper created in onResume and passes the product id, the request code and
		// a payload string to the purchase flow.
		mInAppBillingHelper.launchPurchaseFlow(this, "uk.gov.selrara.android.advertisingoptout", REQUEST_CODE_AD_PURCHASE, mAdPurchaseListener, "SKU_REMOVE_ADVERTS_PAYLOAD");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The helper takes results that belong to its own purchase flow and returns false for any
		// others, which then go to the default handling.
		if (!mInAppBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
