/*
 * Shows the FAQ screen from a layout, on top of the billing, AQuery and analytics setup that
 * FragmentBaseActivity.onCreate performs first. Once the layout is set, the custom action bar is
 * cut down to a title showing the activity's title, with both buttons and the home image hidden.
 * The screen swaps the base's options menu for the info menu, opens preferences from its settings
 * item, and keeps its own static foreground flag that hides the base's flag of the same name;
 * onStart and onStop set both, the base's through super.
 */
package uk.gov.selrara.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/*
 * The FAQ screen
 * 
 */
public class FaqActivity extends FragmentBaseActivity {
		
		public static boolean foreground = false;

		@Override 
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_faq);
			// Must come after setContentView, because findViewById returns null until the layout
			// is inflated and the calls below would then throw.
			setupActionBarIcons();
		}
		
	    private void setupActionBarIcons(){

	        View actionBarButton1 = findViewById(R.id.actionbar_button1_layout);
	        View actionBarButton2 = findViewById(R.id.actionbar_button2_layout);
	        actionBarButton1.setVisibility(View.GONE);
	        actionBarButton2.setVisibility(View.GONE);
	        View actionBarImage = findViewById(R.id.actionbar_image_home_button);
	        actionBarImage.setVisibility(View.GONE);
	        TextView actionBarTitleText = (TextView)findViewById(R.id.actionbar_title_text);
	        actionBarTitleText.setVisibility(View.VISIBLE);
	        actionBarTitleText.setText(getTitle());

	    }
	    public void onClick(View v){

	        switch(v.getId()){

	            // Home button tapped, always takes you back to the dashboard
	            case R.id.actionbar_image_home_button:
	                Intent dashboardIntent = new Intent(getApplicationContext(), DashboardCurrentActivity.class);
	                // With CLEAR_TOP, if a dashboard is already in the task, the activities above
	                // it, this one included, are finished instead of a second dashboard being
	                // stacked on top.
	                dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(dashboardIntent);
	                break;
	        }
	    }
		 
		 
		
		@Override 
		public boolean onCreateOptionsMenu(Menu menu) {
			
			// Inflates the menu from an XML file
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.prefs_menu_info, menu);
		    
		    return true;
	    }
		
		@Override 
		protected void onPause() {
			super.onPause();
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
		protected void onResume() {
			super.onResume();
		}
		
		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) 
		{
			boolean consumed;
			
			switch(item.getItemId()) {
				case R.id.menu_settings:
					Intent prefsIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
					startActivity(prefsIntent);
					consumed = true;
					break;
				default:
					// Other items go to onOptionsItemSelected, not to
					// FragmentBaseActivity.onMenuItemSelected, so the base's settings and info
					// handling is not used from this screen.
					consumed = super.onOptionsItemSelected(item);
					break;
			}
			return consumed;
		}
}
