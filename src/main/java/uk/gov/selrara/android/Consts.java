/*
 * Collects the app's shared settings as constants: feature switches, reserved site ids, search
 * patterns, analytics event names, service URLs and templates, share texts, map and cache values,
 * and advert and billing identifiers. As interface fields they are all implicitly public, static
 * and final, so entries with no public modifier are still visible everywhere. The postcode pattern
 * is anchored and needs exactly one space, so "SW1A 1AA" matches through the letter, letter,
 * digit, letter branch while "SW1A1AA" does not. DEVICE_TIMEZONE is read once, when Consts is
 * first initialised, and keeps that zone afterwards.
 */
package uk.gov.selrara.android;

import java.util.TimeZone;

public interface Consts {

	/**
	 * Passed to the billing helper's enableDebugLogging in FragmentBaseActivity.onCreate, so
	 * turning it on affects every activity built on that base.
	 */
	final static boolean DEBUG = false;
    final static boolean STRICT_MODE = false;

	/**
	 * When true, the data source select toggle is not active.
	 */
	final static boolean HIDE_TEST_DATA_SOURCE_TOGGLE = true;

    final static int BLANK_SITE_ID = 2097151;
	final static int BLANK_SITE_ID_NO_LOCATION = 2097150;

	/**
	 * If set to true, we do not show the blank site (meaning site id 2097151) in the five day view pager
	 */
	final static boolean REMOVE_BLANK_SITE_FROM_FIVE_DAY_VIEWPAGER = false;

    final static String BASE_LOCATIONS_URL = "http://www.selrara.gov.uk/public/locations/";
	/**
	 * The locations base above ends in a slash, so either folder name can be appended to it
	 * directly.
	 */
	final static String LOCATIONS_FOLDER = "placename_site";
	final static String POSTCODE_FOLDER = "postcode_site";

	// Matches runs of characters that are neither letters, digits nor whitespace
	final static String ALPHA_NUMERIC_AND_SPACE_REG_EX = "[^a-zA-Z0-9\\s]+";
	// Matches UK postcode formats, including GIR 0AA
	final static String POST_CODE_REG_EX = "^(([Gg][Ii][Rr] 0[Aa]{2})|((([A-Za-z][0-9]{1,2})|(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})" +
			"|(([A-Za-z][0-9][A-Za-z])|([A-Za-z][A-Ha-hJ-Yj-y][0-9]?[A-Za-z])))) " +
			"[0-9][A-Za-z]{2}))$";

	final static int MAX_USER_WEATHER_SITES = 10;

	// Default app version
	final static String DEFAULT_APP_VERSION = "1.2";

	// Number of ms a guess of location can come back within to be used as location
	final static long LOCATION_GUESS_TIME = 1000;

	public static final int DAILY_TIMESTEP_OFFSET_FOR_DB = -3;
	
	// The device's default timezone
	public static final TimeZone DEVICE_TIMEZONE = TimeZone.getDefault();
	// Fixed timezone name
	public static final String DEFAULT_TIMEZONE = "Europe/London";
	
	// Logging level (Log.WARN)
	public static final int LOG_LEVEL = 5;
	
	public final static boolean PARSE_NEW_WEATHER_SITES_TO_DB = true;

