package uk.gov.selrara.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alsato.android.lib.util.IntentSupport;

import uk.gov.selrara.android.utils.Utils;

/**
 * Info screen with contact, social media, symbol key and FAQ entries, plus the app version. Its
 * menu leads to the settings screen.
 */
public class InfoActivity extends FragmentBaseActivity {
	/**
	 * Shared by every instance: true from onStart until onStop.
	 */
	public static boolean foreground=false;
	
	@Deprecated
	private CharSequence[] mContactDialogItemLabels;
	
	/**
	 * Read by index in contactDialogClickListener, which treats indices 0 to 2 as phone numbers
	 * and index 3 as the email address.
	 */
	private String[] mContactItems;
	
	private CharSequence[] mSocialDialogItemLabels;
	
	/**
	 * Parallel to mSocialDialogItemLabels. The dialog's item index picks the URL here, so both
	 * arrays need the same length and order.
	 */
	private String[] mSocialItemsUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		setupDialogBoxLists();
		// Must come after setContentView because it looks up views in the inflated layout.
		setupActionBarIcons();
		FlurryAgent.onEvent("Info Screen Information Shown");
	}
	

	/** Builds the labels and values shown in the contact and social media dialogs **/
	private void setupDialogBoxLists() {
		
		// Contact stuff
		final String ukPhoneNumberGeneral = getResources().getString(R.string.activity_info_uk_phone_general);
		final String ukPhoneNumberLocal = getResources().getString(R.string.activity_info_uk_phone_local);
		final String nonUkPhoneNumber = getResources().getString(R.string.activity_info_non_uk_phone);
		final String email  = getResources().getString(R.string.activity_info_email);

		// This order sets the dialog indices that contactDialogClickListener depends on.
		mContactDialogItemLabels = new CharSequence[] {ukPhoneNumberGeneral, ukPhoneNumberLocal, nonUkPhoneNumber, email};

		final String ukPhoneNumberGeneralValue = getResources().getString(R.string.activity_info_uk_phone_general);
		final String ukPhoneNumberLocalValue = getResources().getString(R.string.activity_info_uk_phone_local);
		final String nonUkPhoneNumberValue = getResources().getString(R.string.activity_info_non_uk_phone);
		final String emailValue  = getResources().getString(R.string.activity_info_email);
		mContactItems = new String [] {ukPhoneNumberGeneralValue, ukPhoneNumberLocalValue, nonUkPhoneNumberValue, emailValue};
	
		// Social stuff
		final String twitter = getResources().getString(R.string.activity_info_twitter);
		final String facebook = getResources().getString(R.string.activity_info_facebook);
		final String youtube = getResources().getString(R.string.activity_info_youtube);
		
		// Label order must match the URL order in mSocialItemsUrls.
		CharSequence[] socialItems = new CharSequence[] {twitter, facebook, youtube};
		
		// TODO - set up an xml and get the social media details
		mSocialItemsUrls = new String[] {"https://twitter.com/#!/exampleforecast","https://www.facebook.com/exampleforecast","http://www.youtube.com/exampleforecast"};
		mSocialDialogItemLabels = socialItems;
	
	}
	
	
	/** Simple method to setup action bar buttons correctly **/
	private void setupActionBarIcons() {
		// This could probably go into a Super class
		View actionBarButton1 = findViewById(R.id.actionbar_button1_layout);
		View actionBarButton2 = findViewById(R.id.actionbar_button2_layout);
		actionBarButton1.setVisibility(View.GONE);
		actionBarButton2.setVisibility(View.GONE);
		
		// No home button here. So hide
		View actionBarImage = findViewById(R.id.actionbar_image_home_button);
		actionBarImage.setVisibility(View.GONE);
		
		// Set action bar text to the activity title
		TextView actionBarTitleText = (TextView) findViewById(R.id.actionbar_title_text);
		actionBarTitleText.setVisibility(View.VISIBLE);
		actionBarTitleText.setText(getTitle());
		
		// Set up version
		TextView versionText =(TextView)findViewById(R.id.info_area_string);
		versionText.setText("Version " +Utils.getAppVersion(mApp));
		

	}
	


	/**
	 * Dispatches on view id. Ids not listed here are ignored.
	 */
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {			
			case R.id.activity_info_contact_button:
				// Build the intent
				String supportEmail = getResources().getString(R.string.activity_info_email_value);
				// Goes straight to the support address; the contact dialog is not used from here.
				startActivity(IntentSupport.newEmailIntent(getApplicationContext(), supportEmail, getString(R.string.activity_info_email_subject), null));
				break;
			case R.id.activity_info_social_media_button:
				showAlertDialog(getResources().getString(R.string.activity_info_social_media_button_text), mSocialDialogItemLabels, socialDialogClickListener);
				break;
			case R.id.activity_info_weather_symbols_button:
				FlurryAgent.onEvent("Icon Keys Shown");
				intent = new Intent(getApplicationContext(), WeatherSymbolsActivity.class);
				startActivity(intent);
				break;
			case R.id.activity_info_faq_button:
				FlurryAgent.onEvent("FAQ Shown");
				intent = new Intent(getApplicationContext(), FaqActivity.class);
				startActivity(intent);
				break;
			// setupActionBarIcons sets the home image to GONE, so this case only runs if that view
			// is made visible again.
			case R.id.actionbar_image_home_button:
				intent = new Intent(getApplicationContext(), DashboardCurrentActivity.class);
			    // Closes the activities above an existing DashboardCurrentActivity in the task
			    // instead of stacking another copy on top.
			    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				break;
		    default:
		            break;

		}
		
	}
	
	/** Returns the dial number intent and sends the user off to their default phone app **/
	@Deprecated
	DialogInterface.OnClickListener contactDialogClickListener =  new DialogInterface.OnClickListener() {
	   // item is the tapped row index. Any row past index 3 would run off the end of
	   // mContactItems.
	   public void onClick(DialogInterface dialog, int item) {
		   // Decide whether this is dialing a number or sending an email.
		   // Items below index 3 are phone numbers so dial
		   if (item < 3)
		   {
			   startActivity(IntentSupport.newDialNumberIntent(mContactItems[item]));
		   } // else its an email so send an email
		   else {
			   startActivity(IntentSupport.newEmailIntent(getApplicationContext(), mContactItems[item] , getString(R.string.activity_info_email_subject), null));   
		   }
	    }
	   };
	   
	  /**
	   * This the click listener for the Social Media dialog box. It sets up an intent of type Action View with a URI which
	   * will be the selected social media item of the alert box.
	   **/
	   DialogInterface.OnClickListener socialDialogClickListener =  new DialogInterface.OnClickListener() {
	   // startActivity throws ActivityNotFoundException if no installed app can open the URI.
	   public void onClick(DialogInterface dialog, int item) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSocialItemsUrls[item]));
		startActivity(browserIntent);
	   }
	   };
	  
	   /** Build an alert dialog given the title and contents as params **/
	   public void showAlertDialog(String dialogTitle, CharSequence[] dialogItems, DialogInterface.OnClickListener onClickListener)
	   {
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setTitle(dialogTitle);
	      // Tapping a row calls the listener with that row's index and dismisses the dialog.
	      builder.setItems(dialogItems, onClickListener);
	      AlertDialog alert = builder.create();
	    
	      alert.show();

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
		public boolean onCreateOptionsMenu(Menu menu){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.prefs_menu_info, menu);
    		return true;

		}

		  @Override
		    public boolean onMenuItemSelected(int featureId, MenuItem item) {
			  boolean handled = true;
		        // Handle item selection
		        switch (item.getItemId()) {
		            case R.id.menu_settings:
		            	Intent myIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
		                startActivity(myIntent);
		                break;
		            default:
		                // Items not handled here go to super, and handled then carries its result.
		                handled = super.onOptionsItemSelected(item);
		                break;
		        }
		        return handled;
		    }
}
