/*
 * Shows the UK map image for one weather warning chosen on the previous screen. onCreate reads the
 * warning details from the intent extras and looks the warning up by id through
 * WeatherWarningProviderHelper. Only when a row exists does it find the image views and start
 * DownloadImageTask. The task hides the map, shows a progress bar and loading text, and fetches
 * and decodes the image on a worker thread from a URL built from the warning list id, the fixed
 * region "uk", today's date and a query string. Back on the UI thread it shows either the map or
 * an error text.
 */
package uk.gov.selrara.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import uk.gov.selrara.android.provider.WeatherWarningProviderHelper;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.Utils;

public class WeatherWarningUkMapActivity extends FragmentBaseActivity
	{

	private Cursor weatherWarningCursor;
	private TextView mMapErrorText;
	private ProgressBar mMapProgressBar;
	private RelativeLayout mWarningImageLayout;
	private String mWeatherWarnId;
	private String mWeatherWarnLevel;
	private String mWeatherWarnListId;
	private RelativeLayout frontLayout;
	private ImageView mWeatherWarnMapImage;
	private Region mWeatherWarnRegion;
	private String mWeatherWarnClass;
	private String mWeatherWarnWeather;
	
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
		setContentView(R.layout.activity_weather_warning_uk_map);
		
		setupActionBar();
		
		frontLayout = (RelativeLayout) findViewById(R.id.activity_warning_view_front);
		
		Intent weatherWarnIntent = getIntent();
		Bundle bundle = weatherWarnIntent.getExtras();

		if (bundle != null)
			{
			// Work out which warning the user has selected, warning id is
			// taken from the intent extras
			mWeatherWarnId = bundle.getString("weather_warning_id");
			mWeatherWarnListId = bundle.getString("weather_warning_list_id");
			mWeatherWarnLevel = bundle.getString("weather_warning_level");
			mWeatherWarnClass = bundle.getString("weather_warning_class");
			mWeatherWarnWeather = bundle.getString("weather_warning_weather");
			// The region arrives as an enum ordinal: a missing extra gives 0, the first Region,
			// and an ordinal past the end throws ArrayIndexOutOfBoundsException.
			mWeatherWarnRegion = Region.values()[bundle.getInt("weather_warning_region")];

			// Long.valueOf throws NumberFormatException if the id extra is missing or not numeric.
			weatherWarningCursor = WeatherWarningProviderHelper.getWeatherWarningCursor(WeatherWarningUkMapActivity.this, Long.valueOf(mWeatherWarnId));
			
			// With no matching row nothing is downloaded and the view fields below stay unset.
			if (weatherWarningCursor.moveToFirst())
				{
				QLog.i("XXXXXXX Getting weather warning details & image...");
				weatherWarningCursor.getString(weatherWarningCursor.getColumnIndex("created_date"));
				
				// The date in the URL is the device's current date formatted as year-month-day,
				// not the warning's created date.
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String warningDate = DateSupport.dateToStringUsingFormat(cal.getTime(),sdf);
				String warningRegion = "uk";
				
				// Async thread to load image of uk
				DownloadImageTask downloadImageTask = new DownloadImageTask();
				
				// These views must be found before execute, because onPreExecute and onPostExecute
				// use them.
				mWeatherWarnMapImage = (ImageView) findViewById(R.id.activity_warning_image);
				mWarningImageLayout = (RelativeLayout) findViewById(R.id.activity_warning_view_front);
				mMapProgressBar = (ProgressBar)findViewById(R.id.activity_warning_loading_progress);
				mMapErrorText = (TextView) findViewById(R.id.activity_warning_image_error_loading_text);

				downloadImageTask.setImageId(mWeatherWarnMapImage.getId());
				
				// Path segments in order: warning list id, region "uk", date, then the query
				// string from Utils appended straight after the date.
				String warningImageURL = "http://www.selrara.gov.uk/public/data/PWSCache/mobileapp/WarningsImage/Image/" + mWeatherWarnListId + "/" + warningRegion + "/" + warningDate + Utils.getSelraRaUrlQueryString(getApplicationContext(), false);
				
				QLog.i("WARNING IMAGE URL - " + warningImageURL);
				downloadImageTask.execute(warningImageURL);
				}
			}
		}

	private void setupActionBar()
		{
		// The map button is shown as a zoom-out icon; onClick finishes the activity when it is
		// pressed.
		Button mActionBarButton = ((Button) findViewById(R.id.actionbar_map_button));
		
		mActionBarButton.setBackgroundResource(R.drawable.ic_action_bar_zoom_out);
		
		// Button2 not needed here
		View mActionBarButton2 = findViewById(R.id.actionbar_button2_layout);
		mActionBarButton2.setVisibility(View.GONE);
		
		View mActionHomeButton = findViewById(R.id.actionbar_image_home_button);
		mActionHomeButton.setVisibility(View.GONE);
		
		TextView actionBarTitleText = ((TextView) findViewById(R.id.actionbar_title_text));
		// getDimensionPixelSize already returns pixels, so the size is applied with
		// COMPLEX_UNIT_PX to avoid scaling it a second time.
		actionBarTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.action_bar_warning_uk_map_text_title_size));
		
		actionBarTitleText.setText(getTitle());
		actionBarTitleText.setVisibility(View.VISIBLE);
		}

	public void onClick(final View v)
		{
		switch (v.getId())
			{

			case R.id.actionbar_map_button:
				finish();
				break;
			}
		}


	public void setImage(int imageViewId, Bitmap bitmapImage)
		{

		// Set the image of the imageview 
		if (bitmapImage != null)
			{
			// Wraps the bitmap in a drawable on the map image view; a null bitmap leaves the image
			// unchanged.
			Drawable drawableImage = new BitmapDrawable(bitmapImage);
			this.mWeatherWarnMapImage.setImageDrawable(drawableImage);
			}
		}

	// Resize the image to fit the given view
	public Drawable resizeImage(Bitmap bitmapOrg, View viewToFill)
		{
		
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		int newWidth = viewToFill.getWidth();
		int newHeight = viewToFill.getHeight();
		
		// calculate the scale
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		// createa matrix for the manipulation
		Matrix matrix = new Matrix();
		
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);
		
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
		
		// make a Drawable from Bitmap to allow to set the BitMap
		// to the ImageView, ImageButton or what ever
		return new BitmapDrawable(resizedBitmap);
		}

	/** 
	 * AsyncTask for downloading uk warning weather map from Met Office server
	 */
	
	private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap>
		{
		/**
		 * View id handed on to setImage when the download succeeds.
		 */
		private int imageViewID;

		@Override
		protected void onPreExecute()
			{
			super.onPreExecute();
			
			// Before the download the map is hidden, and the progress bar and a loading message in
			// the error text view are shown.
			WeatherWarningUkMapActivity.this.mWeatherWarnMapImage.setVisibility(View.GONE);
			WeatherWarningUkMapActivity.this.mMapProgressBar.setVisibility(View.VISIBLE);
			WeatherWarningUkMapActivity.this.mMapErrorText.setText(getResources().getString(R.string.activity_warning_loading_image_text));
			WeatherWarningUkMapActivity.this.mMapErrorText.setVisibility(View.VISIBLE);
			
			}

		/**
		 * The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute()
		 */
		protected Bitmap doInBackground(String... requestString)
			{
			// Runs on a worker thread; a null result means the fetch or the decode failed.
			return getUrlAsBitmap(getApplicationContext(), requestString[0], "image.jpg");
			}
		
		public void setImageId(int imageViewID)
			{
			this.imageViewID = imageViewID;
			}
		
		public Bitmap getUrlAsBitmap(Context ctx, String url, String saveFilename)
			{
			// Stays null unless decoding succeeds; malformed-URL and I/O failures are printed and
			// also return null.
			Bitmap bitmap = null;
			
			try
				{
				// The content from URL.getContent is cast to InputStream;
				// BitmapFactory.decodeStream returns null when the data cannot be decoded.
				InputStream urlInputStream = (InputStream) fetch(url);
				bitmap = BitmapFactory.decodeStream(urlInputStream);
				
				}
			catch (MalformedURLException e)
				{
				e.printStackTrace();
				}
			catch (IOException e)
				{
				e.printStackTrace();
				}
			return bitmap;
			}
		
		public Object fetch(String address) throws MalformedURLException, IOException
			{
			URL url = new URL(address);
			return url.getContent();
			}
		
		/**
		 * The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground()
		 */
		@Override
		protected void onPostExecute(Bitmap drawableBitmap)
			{
			// If an error occurred, show the error text here
			if(drawableBitmap != null)
				{	
					WeatherWarningUkMapActivity.this.setImage(imageViewID, drawableBitmap);
					
					// On success the progress bar and message are hidden and the map is shown.
					WeatherWarningUkMapActivity.this.mMapProgressBar.setVisibility(View.GONE);
					WeatherWarningUkMapActivity.this.mWeatherWarnMapImage.setVisibility(View.VISIBLE);
					WeatherWarningUkMapActivity.this.mMapErrorText.setVisibility(View.GONE);
				
				}
			else
				{
				WeatherWarningUkMapActivity.this.mMapProgressBar.setVisibility(View.GONE);
				WeatherWarningUkMapActivity.this.mWeatherWarnMapImage.setVisibility(View.GONE);
				// The same text view that showed the loading message now shows the error message.
				WeatherWarningUkMapActivity.this.mMapErrorText.setText(getResources().getString(R.string.activity_warning_error_loading_image_text));
				WeatherWarningUkMapActivity.this.mMapErrorText.setVisibility(View.VISIBLE);
				}
			}
		
		}
		
	}