	// Flurry Analytics
	public final static String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	/**
	 * 1*60*1000 gives 60000 ms; FragmentBaseActivity passes it to
	 * FlurryAgent.setContinueSessionMillis, so a session ended in onStop and restarted within a
	 * minute continues instead of counting as new.
	 */
	public final static long FLURRY_SESSION_RESUME_TIME = 1*60*1000; // 1 minute
	/**
	 * Like the class name FragmentBaseActivity passes to FlurryAgent.onEvent, these are plain
	 * strings, so editing a value changes the name that gets recorded, not only this constant.
	 */
	public final static String flurryError = "Error";
	public final static String flurryErrorKey = "Error Message";
	public final static String flurryErrorNoForecastData = "Received Invalid Forecast Data";
	public final static String flurryErrorUpdatingForecast = "Server Error updating Forecast";
	public final static String flurryErrorLocationSearch = "Server Error on Site Search";
	public final static String flurryErrorIncorrectSearch = "User Entered Invalid Site Search Terms";
	public final static String flurryErrorNearestSite = "Failed to retrieve user's nearest site";
	public final static String flurryErrorRegionalForecast = "Problem Downloading Regional Forecast";
	public final static String flurryErrorMapLayer = "Problem Downloading Map Layer";
	public final static String flurryErrorMapTimesteps = "Problem Downloading Map Timesteps";
	public final static String flurryErrorWarningMap = "Error Downloading Weather Warning Map";
	public final static String flurryLaunchedFromWidget = "App launched from widget";
	public final static String flurryAppLaunchedFromNotification = "App launched From Push";
	public final static String flurryWeatherScreen = "Weather Screen Shown";
	public final static String flurryMapScreen = "Map Screen Shown";
	public final static String flurryNotificationsEnabled = "Notifications Enabled";
	public final static String flurryNotificationsDisabled = "Notifications Disabled";
	public final static String flurryManageLocations = "Manage Locations Shown";
	public final static String flurryLocationsDismissed = "Manage Locations Dismissed";
	public final static String flurryLocationsDismissedKey = "Number of Sites";
	public final static String flurryBreakdownForecast = "3 Hourly Forecast Shown";
	public final static String flurryBreakdownMoreInfo = "3 Hourly Forecast More Info Tapped";
	public final static String flurry5DayForecast = "5 Day Forecast Shown";
	public final static String flurry5DayMoreInfo = "5 Day Forecast More Info Tapped";
	public final static String flurryRegionalForecast = "Regional Forecast Shown";
	public final static String flurryRegionalForecastKey = "Region";
	public static final String flurryWarningText = "Weather Warning Text Shown";
	public final static String flurryWarningMap = "Weather Warning Map Shown";
	public final static String flurryMapPressure = "Map Layer Pressure";
	public final static String flurryMapRain = "Map Layer Rainfall";
	public final static String flurryMapTemp = "Map Layer Temperature";
	public final static String flurryMapUV = "Map Layer UV";
	public final static String flurryMapWind = "Map Layer Wind";
	public final static String flurryMapWeather = "Map Layer Weather";
	public final static String flurryMapSat = "Map Layer Satellite";
	public final static String flurryMapMoved = "Map Panned or Zoomed";
	public final static String flurryTimeStepsTapped = "Map Timesteps Tapped";
	public final static String flurryInfoSettings = "Info Screen Settings Shown";
	public final static String flurryInfoInfo = "Info Screen Information Shown";
	public final static String flurryWidgetAdded4x1 = "4x1 widget added";
	public final static String flurryWidgetAdded4x2 = "4x2 widget added";
	public final static String flurryWidgetRefreshed = "Widget refreshed";
	public final static String flurryWidgetDayView = "4x1 widget day view";
	public final static String flurryWidget3DayView = "4x1 widget 3 day view";
	public final static String flurryWidgetKeyInterval = "interval";
	public final static String flurryWidgetKeySideId = "siteId";
    public final static String flurryFAQShown = "FAQ Shown";
    public final static String flurryKeyShown = "Icon Keys Shown";
    public final static String flurryAddNewLocation = "Add New Location Shown";
	public final static String flurryAdsPurchased = "Ad removal purchased";



