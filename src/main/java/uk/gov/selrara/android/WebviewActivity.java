package uk.gov.selrara.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import uk.gov.selrara.android.fragments.BaseWebViewFragment;

/**
 * Generic Activity Class used to show a webpage
 * Launch this activity using the startWebviewActivityWithUrl static method 
 * which is defined a the bottom of this file
 * 
 */
public class WebviewActivity extends FragmentBaseActivity
	{
	/**
	 * Set only by startWebviewActivityWithUrl.
	 */
	private static final String EXTRA_URL = "EXTRA_URL";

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
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		setupActionBarIcons();
		
		// The fragment is declared in activity_webview, so it exists once setContentView has run.
		BaseWebViewFragment webViewFragment = (BaseWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.forgot_username_webview_fragment);
		
		String url = getIntent().getStringExtra(EXTRA_URL);
		
		// Without a URL extra the fragment is left showing nothing loaded.
		if(url != null)
			{
				webViewFragment.loadUrl(url);
			}
		}
	
	private void setupActionBarIcons()
		{
		// Get action bar views
		View mActionBarButton2 = findViewById(R.id.actionbar_button2_layout);
		
		View mActionBarButton1 = findViewById(R.id.actionbar_button1_layout);
		
		// Hide the buttons
		mActionBarButton2.setVisibility(View.GONE);
		mActionBarButton1.setVisibility(View.GONE);
		}

	public void onClick(final View v)
		{
		switch (v.getId())
			{

			case R.id.actionbar_image_home_button:
				
				// Clear this activity and move back to dashboard
				Intent dashboardIntent = new Intent(getApplicationContext(), DashboardCurrentActivity.class);
				// CLEAR_TOP finishes the activities above an existing dashboard in the task, this
				// one included.
				dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(dashboardIntent);
				
				break;
				
			}
		}
	/**
	 * Launches this activity from any activity, passing the page URL as an extra.
	 */
	public static void startWebviewActivityWithUrl(Activity callingActivity, String url)
		{
		Intent intent = new Intent(callingActivity, WebviewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		callingActivity.startActivity(intent);
		}
	}
