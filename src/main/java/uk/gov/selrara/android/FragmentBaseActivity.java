/*
 * Common parent for the app's activities. onCreate starts in-app billing setup with the app's
 * public key, creates the AQuery helper and logs an analytics event named after the activity;
 * onStart and onStop open and close an analytics session and set the shared foreground flag.
 * onDestroy disposes the billing helper created in onCreate, so a subclass must call
 * super.onCreate for that field to be set. The default options menu opens preferences or the info
 * screen.
 */
package uk.gov.selrara.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import uk.gov.selrara.android.billing.utils.IabHelper;

public abstract class FragmentBaseActivity extends FragmentActivity{
	
	/**
	 * This runs at construction, before onCreate, so ApplicationSelraRa.get() must already be
	 * usable then.
	 */
	protected final ApplicationSelraRa mApp = ApplicationSelraRa.get();
	protected AQuery aq;
    protected IabHelper mInAppBillingHelper;
	
	/**
	 * One static flag shared by every subclass that does not declare its own; onStart sets it true
	 * and onStop sets it false.
	 */
	public static boolean foreground = false;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        // Setup in-app-billing
        mInAppBillingHelper = new IabHelper(this, Consts.APP_PUBLIC_KEY);
        mInAppBillingHelper.enableDebugLogging(Consts.DEBUG);
        mInAppBillingHelper.startSetup(ApplicationSelraRa.get().getBillingHelperSetupListener(null));

        aq = new AQuery(this);
        // getLocalClassName returns the name relative to the package, e.g. FaqActivity, so each
        // screen logs under its own event name.
        FlurryAgent.onEvent(getLocalClassName());
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
	}
    @Override
    protected void onResume() {
        super.onResume();
    }
	@Override
	protected void onStart() 
	{
	   super.onStart();
	   foreground = true;
	   FlurryAgent.setReportLocation(true);
	   FlurryAgent.setContinueSessionMillis(Consts.FLURRY_SESSION_RESUME_TIME);
	   FlurryAgent.onStartSession(this, Consts.FLURRY_API_KEY);
	}
	@Override 
	protected void onStop() 
	{
	   super.onStop();
	   foreground = false;
	   FlurryAgent.onEndSession(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
        mInAppBillingHelper.dispose();
	}
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflates the menu from an XML file
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.prefs_menu_default, menu);
	    
	    return true;
    }
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		// Starts true so that both handled items report the selection as consumed; only the
		// default branch replaces it with the superclass result.
		boolean consumed = true;
		
		switch(item.getItemId()) {
			case R.id.menu_settings:
				Intent prefsIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
				startActivity(prefsIntent);
				break;
			case R.id.menu_info:
				Intent infoIntent = new Intent(getApplicationContext(), InfoActivity.class);
				startActivity(infoIntent);
				break;
			default:
				consumed = super.onMenuItemSelected(featureId, item);
				break;
		}
		return consumed;
	}
	
}