	//Flurry share events
	public final static String flurryShareWeatherWarningFacebook = "Weather Warning Share - Facebook";
	public final static String flurryShareWeatherWarningTwitter = "Weather Warning Share - Twitter";
	public final static String flurryShareWeatherWarningEmail = "Weather Warning Share - Email";
	public final static String flurryShareWeatherWarningOther = "Weather Warning Share - Other";
	public final static String flurryShareWeatherWarningCancelled = "Weather Warning Share - Cancelled";
	public final static String flurryShareWeatherMapFacebook = "Map Screen Share - Facebook";
	public final static String flurryShareWeatherMapTwitter = "Map Screen Share - Twitter";
	public final static String flurryShareWeatherMapEmail = "Map Screen Share - Email";
	public final static String flurryShareWeatherMapOther = "Map Screen Share - Other";
	public final static String flurryShareWeatherMapCancelled = "Map Screen Share - Cancelled";
	public final static String flurryShareForecastCurrentFacebook = "Home Screen Share - Facebook";
	public final static String flurryShareForecastCurrentTwitter = "Home Screen Share - Twitter";
	public final static String flurryShareForecastCurrentEmail = "Home Screen Share - Email";
	public final static String flurryShareForecastCurrentOther = "Home Screen Share - Other";
	public final static String flurryShareForecastCurrentCancelled = "Home Screen Share - Cancelled";
	public final static String flurryShareForecastSubdailyFacebook = "3 Hourly Forecast Share - Facebook";
	public final static String flurryShareForecastSubdailyTwitter = "3 Hourly Forecast Share - Twitter";
	public final static String flurryShareForecastSubdailyEmail = "3 Hourly Forecast Share - Email";
	public final static String flurryShareForecastSubdailyOther = "3 Hourly Forecast Share - Other";
	public final static String flurryShareForecastSubdailyCancelled = "3 Hourly Forecast Share - Cancelled";
	public final static String flurryShareForecastFiveDayFacebook = "5 Day Forecast Share - Facebook";
	public final static String flurryShareForecastFiveDayTwitter = "5 Day Forecast Share - Twitter";
	public final static String flurryShareForecastFiveDayEmail = "5 Day Forecast Share - Email";
	public final static String flurryShareForecastFiveDayOther = "5 Day Forecast Share - Other";
	public final static String flurryShareForecastFiveDayCancelled = "5 Day Forecast Share - Cancelled";

	// Share menu button events
	public final static String flurryShareMenuButtonDashboard = "Share menu button - dashboard";
	public final static String flurryShareMenuButtonMap = "Share menu button - map";
	public final static String flurryShareMenuButtonWarning = "Share menu button - warning";

	// Base Forecast url
	public final static String BASE_URL = "http://www.selrara.gov.uk/public/data/mobileapp/";
	/**
	 * Every service URL below is built by appending a path to BASE_URL_2, whose trailing slash is
	 * the only separator between the two; joining constants this way keeps each result a
	 * compile-time constant.
	 */
	public final static String BASE_URL_2 = "http://www.selrara.gov.uk/public/data/";

	// URLs begin here 
	public final static String FORECAST_URL = BASE_URL_2+"PWSCache/mobileapp/BestForecast/Forecast/";
	public final static String FORECASTHOURLY_URL = BASE_URL_2+"PWSCache/mobileapp/BestForecast/5DayForecast/";
	public final static String IMAGE_TILE_URL = BASE_URL_2+"LayerCache/mobileapp/GetCapabilities/Item/Forecast";
	public final static String ICON_TILE_TIMESTEPS_URL = BASE_URL_2+"PWSCache/mobileapp/ForecastMetadata/Forecast";
	/**
	 * The braced tokens are replaced using the ICON_TILE_* token constants below. The model
	 * segment of the path is fixed text equal to ICON_TILE_SUBDAILY_MODELTYPE, and because this
	 * URL already contains '?', any platform text appended to it needs the '&' form,
	 * QUERY_STRING_PARAMETERS_LAST.
	 */
	public final static String ICON_TILE_URL = BASE_URL_2+"PWSCache/mobileapp/ForecastTiledData/Forecast/tile/SubdailyForecast/{Y}/{X}/{Z}?dataDate={DataDate}&timeStep={TimeStep}";
	public final static String REGION_FCST_URL = BASE_URL_2+"PWSCache/mobileapp/RegionalForecast/Area/";
	
	/**
	 * Layer names for the image tiles; the icon tile layer names follow them.
	 */
	public final static String IMAGE_TILE_LAYER_CLOUD = "Cloud";
	/**
	 * Holds the same text as ICON_TILE_LAYER_TEMP.
	 */
	@Deprecated
	public final static String IMAGE_TILE_LAYER_TEMPERATURE = "Temperature";
	public final static String IMAGE_TILE_LAYER_PRESSURE = "Pressure";
	public final static String IMAGE_TILE_LAYER_RAINFALL = "Rainfall";
	final static String ICON_TILE_LAYER_TEMP = "Temperature";
	final static String ICON_TILE_LAYER_UV = "UV";
	final static String ICON_TILE_LAYER_WIND = "Wind";
	final static String ICON_TILE_LAYER_WEATHER = "Weather";
	
