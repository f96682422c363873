/*
 * Shows the weather symbols layout with a title-only action bar and an options menu whose one
 * handled item opens PreferencesActivity; a static flag records whether the screen is between
 * onStart and onStop.
 */
package uk.gov.selrara.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class WeatherSymbolsActivity extends FragmentBaseActivity
	{
	
	/**
	 * Static so it can be read without an instance; set in onStart and cleared in onStop.
	 */
	public static boolean foreground = false;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_weather_symbols);
		
		setupActionBarIcons();
		}
	
	/**
	 * Hides both action bar buttons and the home button, leaving only the title, which is set from
	 * the activity's title.
	 */
	private void setupActionBarIcons()
		{
		// Get action bar views
		View mActionBarButton1 = findViewById(R.id.actionbar_button1_layout);
		View mActionBarButton2 = findViewById(R.id.actionbar_button2_layout);
		
		// Remove button1 and button2
		mActionBarButton1.setVisibility(View.GONE);
		mActionBarButton2.setVisibility(View.GONE);
		
		// Remove home button
		View mActionHomeButton = findViewById(R.id.actionbar_image_home_button);
		mActionHomeButton.setVisibility(View.GONE);
		
		TextView actionBarTitleText = ((TextView)findViewById(R.id.actionbar_title_text));
		actionBarTitleText.setVisibility(View.VISIBLE);
		
		actionBarTitleText.setText(getTitle());
		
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
		}
	
	@Override
	protected void onStart()
		{
		super.onStart();
		
		foreground = true;
		
		}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.prefs_menu_info, menu);
        return true;
        }
	
	/* Handles item selections */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Settings opens PreferencesActivity; any other item goes to the superclass's
        // onOptionsItemSelected.
        switch (item.getItemId()) {
        case R.id.menu_settings:
            Intent i = new Intent(getApplicationContext(), PreferencesActivity.class);
            startActivity(i);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	}
