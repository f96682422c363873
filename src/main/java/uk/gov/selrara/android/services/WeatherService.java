/*
 * Runs weather downloads in the background for three request types: warnings, site forecasts and a
 * region forecast. handleStartCommand records each (type, id) pair in mRunningServices under its
 * lock, drops a request whose id is already recorded, and posts the intent to one HandlerThread,
 * so the work runs one request at a time in arrival order. On that thread runWeatherService parses
 * the feed, stores the result through the provider helpers and sends a broadcast. It then clears
 * its pair, and the service stops itself once the map is empty. Site forecasts have their
 * timesteps re-timed before storage, according to the site's region code and the device's GMT
 * offset.
 */
package uk.gov.selrara.android.services;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.Consts;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.model.DayForecast;
import uk.gov.selrara.android.model.Forecast;
import uk.gov.selrara.android.model.RegionForecast;
import uk.gov.selrara.android.model.Site;
import uk.gov.selrara.android.model.SiteForecast;
import uk.gov.selrara.android.model.WeatherWarning;
import uk.gov.selrara.android.parsers.ForecastParser;
import uk.gov.selrara.android.parsers.LocationParser;
import uk.gov.selrara.android.parsers.RegionForecastParser;
import uk.gov.selrara.android.parsers.WeatherWarningParser;
import uk.gov.selrara.android.provider.ForecastProviderHelper;
import uk.gov.selrara.android.provider.RegionForecastProviderHelper;
import uk.gov.selrara.android.provider.SitesProviderHelper;
import uk.gov.selrara.android.provider.WeatherWarningProviderHelper;
import uk.gov.selrara.android.services.WeatherServiceHelper.ServiceType;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.Utils;

/**
 * The start path only records and enqueues work. Downloading, parsing and storing all happen on
 * the worker thread created in onCreate.
 */
public class WeatherService extends BaseService  {
	
	/**
	 * Sent after every multi-site forecast run, with no extras.
	 */
	public static final String FORECASTS_UPDATED_BROADCAST = "weather_forecasts_updated";

	/**
	 * Sent after each warnings run, whether or not the download succeeded.
	 */
	public static final String WARNINGS_UPDATED_BROADCAST = "weather_warnings_updated";	
	
	/**
	 * Sent by errorOccured when a site forecast or the warnings feed yields nothing; the readable
	 * message goes under DOWNLOAD_BROADCAST_MESSAGE_EXTRA.
	 */
	public static final String DOWNLOAD_ERROR_BROADCAST = "error_obtaining_forecast";
	public static final String DOWNLOAD_BROADCAST_MESSAGE_EXTRA = "error_description";
	
	/**
	 * Created in onCreate and quit in onDestroy, which ends the worker thread.
	 */
	private volatile Looper mServiceLooper;
	
	/**
	 * Bound to mServiceLooper, so every message it receives is handled by mHandlerCallback on the
	 * worker thread.
	 */
	private volatile Handler mServiceHandler;
	
	private static final String THREAD_NAME = WeatherService.class.getName();
	
	private static final Uri SITE_URI = Uri.parse("https://www.selrara.gov.uk/public/data/PWSCache/mobileapp/BestForecast/Forecast/");

	private static final Uri SITE_HOURLY_URI = Uri.parse("https://www.selrara.gov.uk/public/data/PWSCache/mobileapp/BestForecast/5DayForecast/");

	private static final Uri REGION_URI = Uri.parse("https://www.selrara.gov.uk/public/data/PWSCache/mobileapp/RegionalForecast/Area/");
	
	private static final Uri WEATHER_WARNINGS_URI = Uri.parse("https://www.selrara.gov.uk/public/data/PWSCache/mobileapp/Warnings/All");

	/**
	 * 24 × 60 × 60 × 1000 ms, used to move shifted timesteps by whole days.
	 */
	private static long ONE_DAY = 86400000;  
	
	/**
	 * Twelve hours in ms, used to look up a site's offset at midday of each forecast day.
	 */
	private static long HALF_DAY = 43200000;  
	
	/**
	 * Set around the first import in parseNewSites and used only to log how long it took.
	 */
	private static long startnow;
	private static long endnow;
	