	// Replacables for the ICON_TILE_URL
	final static String ICON_TILE_LON_X = "{X}";
	final static String ICON_TILE_LAT_Y = "{Y}";
	final static String ICON_TILE_ZOOM = "{Z}";
	final static String ICON_TILE_DATA_DATE = "{DataDate}";
	final static String ICON_TILE_TIME_STEP = "{TimeStep}";
	/**
	 * Model type names for the tile path; ICON_TILE_URL's path already contains the subdaily one.
	 */
	final static String ICON_TILE_DAILY_MODELTYPE = "DailyForecast";
	final static String ICON_TILE_SUBDAILY_MODELTYPE = "SubdailyForecast";
	
	// Share texts
	public final static String SHARE_TEXT_BODY = "Weather for %1$s: %2$s %3$s via @SelraRa app";
	/**
	 * Uses only %1$s, the same slot the body fills first; the body takes three arguments in order,
	 * so String.format(SHARE_TEXT_BODY, "Leeds", "Sunny", "12C") gives "Weather for Leeds: Sunny
	 * 12C" followed by the fixed sign-off.
	 */
	public final static String SHARE_TEXT_SUBJECT = "Met Office App - Weather for %1$s";

	public final static String SHARE_TEXT_WARNING = "Warnings Issued";
	public final static String SHARE_TEXT_MAP = "Met Office weather forecast map";
	public final static String SHARE_TEXT_VIA = "via @SelraRa app";
	public final static String SHARE_WEATHER_WARNING_WEBSITE_URL = "http://www.selrara.gov.uk/public/weather/warnings";
	public final static String SHARE_WEATHER_MAP_WEBSITE_URL = "http://www.selrara.gov.uk/public/weather/forecast/?tab=map";
	/**
	 * Has one %s, filled by String.format to build a five-day forecast page address; the warning
	 * and map share URLs above are fixed and take no argument.
	 */
	public final static String SHARE_FIVE_DAY_FORECAST_WEBSITE_URL = "http://www.selrara.gov.uk/public/weather/forecast/%s";

	
	// Share email subjects
	public final static String SHARE_WARNING_EMAIL_SUBJECT = "Met Office App - Weather Warnings";
	public final static String SHARE_MAP_EMAIL_SUBJECT = "Met Office App - Weather Map";
	
	// Warning URL Endings
	public final static String WEATHER_WARNINGS_URL = BASE_URL_2+"PWSCache/mobileapp/Warnings/All";
	/**
	 * Ends in a slash, so an image name can follow it directly, whereas WEATHER_WARNINGS_URL above
	 * is a complete address.
	 */
	public final static String WEATHER_WARNING_IMAGE_BASE_URL = BASE_URL_2+"PWSCache/mobileapp/WarningsImage/Image/";
	/**
	 * Same value as BASE_URL_2 under a warnings name.
	 */
	public final static String WARNING_BASE_URL = BASE_URL_2;
	public final static String WARNING_CANCELLED = "cancelled";
	public final static String WARNING_UPDATED = "updated";
	public final static String WARNING_INTERNATIONAL = "xx";
	public final static String WARNING_ISSUED_TEXT = "Weather warning issued";
	public final static String WARNING_NOT_ISSUED_TEXT = "No warnings issued";
	public final static String WARNING_ERROR_TEXT = "Warnings could not be loaded";
	public final static String WARNING_LOADING_TEXT = "Loading warnings";

	public final static boolean WARNING_ANIM_ENABLED = false;
	
	// Weather map overlay opacities
	public final static int WEATHER_MAP_IMAGE_RAIN_OVERLAY_OPACITY = 90; // out of 255
	/**
	 * Alpha on the 0 to 255 scale: 210 is about 82% opaque, while the rain overlay's 90 is about
	 * 35%, so cloud covers the map far more than rain.
	 */
	public final static int WEATHER_MAP_IMAGE_CLOUD_OVERLAY_OPACITY = 210; // out of 255
	