	/**
	 * Runs on the worker thread. The stop check is made under the same lock that
	 * handleStartCommand holds, so a request registered meanwhile keeps the map non-empty and
	 * prevents the stop. stopSelf(int) only stops the service when the id passed is the most
	 * recent start id.
	 */
	private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            boolean servicesStillRunning = runWeatherService((Intent)msg.obj);
            synchronized (mRunningServices) {
                if (!servicesStillRunning && !areAnyWeatherServicesRunnning()) {
                    stopSelf(mLastStartId);
                }
            }
            return true;
        }
    };	
 
	
    /**
     * Maps each type to the ids in flight. A type whose request carries no id is marked by an
     * empty set. All access synchronizes on this map, because it is touched from the main thread
     * and the worker.
     */
    private final EnumMap<ServiceType, Set<Long>> mRunningServices = new EnumMap<ServiceType, Set<Long>>(ServiceType.class);

    /**
     * Updated on every start command, even for dropped duplicates, so the stop in mHandlerCallback
     * always refers to the newest request.
     */
    private int mLastStartId;
	
	public void onCreate() {
		QLog.v("Service state: onCreate");
		super.onCreate();
		// getLooper blocks until the started thread has prepared its looper, so the handler below
		// is never built on a null looper.
		HandlerThread thread = new HandlerThread(THREAD_NAME);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new Handler(mServiceLooper, mHandlerCallback);
		clearRunningServices();
	}	
	
	private void clearRunningServices() {
		mRunningServices.clear();
	}
	
	/**
	 * A request counts as a duplicate only when its id is already in its type's set. A SITE
	 * request with a null id is never found, so a refresh of all sites always runs. Other types
	 * look up id directly, and a null id is not in any recorded set either.
	 */
	private boolean isWeatherServiceRunning(ServiceType serviceType, Long id) {
		boolean isRunning = false;
		if (serviceType == ServiceType.SITE) {
			if (id != null) {
				isRunning = mRunningServices.containsKey(serviceType) 
						&& mRunningServices.get(serviceType).contains(id);
			}
		} else {
			isRunning = mRunningServices.containsKey(serviceType) ? mRunningServices
					.get(serviceType).contains(id) : false;
		}
		return isRunning;
	}

	/**
	 * True while any type still has an entry, including the empty sets that mark id-less requests.
	 */
	private boolean areAnyWeatherServicesRunnning() {
		return !(mRunningServices.isEmpty()); 
	}
	
	/**
	 * Example: starting SITE 42 and then SITE 7 gives {SITE:{42,7}}. Finishing 42 leaves
	 * {SITE:{7}}, and finishing 7 removes SITE, emptying the map. A null id with isRunning true
	 * puts a fresh empty set for the type, replacing any ids already recorded; a null id with
	 * false removes the whole type.
	 */
	private void setWeatherServiceRunning(ServiceType serviceType, Long id, boolean isRunning) {
		QLog.v(serviceType + " : " + id + " - set running: " + isRunning);
		if (isRunning) {
			if (id != null) {
				if (!mRunningServices.containsKey(serviceType)) {
					mRunningServices.put(serviceType, new HashSet<Long>());
				}
				mRunningServices.get(serviceType).add(id);
			} else {
				mRunningServices.put(serviceType, new HashSet<Long>());
			}
		} else {
			if (id != null) {
				// For SITE an absent key is tolerated. Other types expect their entry to still be
				// present when they finish.
				if (serviceType != ServiceType.SITE || mRunningServices.containsKey(serviceType))  {
					mRunningServices.get(serviceType).remove(id);
					if (mRunningServices.get(serviceType).isEmpty()) {
						mRunningServices.remove(serviceType);
					}
				}
			} else {
				mRunningServices.remove(serviceType);
			}
		}
	}

	@Override
	public void onDestroy() {
		QLog.v("Service state: onDestroy");
		super.onDestroy();
		// Quitting discards any messages still queued, so pending requests are not run after
		// destruction.
		mServiceLooper.quit();
		clearRunningServices();
	}	
	
	

	@Override
	protected int handleStartCommand(Intent intent, int flags, int startId) {
		QLog.v("Service state: handleStartCommand");
		ServiceType incomingType = intent.getParcelableExtra(WeatherServiceHelper.EXTRA_SERVICE_TYPE);
		Long id = null;
		// REGION requests carry a Region parcelable, keyed here by its ordinal. Other types carry
		// a long, read with 0 as the default. If the extra has an unexpected type, the
		// ClassCastException is swallowed and id stays null, so the request is treated as id-less.
		try {
			if (intent.hasExtra(WeatherServiceHelper.EXTRA_ID)) {
				id = incomingType == ServiceType.REGION ? ((Region) intent.getParcelableExtra(WeatherServiceHelper.EXTRA_ID)).ordinal() : intent.getLongExtra(WeatherServiceHelper.EXTRA_ID, 0);
			} else {
				id = null;
			}
		} catch (ClassCastException cce) {
		}
		
		// Checking and marking happen under one lock so that the worker's completion in
		// runWeatherService cannot interleave between them.
		synchronized (mRunningServices) {
			mLastStartId = startId;
			if (!isWeatherServiceRunning(incomingType, id)) {
				QLog.v("Start service for type: " + incomingType + " : " + id);
				setWeatherServiceRunning(incomingType, id, true);
				// The whole intent travels in msg.obj. The worker reads its extras again instead
				// of reusing the type and id computed here.
				Message msg = mServiceHandler.obtainMessage(0);
				msg.obj = intent;
				mServiceHandler.sendMessage(msg);
			} else {
				QLog.v("There is a currently running service for type: " + incomingType + " : " + id);
			}
		}
		// The system does not recreate the service after killing it unless new start intents are
		// pending.
		return START_NOT_STICKY;
	}

	private long[] getSavedSites() {

 		return SitesProviderHelper.getSavedSites(getApplicationContext());
	}
	

	/**
	 * Returns whether any other request is still recorded, which mHandlerCallback uses to decide
	 * whether to stop.
	 */
	private boolean runWeatherService(Intent intent) {
		QLog.i("running Weather Service");
		ServiceType type = intent.getParcelableExtra(WeatherServiceHelper.EXTRA_SERVICE_TYPE);
		switch (type) {	
		case WARNING: {
			parseWeatherWarnings();
			Intent warningsUpdateBroadcastIntent = new Intent();
			warningsUpdateBroadcastIntent.setAction(WARNINGS_UPDATED_BROADCAST);
			sendBroadcast(warningsUpdateBroadcastIntent);
			break;
		}
		case SITE: {
			
			
			// New sites are imported before any forecast is fetched, so site lookups in
			// parseWeatherForSiteId can find them.
			QLog.i("Parsing new Sites");
			parseNewSites(getApplicationContext());
			QLog.i("Finished parsing new Sites");			
			
			
			
			
			// A single-site request stores its forecast and leaves through this break. That skips
			// the widget update and the FORECASTS_UPDATED_BROADCAST sent below.
			if (intent.hasExtra(WeatherServiceHelper.EXTRA_ID)) {
				// single site
				long siteId = intent.getLongExtra(WeatherServiceHelper.EXTRA_ID, -1);
				parseWeatherForSiteId(siteId);
				break;
			} else {
				// multiple sites
				boolean forecastLoadError = false;
				// Stops at the first site whose forecast cannot be obtained. The widgets are then
				// not refreshed, but the update broadcast is still sent.
				for (long siteId : getSavedSites()) {
					if (!parseWeatherForSiteId(siteId)) {
						forecastLoadError = true;
						QLog.w("Error parsing weather for site ID: " + siteId);
						break;
					}
				}
				if (!forecastLoadError) {
					List<String> mSelectedSiteIds = SitesProviderHelper.getSelectedSiteIds(getApplicationContext());
					// With no site selected, a blank forecast is stored.
					if (mSelectedSiteIds.size() == 0) {
						QLog.i("Creating temporary site forecast");
						SiteForecast temp = ForecastProviderHelper.getBlankSiteForecast();
						ForecastProviderHelper.updateNewSiteForecast(getApplicationContext(), temp);
					}
					boolean isNormalView = false;
					// Passed on unchanged to WidgetUpdateService. It defaults to false when the
					// caller gives no flag.
					if (intent.hasExtra(WeatherServiceHelper.EXTRA_SERVICE_IS_NORMAL_WIDGET_VIEW)) {
						isNormalView = intent.getBooleanExtra(WeatherServiceHelper.EXTRA_SERVICE_IS_NORMAL_WIDGET_VIEW, false);
					}
					updateWidgets(isNormalView);
				}
			}
			Intent forecastUpdateBroadcastIntent = new Intent();
			forecastUpdateBroadcastIntent.setAction(FORECASTS_UPDATED_BROADCAST);
			sendBroadcast(forecastUpdateBroadcastIntent);
			break;
		}
		case REGION: {
			Region region = intent.getParcelableExtra(WeatherServiceHelper.EXTRA_ID);
			// Listeners learn success or failure only from the action name; neither broadcast
			// carries extras.
			if (parseWeatherForRegion(region)) {
				Intent regionUpdateBroadcastIntent = new Intent();
				regionUpdateBroadcastIntent.setAction("region_update_broadcast");
				sendBroadcast(regionUpdateBroadcastIntent);
			} else {
				Intent regionUpdateBroadcastIntent = new Intent();
				regionUpdateBroadcastIntent.setAction("region_update_broadcast_fail");
				sendBroadcast(regionUpdateBroadcastIntent);
			}
			break;
		}
		}
		// The id is recomputed exactly as in handleStartCommand, so the same map entry is cleared.
		Long id = null;
		try {
			if (intent.hasExtra(WeatherServiceHelper.EXTRA_ID)) {
				id = type == ServiceType.REGION ? ((Region) intent.getParcelableExtra(WeatherServiceHelper.EXTRA_ID)).ordinal() : intent.getLongExtra(WeatherServiceHelper.EXTRA_ID, 0);
			} else {
				id = null;
			}
		} catch (ClassCastException cce) {

		}
		synchronized (mRunningServices) {
			setWeatherServiceRunning(type, id, false);
			return areAnyWeatherServicesRunnning();
		}
	}
	

	/**
	 * Update widgets.
	 * 
	 * @param isNormalView
	 *            indicates whether the current flipper position is normal view
	 */
	private void updateWidgets(boolean isNormalView) {
		// Starts WidgetUpdateService with updateData set, and grants read URI permission on the
		// intent.
		Intent refreshWidgetIntent = new Intent(getApplicationContext(), WidgetUpdateService.class);

		refreshWidgetIntent.putExtra("normalView", isNormalView);
		refreshWidgetIntent.putExtra("updateData", true);
		refreshWidgetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startService(refreshWidgetIntent);
	}	
	
	/**
	 * Downloads and stores the forecast for a site; blank site ids are skipped.
	 * 
	 * @param siteId
	 * @return false if no forecast could be obtained
	 */
	private boolean parseWeatherForSiteId(long siteId) {
		// Blank site ids return true without a download, so they never abort the all-sites loop in
		// runWeatherService. For other ids, the region code picks both the feed and the time
		// correction: for code "xx" the SITE_URI forecast is realigned by modifySiteForecast; for
		// other codes the SITE_HOURLY_URI forecast is shifted by modifySiteForecastTZ, or by
		// applyDSTChanges. Returns false only when the parser yields null; in that case nothing is
		// stored.
		boolean loadSuccess = false;
		if ((siteId == Consts.BLANK_SITE_ID) || (siteId == Consts.BLANK_SITE_ID_NO_LOCATION)) {
			QLog.w("Querying for Consts.BLANK_SITE_ID or Consts.BLANK_SITE_ID_NO_LOCATION");
			return true;
		}
		QLog.v("Parsing weather for site id: " + siteId);
		QLog.v("INT " + SitesProviderHelper.getSiteRegion(ApplicationSelraRa.get(), siteId).getCode());
		
		Uri siteUri;
		if ((SitesProviderHelper.getSiteRegion(ApplicationSelraRa.get(), siteId).getCode())
				.equalsIgnoreCase("xx")) {
				siteUri = ContentUris.withAppendedId(SITE_URI, siteId);
		} else {
				siteUri = ContentUris.withAppendedId(SITE_HOURLY_URI, siteId);
		}
		// The query string from Utils is attached before the URI is handed to ForecastParser.
		siteUri = Utils.setSelraRaUrlQueryStringConcise(getApplicationContext(), siteUri); 
		QLog.v("Url: " + siteUri);
                
		ForecastParser forecastParser = new ForecastParser(siteUri.toString());
		SiteForecast siteForecast = forecastParser.parse();
		
                
                
		// The error broadcast carries a localized message; listeners receive it as well as the
		// false return.
		if (siteForecast == null) {
			QLog.e("Site forecast empty");
			String errorMessage = getResources().getString(R.string.service_no_site_forecast_available);
			errorOccured(errorMessage);
		} else {
			loadSuccess = true;
			if ((SitesProviderHelper.getSiteRegion(ApplicationSelraRa.get(), siteId).getCode())
					.equalsIgnoreCase("xx")) {
				QLog.i("SPECIAL CASE - REARRANGE TIMESTEPS BY " + SitesProviderHelper.getSiteOffset(ApplicationSelraRa.get(), siteId) +" milliseconds ");
				QLog.i("Device osffset is " + Utils.getDeviceOffset());

				// The site's stored offset is passed as the daily base. When the device's GMT
				// offset is zero, an extra 3600000 ms (one hour) is also passed as dst, and it is
				// subtracted from every timestep.
				modifySiteForecast(siteForecast, 
						SitesProviderHelper.getSiteOffset(ApplicationSelraRa.get(), siteId),
								(Utils.getGMTOffset() == 0) ? 3600000 : 0,
								siteId);
			}
			else {
				// Devices away from GMT shift all timesteps by their own offset. Devices on GMT
				// change only during summer time, and then only through applyDSTChanges.
				if (Utils.getGMTOffset() != 0)	{
					modifySiteForecastTZ(siteForecast, Utils.getDeviceOffset(), 0);
				}
				else	{

					if (Utils.inDST())	{
						QLog.i("special case for DST UK ");
						applyDSTChanges(siteForecast);
					}
					
				}	
			}
			// Stored only after any re-timing, so readers of the provider see adjusted times.
			ForecastProviderHelper.updateNewSiteForecast(getApplicationContext(), siteForecast);
			
		}
		return loadSuccess;
	}

	/**
	 * Expects at least three days. When the second day holds more than 12 timesteps, the last
	 * timestep of day 0 moves to the front of day 1, and the last of day 1 moves to the front of
	 * day 2. Example: with 8, 13 and 8 timesteps, the counts become 7, 13 and 9.
	 */
	private void applyDSTChanges(SiteForecast siteForecast) {
		
		List<DayForecast> days = siteForecast.getmDayForecasts();

		// if the next day has more than 12 timesteps, then it is too early so we need to move the day
		// timesteps around
		
		if (days.get(1).getmTimeSteps().size() > 12)	{
			
		 	List<Forecast> fc = days.get(0).getmTimeSteps();
		 	Forecast one = fc.get(fc.size()-1);
		 	fc.remove(fc.size()-1);
		 	
		 	List<Forecast> fc2 = days.get(1).getmTimeSteps();
		 	Forecast two = fc2.get(fc2.size()-1);
		 	fc2.remove(fc2.size()-1);


		 	days.get(1).getmTimeSteps().add(0,one);
		 	days.get(2).getmTimeSteps().add(0,two);
		}
		
	}

	
	/**
	 * @param siteForecast
	 * @param difference
	 */
	private void modifySiteForecastTZ(SiteForecast siteForecast, double difference, int DST) {
		// The offset is truncated to a whole number and added as milliseconds to every timestep,
		// in place. Example: an offset of 3600000 turns a 09:00 step into 10:00. Day dates move by
		// the same amount only when the device is behind GMT.
		long INT_OFFSET = (long)difference;
		
		QLog.i("Attempt Modification of UK SiteForecast");
		QLog.i("Device offset " + Utils.getDeviceOffset());
		QLog.i("This site GMT offset " + INT_OFFSET);
		
		Date d;
		
		List<DayForecast> days = siteForecast.getmDayForecasts();
		
		// shifts the timesteps by the offset

		 for (DayForecast temp : days) {
			    List<Forecast> fc = temp.getmTimeSteps();  
			    
			    d = temp.getmDayDate();
			    
			    QLog.i("A Day " + d.toString() + " " + d.toGMTString());
			    
			    if ( Utils.getGMTOffset() < 0) {
			    	
			    	QLog.i("GMT behind " + Utils.getGMTOffset());
		    	
			    	temp.getmDayDate().setTime( (temp.getmDayDate().getTime() + INT_OFFSET ));
			    	
			    }
			    
			    QLog.i("B Day " + d.toString() + " " + d.toGMTString());
		    	
			    for (Forecast ts : fc) {
			    	
			    	QLog.i(">base time" + ts.getmTimeStep().toString() + " temp " + ts.getmTemperature());
			    	
			    	ts.getmTimeStep().getTime();
			    	
			    	ts.getmTimeStep().setTime((ts.getmTimeStep().getTime() + INT_OFFSET ));
			    	
			    	ts.getmTimeStep().getTime();
		    	
			    	QLog.i(">adjusted time " + ts.getmTimeStep().toString());
			    }
			    
				QLog.i("--------------------------------------------------");
				
			  }

		
	}	
	
	
	
	/**
	 * @param siteForecast
	 * @param difference offset correction for hourly forecast
	 * @param dst distance in milliseconds to shift forecast to account for DST
	 */
	private void modifySiteForecast(SiteForecast siteForecast, long difference, int dst, long siteId) {
		// Flattens every day's timesteps into timestepBucket, with the matching shifted dates in
		// timestepDates at the same index. Each date is built from the day's date, the step's
		// hour, (daily site offset − dst) and minus the device's GMT offset. The dates are then
		// nudged by whole days into an ascending run, the steps are regrouped into days by
		// calendar date, and finally day and night values are moved if the first day's date
		// changed.
		long INT_OFFSET = difference;
		
		QLog.i("Attempt Modification of SiteForecast");
		
                int count = 0;
		List<DayForecast> days = siteForecast.getmDayForecasts();
		List<Forecast> timestepBucket = new ArrayList<Forecast>();
		List<Date> timestepDates = new ArrayList<Date>();
		
		int day1 = days.get(0).getmDayDate().getDate();
		boolean firstDay = true;
		
		// All days share this empty list until regrouping assigns each one its own bucket.
		List<Forecast> emptyList = new ArrayList<Forecast>();	
		
		// collect all timesteps into one bucket and compute their shifted dates
		
		for (DayForecast temp : days) {
		    List<Forecast> fc = temp.getmTimeSteps();  
		    timestepBucket.addAll(fc);
		    
		    temp.setmTimeSteps(emptyList);
		    
		    QLog.i("gmtoff " + Utils.getGMTOffset() + " site offset " + INT_OFFSET);
		    
                    QLog.i("DAY " + count + " pre " + temp.getmDayDate().toString());
                    
                    // The offset is re-read at midday of each day's date, so a change in the
                    // site's offset within the forecast span is applied per day.
                    INT_OFFSET = SitesProviderHelper.getSiteOffsetWithdate(getApplicationContext(), siteId, temp.getmDayDate().getTime() + HALF_DAY); 

                    QLog.i("DAILY OFFSET IS " + INT_OFFSET);
                    
		    // When the device is behind GMT, the day's date moves forward by the absolute offset.
		    // day1 is re-read so that the final comparison starts from the moved first date.
		    if ((Utils.getGMTOffset() < 0) && firstDay ) {
		    		temp.getmDayDate().setTime( temp.getmDayDate().getTime() + Math.abs(Utils.getGMTOffsetMillis()));
		    		day1 = days.get(0).getmDayDate().getDate();
			}

		    
		    QLog.i("DAY " + count + " post " + temp.getmDayDate().toString());

			QLog.i("Day " + count + " day values for this day temp " + temp.getmDayValues().getmTemperature() + " feels like " + temp.getmDayValues().getmFeelLikeTemp() );
			QLog.i("Day " + count + " night values for this day temp " + temp.getmNightValues().getmTemperature() + " feels like " + temp.getmNightValues().getmFeelLikeTemp());
			count++;
			
		    for (Forecast ts : fc) {
		    	
		    	 // Cloned so that setHours does not change the day's own date. e is the same
		    	 // object as d.
		    	 Date d = (Date)temp.getmDayDate().clone();
			    d.setHours(ts.getmTimeStep().getHours());
			    
		    	QLog.i("base time " + d.toString() + "ts time" + ts.getmTimeStep().toString() + " temp " + ts.getmTemperature());
		    	QLog.i("time step time " + ts.getmTimeStep().getTime());
		    	
		    	Date e = d;
		    	
			    // Example: day date 10th 00:00, step hour 06, INT_OFFSET 7200000, dst 0 and device
			    // GMT offset 0 gives 10th 08:00. With dst 3600000 the result would be 07:00.
			    e.setTime((d.getTime() + (INT_OFFSET - dst)));
			    e.setTime(e.getTime() + Utils.getGMTOffsetMillis() * -1);
			    
			    Utils.getGMTOffset();
			    
			    QLog.i(" e " + e.toString() + " main " + temp.getmDayDate().toString());
		    	
		    	QLog.i("adjusted time " + e.toString());
		        
		    	timestepDates.add(e);
		    	
		    }
		    
		    // This runs inside the per-day loop over every date collected so far, so earlier dates
		    // are revisited and may be nudged again on later passes.
		    for (int i = 0; i < timestepDates.size(); i++) {
		    	
		    	QLog.i(">>" + timestepDates.get(i).toString());
		    	
		    }
		    
		    long prev = timestepDates.get(0).getTime();
		    
		   QLog.i(">" + timestepDates.get(0).toString());
		   
		    for (int i = 1; i< timestepDates.size(); i++ ) { 
		    	
		    	// The first date is brought to within a day before the second one: it moves
		    	// forward a day if it is more than a day early, and back a day if it is later.
		    	if ( i == 1 ) {
		    		
		    		// move the first timestep by a day so that it lies within a day before the second one
		    		long time = timestepDates.get(0).getTime();
	    		
		    		if (time + ONE_DAY < timestepDates.get(i).getTime() ) {
		    			timestepDates.get(0).setTime(timestepDates.get(0).getTime() + ONE_DAY);
				    }
		    		
				    if (timestepDates.get(0).getTime() > timestepDates.get(i).getTime() ) {
	    			timestepDates.get(0).setTime(timestepDates.get(0).getTime() - ONE_DAY);
				    }

		    	}
		    	
				    // A date a day later than both of its neighbours is treated as an isolated
				    // jump and moved back one day.
				    if (i < timestepDates.size()-1 && Utils.isNextDay(timestepDates.get(i), timestepDates.get(i-1))
                            			    	   && Utils.isNextDay(timestepDates.get(i), timestepDates.get(i+1)) ) {    
		    	        // if the current timestep is a day later than the timesteps either side, then it is wrong
		    			timestepDates.get(i).setTime(timestepDates.get(i).getTime() - ONE_DAY);
				    }
				    
				    if (Utils.isTwoDaysLater(timestepDates.get(i), timestepDates.get(i-1))) {
		    			timestepDates.get(i).setTime(timestepDates.get(i).getTime() - ONE_DAY);
		    		}
		    		
		    		// These checks keep each date no earlier than the previous one and no more
		    		// than a day after it. Example: prev is 10th 23:00 and the current date is
		    		// 10th 01:00, so it becomes 11th 01:00.
		    		if ( timestepDates.get(i).getTime() < prev ) {
		   			timestepDates.get(i).setTime(timestepDates.get(i).getTime() + ONE_DAY);
				    }
		
				   if ( (i < timestepDates.size()-1) && ( timestepDates.get(i).getTime() > timestepDates.get(i+1).getTime() )) {
		   			 timestepDates.get(i).setTime(timestepDates.get(i).getTime() - ONE_DAY);
				    }
				        
				    if (timestepDates.get(i).getTime() > prev + ONE_DAY) {

			   			timestepDates.get(i).setTime(timestepDates.get(i).getTime() - ONE_DAY);
				    }
					    
				    if (timestepDates.get(i).getTime() < prev) {

				   			timestepDates.get(i).setTime(timestepDates.get(i).getTime() + ONE_DAY);
                         }
			    
				    prev = timestepDates.get(i).getTime();
				    
				    // timestepBucket and timestepDates share indexes, so the logged temperature
				    // belongs to this date.
				    QLog.i(">" + timestepDates.get(i).toString() + ":" + timestepBucket.get(i).getmTemperature());		    
		    	
			   }
			
		

		   }
		
		// redistribute the timesteps over the days by their shifted date
		if (timestepDates.size() != 0)	{
			// Regrouping by day of month: consecutive steps with the same date collect in
			// miniBucket. When the date changes, the bucket goes to the next day slot, unless its
			// date is yesterday's or five slots are already filled; in either case the bucket is
			// replaced without being stored.
			int start = timestepDates.get(0).getDate();
			int day = 0;
			
			List<Forecast> miniBucket = new ArrayList<Forecast>();
			
			for (int i = 0; i < timestepBucket.size(); i++ )	{
			    
			    if (timestepDates.get(i).getHours() < 10)	{
			    	
			    	// The step's time string is rebuilt from the shifted date's hours and minutes.
			    	timestepBucket.get(i).setmTimeStep("0" + timestepDates.get(i).getHours() + ":" + timestepDates.get(i).getMinutes() +":00");
			    	
			    } else	{
			    	
			    	timestepBucket.get(i).setmTimeStep("0" + timestepDates.get(i).getHours() + ":" + timestepDates.get(i).getMinutes() +":00");
			    }
			    QLog.i(timestepBucket.get(i).getmTimeStep().getHours() + " - " + timestepDates.get(i).getDate() + " - " + timestepDates.get(i).getHours() );
			    if (timestepDates.get(i).getDate() == start)	{
			
			    	miniBucket.add(timestepBucket.get(i));
                                
                                
			    } else	{

                                QLog.i("Add day? " + addDay(start));
                                
                                if (addDay(start) && (day < 5) ) {

					days.get(day).setmTimeSteps(miniBucket);
				  		QLog.i("A date set to " + (days.get(day).getmDayDate()).toString());
				    	
				    	int currentDay = days.get(day).getmDayDate().getDate(); 
				    	
				    	QLog.i("Add " + miniBucket.size() + " to day" + day + " start " + start + " currentDate " + currentDay);
				    	
				    	// If the bucket's date is not within one day of the slot's date, the
				    	// slot's date moves one day: forward when the bucket falls on the 1st, to
				    	// cross a month end, otherwise back. Example: slot 31st, bucket on the 1st
				    	// gives slot 1st. Otherwise the slot's day of month is set directly to the
				    	// bucket's.
				    	if (start != currentDay && start != currentDay + 1  && start != currentDay -1 ) {
				    		if (start == 1) {
				    			days.get(day).getmDayDate().setTime(days.get(day).getmDayDate().getTime() + ONE_DAY);
						} else	{
							days.get(day).getmDayDate().setTime(days.get(day).getmDayDate().getTime() - ONE_DAY);
							
						}
				    	}
				    	else	{
				    		days.get(day).getmDayDate().setDate(start);
				    	}
				    	
					    QLog.i("B date set to " + (days.get(day).getmDayDate()).toString());
					    // A new list is made rather than clearing the old one, because the old
					    // list now belongs to the day it was assigned to.
					    miniBucket = new ArrayList<Forecast>();
					    miniBucket.add(timestepBucket.get(i));
				    	day++;
			    	}
					// start a new list with this timestep rather than clear so reference to miniBucket remains
			    	else { miniBucket = new ArrayList<Forecast>(); miniBucket.add(timestepBucket.get(i)); }
			    	

			    	start = timestepDates.get(i).getDate();				    	
			    	
			    }
			    
			}
			
			QLog.i("Clean up " + day + " mb size " + miniBucket.size() );
			
			// The last bucket is stored only when exactly four slots were filled; it goes to the
			// fifth day with that day's date set to its own.
			if (day == 4 && miniBucket.size() > 0) {
				QLog.i("need to add list to day " + day + " which is " + start);
				
				days.get(day).setmTimeSteps(miniBucket);
				days.get(day).getmDayDate().setDate(start);
			}
		
			
			}
		
		QLog.i("day 1 " + day1 + "first " + days.get(0).getmDayDate().getDate());
		QLog.i("day now " + new Date().getDate() );
		
		
		
		// Expects five days. If the first date changed, for example from the 10th to the 11th,
		// each day takes the day and night values of the following day and the fifth day is
		// removed, leaving four days.
		if ( day1 != days.get(0).getmDayDate().getDate()) {

			days.get(0).setmDayValues(days.get(1).getmDayValues());
			days.get(0).setmNightValues(days.get(1).getmNightValues());
			
			days.get(1).setmDayValues(days.get(2).getmDayValues());
			days.get(1).setmNightValues(days.get(2).getmNightValues());

			days.get(2).setmDayValues(days.get(3).getmDayValues());
			days.get(2).setmNightValues(days.get(3).getmNightValues());

			days.get(3).setmDayValues(days.get(4).getmDayValues());
			days.get(3).setmNightValues(days.get(4).getmNightValues());
		
			days.remove(4);
				
			
		}
	}
	
        
    /**
     * Returns false when date equals the day of month 24 hours ago. Only the day number is
     * compared, so the month plays no part in the match.
     */
    private boolean addDay(int date)    {
        
        boolean notYesterday = true;

        Calendar c = Calendar.getInstance(); 
        c.add(Calendar.HOUR, -24);
        
        if (date == c.get(Calendar.DATE)) {
                       notYesterday = false;
        }
        
        return notYesterday;
        
    }
        
	
	/**
	 * @param region
	 * @return Region Forecast parsed successfully.
	 */
	private boolean parseWeatherForRegion(Region region) {
		QLog.v("Parsing weather for region: " + region);
		Uri regionUri = Uri.withAppendedPath(REGION_URI, region.getCode());
		
		regionUri = Utils.setSelraRaUrlQueryString(getApplicationContext(), regionUri);
		
		QLog.v("Url: " + regionUri);
		
		RegionForecastParser forecastParser = new RegionForecastParser(regionUri.toString());
		RegionForecast regionForecast = forecastParser.parse();
		
		if (regionForecast != null) {
			RegionForecastProviderHelper.addRegionForecast(getApplicationContext(), regionForecast);
		}
		return (regionForecast != null);
	}

	/**
	 * The error flag is reset before each download. A null result deletes the stored warnings and
	 * broadcasts an error; an empty list deletes them silently; otherwise the parsed warnings are
	 * inserted.
	 */
	private void parseWeatherWarnings() {
		QLog.v("Parsing weather warnings");
		ApplicationSelraRa.getInstance().setIsWeatherWarningHttpError(false);
		String warnUri = WEATHER_WARNINGS_URI.toString();
		warnUri += Utils.getSelraRaUrlQueryString(getApplicationContext(), false);
		WeatherWarningParser warningParser = new WeatherWarningParser(warnUri);
		List<WeatherWarning> weatherWarnings = warningParser.parse();
		QLog.v("Url: " + warnUri);
		if (weatherWarnings == null) {
			WeatherWarningProviderHelper.deleteAllWeatherWarnings(getApplicationContext());
			String errorMessage = getResources().getString(R.string.service_no_weather_warnings_available);
			errorOccured(errorMessage);
		} else {
			if (weatherWarnings.size() == 0) {
				WeatherWarningProviderHelper.deleteAllWeatherWarnings(getApplicationContext());
			} else {
				WeatherWarningProviderHelper.insertWeatherWarnings(getApplicationContext(), weatherWarnings);
			}
		}
	}	
	
	public static synchronized void parseNewSites(Context context)	{
		
		// Each of the three imports parses the same locations address but names a different file,
		// and each inserts its sites through insertMultipleNewSites. The cursors taken before and
		// after are used only to log the site counts.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Each import runs once per install, guarded by its own preference flag. The flag is
		// committed before parsing, so an import that fails or is interrupted is not retried. On
		// the first call, the three imports run in this order. The dashboard's nearest-site lookup
		// calls it too: the lock makes it wait for an import under way.
		if (!(prefs.getBoolean("intlocations_7500", false)))	{
		
			// Only this first import is timed; startnow and endnow are shared statics and are read
			// nowhere else.
			startnow = SystemClock.uptimeMillis();
		
			QLog.i("!!!!!! !!!!  !!!!! parsing sites for international");
			
			prefs.edit().putBoolean("intlocations_7500", true).commit();
			
			Cursor sitesCursor = SitesProviderHelper.getAllSitesCursor(context);
			
			QLog.i("parsing sites...(current no. sites " + sitesCursor.getCount() + ")");
			
			LocationParser mLocationParser = new LocationParser("https://www.selrara.gov.uk/public/data/PWSCache/mobileapp/PwsLocations/ForecastsList?concise=true");
			
			List<Site> mSites = mLocationParser.parse(context, "intolsen.xml");
			
			
			QLog.i("parsing sites...NEW SITES ADDED = " + SitesProviderHelper.insertMultipleNewSites(context, mSites));
			
			sitesCursor = SitesProviderHelper.getAllSitesCursor(context);
			
			QLog.i("parsing sites...(new no. sites " + sitesCursor.getCount() + ")");
			
			endnow = SystemClock.uptimeMillis();
			
			QLog.i("Excution time: "+(endnow-startnow)+" ms");
	
		}
		
		if (!(prefs.getBoolean("DEF_A_NEW_KEY_12345", false)))	{
					
					QLog.i("!!!!!! !!!!  !!!!! parsing sites for phase 4");
					
					prefs.edit().putBoolean("DEF_A_NEW_KEY_12345", true).commit();
					
					Cursor sitesCursor = SitesProviderHelper.getAllSitesCursor(context);
					
					QLog.i("parsing sites...(current no. sites " + sitesCursor.getCount() + ")");
					
					LocationParser mLocationParser = new LocationParser("https://www.selrara.gov.uk/public/data/PWSCache/mobileapp/PwsLocations/ForecastsList?concise=true");
					
					List<Site> mSites = mLocationParser.parse(context, "sites_phase-4.xml");
					
					QLog.i("parsing sites...NEW SITES ADDED = " + SitesProviderHelper.insertMultipleNewSites(context, mSites));
					
					sitesCursor = SitesProviderHelper.getAllSitesCursor(context);
					
					QLog.i("parsing sites...(new no. sites " + sitesCursor.getCount() + ")");					
		}
		
		if (!(prefs.getBoolean("isNewDBpopulated-phase3", false)))	{
			
			prefs.edit().putBoolean("isNewDBpopulated-phase3", true).commit();
			
			Cursor sitesCursor = SitesProviderHelper.getAllSitesCursor(context);
			
			QLog.i("parsing sites...(current no. sites " + sitesCursor.getCount() + ")");
			
			LocationParser mLocationParser = new LocationParser("https://www.selrara.gov.uk/public/data/PWSCache/mobileapp/PwsLocations/ForecastsList?concise=true");
			
			List<Site> mSites = mLocationParser.parse(context, "sites.xml");
			
			QLog.i("parsing sites...NEW SITES ADDED = " + SitesProviderHelper.insertMultipleNewSites(context, mSites));
			
			sitesCursor = SitesProviderHelper.getAllSitesCursor(context);
			
			QLog.i("parsing sites...(new no. sites " + sitesCursor.getCount() + ")");
		}
		
	}
	
	/**
	 * Builds one self-closing x element. Its attributes r, z, t, n, l, i and g take the region
	 * code, map zoom, site type, name, latitude, id and longitude, inserted as-is through string
	 * concatenation.
	 */
	private String getSiteXMLString(Site site) {
		
		return "<x r=\"" + site.getmRegion().getCode() +"\" z=\"" + site.getmMapZoom() +"\" t=\"" + site.getmSiteType() + "\" n=\"" + site.getmSiteName() +"\" l=\"" + site.getmLatitude() + "\" i=\"" + site.getmSiteId() + "\" g=\"" + site.getmLongitude()  + "\" />";
		
	}
	
	/**
	 * Appends text and a line break to a text file in the Download folder of external storage,
	 * creating the file first if needed. The writer is opened and closed on every call, and any
	 * IOException is ignored, so a failed write leaves no trace.
	 */
	public void appendLog(String text)
	{     
	    String fileName = Environment.getExternalStorageDirectory().getPath()+"/Download/metofficesitelog.txt";

	    File logFile = new File(fileName); 
	   
	    if (!logFile.exists())
	    {
	    	
	    	try
	    	{
	    		logFile.createNewFile();
	    	} 
	    	catch (IOException e)
	    	{
	    	}
	    }
	    
	    try
	    {
	    	
	    	//BufferedWriter for performance, true to set append to file flag
	    	
	    	BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	    	buf.append(text);
	    	buf.newLine();
	    	buf.close();
	    }
	    
	    catch (IOException e)
	    {
	    }
	}	
	
	/**
	 * Used by the site forecast and warnings paths when their parser returns null; the message is
	 * a localized resource string.
	 */
	private void errorOccured(String errorMessage) {
		QLog.i("errorOccured = " + errorMessage);
		Intent errorIntent = new Intent();
		errorIntent.setAction(DOWNLOAD_ERROR_BROADCAST);
		errorIntent.putExtra(DOWNLOAD_BROADCAST_MESSAGE_EXTRA, errorMessage);
		sendBroadcast(errorIntent);
	}	
	
} // end of class