	// Icon tile cache expiration (in minutes)
	public final static int ICON_TILE_CACHE_EXPIRATION_MINS = 59;
	// Maximum number of concurrent icon tile downloads
	public final static int ICON_TILE_CONCURRENT_MAX_THREADS = 2;
	
	// Query string identifying the platform and app version
	public final static String QUERY_STRING_PARAMETERS = "?platform=android&version=";
	/**
	 * Both end in "version=", so the version text must come right after them. The '?' form starts
	 * a query on a URL that has none; this '&' form extends a URL that already has one, such as
	 * ICON_TILE_URL.
	 */
	public final static String QUERY_STRING_PARAMETERS_LAST = "&platform=android&version=";
	
	// Whether to append the query string to the end of the URLs
	public final static boolean APPEND_QUERY_STRING = true;
	


    public final static String ALSATO_WEBSITE = "http://www.selrara.gov.uk/mobile";
	public final static String DEV_PAYLOAD_REMOVE_ADVERTS = "SKU_REMOVE_ADVERTS_PAYLOAD";
	public final static String SKU_REMOVE_ADVERTS = "uk.gov.selrara.android.advertisingoptout";

	// Bugsense API key
	public final static String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

	// Adverts
	public final static boolean USE_TEST_ADS = false;
	/**
	 * Every per-screen ADVERT_URL_* below aliases this default, and every per-screen ADVERT_ID_*
	 * aliases ADVERT_ID_WARN_TEXT, so changing either base value changes all screens. A single
	 * screen gets its own value only if its alias is replaced with a literal.
	 */
	public final static String ADVERT_URL_DEFAULT = "http://www.google.co.uk";
	public final static String ADVERT_URL = "http://www.mpression.net/ad_server/xhtml/";
	public final static String ADVERT_URL_WARN_TEXT = ADVERT_URL_DEFAULT;
	public final static String ADVERT_URL_WARN_MAP = ADVERT_URL_DEFAULT;
	public final static String ADVERT_URL_FAQ = ADVERT_URL_DEFAULT;
	public final static String ADVERT_URL_INFO = ADVERT_URL_DEFAULT;
	public final static String ADVERT_URL_SUBDAILY = ADVERT_URL_DEFAULT;
	public final static String ADVERT_URL_SYMBOLS = ADVERT_URL_DEFAULT;
	public final static String ADVERT_URL_UK_TEXT_FORECAST = ADVERT_URL_DEFAULT;
	public final static String ADVERT_URL_SETTING = ADVERT_URL_DEFAULT;
	public final static String ADVERT_ID_WARN_TEXT = "YOUR_ADVERT_ID";
	public final static String ADVERT_ID_WARN_MAP = ADVERT_ID_WARN_TEXT;
	public final static String ADVERT_ID_FAQ = ADVERT_ID_WARN_TEXT;
	public final static String ADVERT_ID_INFO = ADVERT_ID_WARN_TEXT;
	public final static String ADVERT_ID_SUBDAILY = ADVERT_ID_WARN_TEXT;
	public final static String ADVERT_ID_SYMBOLS = ADVERT_ID_WARN_TEXT;
	public final static String ADVERT_ID_UK_TEXT_FORECAST = ADVERT_ID_WARN_TEXT;
	public final static String ADVERT_ID_SETTING = ADVERT_ID_WARN_TEXT;
	public final static String ADVERT_KEYWORDS = "mobile,advertising";
	public final static boolean ADVERTS_OFF = false;

	/**
	 * replaceAll removes every run of whitespace, so the key can be pasted split over lines or
	 * with spaces in it. Because of that call the field is not a compile-time constant; it is
	 * computed when Consts is initialised and then handed to IabHelper in
	 * FragmentBaseActivity.onCreate.
	 */
	final static String APP_PUBLIC_KEY =
			"YOUR_GOOGLE_PLAY_LICENSE_PUBLIC_KEY"
					.replaceAll("\\s+", "");

}
