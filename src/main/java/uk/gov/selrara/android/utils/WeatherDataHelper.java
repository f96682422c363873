/*
 * Turns forecast values (region codes, integer weather type codes, UV index values, probability
 * percentages, wind bearings or heading strings and temperatures) into localised strings or
 * drawable resource IDs for display. Most methods are static lookups that either switch on the
 * value against compiled R constants or build a resource name and resolve it at runtime, through
 * generateResId or the application instance. The heading table built in the static block and
 * MAP_DIR_IDS work together in getWindResIdFromBearing, so both must keep the same compass order
 * starting at north. The methods hold no mutable state between calls, and none of them reads the
 * Context held by an instance.
 */
package uk.gov.selrara.android.utils;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.Region;

public final class WeatherDataHelper {
	
	/**
	 * Set only by the constructor; every static method here takes its own Context argument instead
	 * of reading this field.
	 */
	Context mCtx;
	
	public WeatherDataHelper(Context ctx){
		mCtx = ctx;
	}
	
	public static Integer generateResId(Context ctx, String id, String type){
		Integer resIdentifier = 0;
		// Resources.getIdentifier searches only this package and returns 0 when no resource has
		// that name and type, so callers get 0 rather than an exception for a missing name.
		resIdentifier = ctx.getResources().getIdentifier(id, type, "uk.gov.selrara.android");
		return resIdentifier;
	}

	/**
	 * Returns the localised Region title based on the region code
	 * @param mCtx
	 * @param regionCode
	 * @return localised region title, or an empty string for an unknown region code
	 */
	public static String getRegionTitle(Context mCtx, String regionCode) {
		
		// Each branch compares regionCode with a Region constant's toString() and returns on the
		// first match, so the argument must use exactly that text; a null regionCode throws
		// NullPointerException because equals is called on it.
		if (regionCode.equals(Region.UK.toString()))
			return mCtx.getResources().getString(R.string.region_uk);
		if (regionCode.equals(Region.ORKNEY_AND_SHETLAND.toString()))
			return mCtx.getResources().getString(R.string.region_os);
		if (regionCode.equals(Region.HIGHLANDS_AND_EILEAN_SIAR.toString()))
			return mCtx.getResources().getString(R.string.region_he);
		if (regionCode.equals(Region.GRAMPIAN.toString()))
			return mCtx.getResources().getString(R.string.region_gr);
		if (regionCode.equals(Region.STRATHCLYDE.toString()))
			return mCtx.getResources().getString(R.string.region_st);
		if (regionCode.equals(Region.TAYSIDE_AND_FIFE.toString()))
			return mCtx.getResources().getString(R.string.region_ta);
		if (regionCode.equals(Region.LOTHIAN_BORDERS.toString()))
			return mCtx.getResources().getString(R.string.region_dg);
		if (regionCode.equals(Region.NORTHERN_IRELAND.toString()))
			return mCtx.getResources().getString(R.string.region_ni);
		if (regionCode.equals(Region.WALES.toString()))
			return mCtx.getResources().getString(R.string.region_wl);
		if (regionCode.equals(Region.NW_ENGLAND.toString()))
			return mCtx.getResources().getString(R.string.region_nw);
		if (regionCode.equals(Region.NE_ENGLAND.toString()))
			return mCtx.getResources().getString(R.string.region_ne);
		if (regionCode.equals(Region.YORKSHIRE_AND_HUMBER.toString()))
			return mCtx.getResources().getString(R.string.region_yh);
		if (regionCode.equals(Region.WEST_MIDLANDS.toString()))
			return mCtx.getResources().getString(R.string.region_wm);
		if (regionCode.equals(Region.EAST_MIDLANDS.toString()))
			return mCtx.getResources().getString(R.string.region_em);
		if (regionCode.equals(Region.EAST_OF_ENGLAND.toString()))
			return mCtx.getResources().getString(R.string.region_ee);
		if (regionCode.equals(Region.SW_ENGLAND.toString()))
			return mCtx.getResources().getString(R.string.region_sw);
		if (regionCode.equals(Region.LONDON_AND_SE_ENGLAND.toString()))
			return mCtx.getResources().getString(R.string.region_se);
	
		// Any code that matches no constant, including an empty one, gives an empty string rather
		// than null, so callers can test the result with isEmpty.
		return "";
	}


	/**
	 * Mapping of weather symbol integer codes to their verbose description.
	 * @param weatherTypeCode
	 * @return weather type
	 */
	public static String getWeatherTypeString(Context mCtx, int weatherTypeCode) {
		// Codes 0 to 31 and 33 each have a text. Some pairs share one text (9 and 10, 13 and 14,
		// 19 and 20, 22 and 23, 25 and 26, 28 and 29), while 16 and 17 have separate night and day
		// texts.
		switch (weatherTypeCode){
			case 0:
				return mCtx.getString(R.string.weather_symbol_clear_sky);
			case 1:
				return mCtx.getString(R.string.weather_symbol_sunny);
			case 2:
				return mCtx.getString(R.string.weather_symbol_partly_cloudy);
			case 3:
				return mCtx.getString(R.string.weather_symbol_sunny_intervals);
			case 4:
				return mCtx.getString(R.string.weather_symbol_dust);
			case 5:
				return mCtx.getString(R.string.weather_symbol_mist);
			case 6:
				return mCtx.getString(R.string.weather_symbol_fog);
			case 7:
				return mCtx.getString(R.string.weather_symbol_medium_level_cloud);
			case 8:
				return mCtx.getString(R.string.weather_symbol_low_level_cloud);
			case 9:
				return mCtx.getString(R.string.weather_symbol_light_rain_shower);
			case 10:
				return mCtx.getString(R.string.weather_symbol_light_rain_shower);
			case 11:
				return mCtx.getString(R.string.weather_symbol_drizzle);
			case 12:
				return mCtx.getString(R.string.weather_symbol_light_rain);
			case 13:
				return mCtx.getString(R.string.weather_symbol_heavy_rain_shower);
			case 14:
				return mCtx.getString(R.string.weather_symbol_heavy_rain_shower);
			case 15:
				return mCtx.getString(R.string.weather_symbol_heavy_rain);
			case 16:
				return mCtx.getString(R.string.weather_symbol_sleet_shower_night);
			case 17:
				return mCtx.getString(R.string.weather_symbol_sleet_shower_day);
			case 18:
				return mCtx.getString(R.string.weather_symbol_sleet);
			case 19:
				return mCtx.getString(R.string.weather_symbol_hail_shower);
			case 20:
				return mCtx.getString(R.string.weather_symbol_hail_shower);
			case 21:
				return mCtx.getString(R.string.weather_symbol_hail);
			case 22:
				return mCtx.getString(R.string.weather_symbol_light_snow_shower);
			case 23:
				return mCtx.getString(R.string.weather_symbol_light_snow_shower);
			case 24:
				return mCtx.getString(R.string.weather_symbol_light_snow);
			case 25:
				return mCtx.getString(R.string.weather_symbol_heavy_snow_shower);
			case 26:
				return mCtx.getString(R.string.weather_symbol_heavy_snow_shower);
			case 27:
				return mCtx.getString(R.string.weather_symbol_heavy_snow);
			case 28:
				return mCtx.getString(R.string.weather_symbol_thundery_shower);
			case 29:
				return mCtx.getString(R.string.weather_symbol_thundery_shower);
			case 30:
				return mCtx.getString(R.string.weather_symbol_thunder_storm);
			case 31:
				return mCtx.getString(R.string.weather_symbol_tropical_storm);
			case 33:
				return mCtx.getString(R.string.weather_symbol_haze);
			// Catches 32, negative codes and anything above 33, so a code with no mapping still
			// shows a not-available text instead of failing.
			default:
				return mCtx.getString(R.string.weather_symbol_not_available);
		}
	}
	
	/**
	 * Returns image resource for large image to be shown in the forecast view
	 * @param weatherTypeCode
	 * @return
	 */
	public static int getWeatherTypeLargeImageResource(int weatherTypeCode) {
		int resImage = R.drawable.weather_image_light_rain_and_light_rain_shower_day;

		// The image pairs do not follow the text pairs: 19 and 20 get separate night and day
		// images, 14 and 15 share the heavy rain image, 17 and 18 share one sleet image, and 28
		// and 29 share the day thunder shower image. Codes 10 and 12 reach one image by falling
		// through.
		switch (weatherTypeCode){
		case 0:
			resImage = R.drawable.weather_image_clear_sky_night;
			break;
		case 1:
			resImage = R.drawable.weather_image_sunny;
			break;
		case 2:
			resImage = R.drawable.weather_image_partly_cloudy_night;
			break;
		case 3:
			resImage = R.drawable.weather_image_sunny_intervals;
			break;
		case 4:
			resImage = R.drawable.weather_image_dust;
			break;
		case 5:
			resImage = R.drawable.weather_image_mist;
			break;
		case 6:
			resImage = R.drawable.weather_image_fog;
			break;
		case 7:
			resImage = R.drawable.weather_image_medium_cloud;
			break;
		case 8:
			resImage = R.drawable.weather_image_low_cloud;
			break;
		case 9:
			resImage = R.drawable.weather_image_light_rain_shower_night;
			break;
		case 10:
		case 12:
			resImage = R.drawable.weather_image_light_rain_and_light_rain_shower_day;
			break;
		case 11:
			resImage = R.drawable.weather_image_drizzle;
			break;
		case 13:
			resImage = R.drawable.weather_image_heavy_rain_shower_night;
			break;
		case 15:
			resImage = R.drawable.weather_image_heavy_rain;
			break;
		case 14:
			resImage = R.drawable.weather_image_heavy_rain;
			break;
		case 16:
			resImage = R.drawable.weather_image_sleet_shower_night;
			break;
		case 17:
			resImage = R.drawable.weather_image_sleet_shower_day_and_sleet;
			break;
		case 18:
			resImage = R.drawable.weather_image_sleet_shower_day_and_sleet;
			break;	
		case 19:
			resImage = R.drawable.weather_image_hail_shower_night;
			break;
		case 20:
			resImage = R.drawable.weather_image_hail_shower_day;
			break;
		case 21:
			resImage = R.drawable.weather_image_hail;
			break;
		case 22:
			resImage = R.drawable.weather_image_light_snow_shower_night;
			break;
		case 23:
			resImage = R.drawable.weather_image_light_snow_shower_day;
			break;				
		case 24:
			resImage = R.drawable.weather_image_light_snow;
			break;
		case 25:					
			resImage = R.drawable.weather_image_heavy_snow_night;
			break;
		case 26:
			resImage = R.drawable.weather_image_heavy_snow_day;
			break;
		case 27:
			resImage = R.drawable.weather_image_heavy_snow;
			break;
		case 28:
			resImage = R.drawable.weather_image_thunder_shower_day;
			break;
		case 29:
			resImage = R.drawable.weather_image_thunder_shower_day;
			break;				
		case 30:
			resImage = R.drawable.weather_image_thunder_storm;
			break;
		case 31:
			resImage = R.drawable.weather_image_tropical_storm;
			break;
		case 33:
			resImage = R.drawable.weather_image_haze;
			break;
		default:
			// 32 and unknown codes get the blank image, in line with getWeatherTypeString's
			// not-available text.
			resImage = R.drawable.weather_image_blank;
			break;
		}	

		return resImage;
	}
	
	/**
	 * Mapping of wind direction to compass points.
	 * @param prefix
	 * @return Resource ID of the compass point icon
	 */
	public static int getBearingFromHeadingString(String prefix, String heading) {
		String resName;
		// Builds the resource name as prefix plus lower-cased heading, for example prefix "wind_"
		// and heading "SSW" give "wind_ssw". A null or empty heading falls back to "n", and a null
		// prefix becomes the text "null" through String.valueOf.
		if (TextUtils.isEmpty(heading)) {
			resName = String.valueOf(prefix) + "n";
		} else {
			resName = String.valueOf(prefix) + heading.toLowerCase();
		}
		QLog.v("Wind direction icon for: " + resName);				
		// getWeatherIconResId is called twice with the same name, once for this log line and once
		// for the returned value.
		QLog.v(ApplicationSelraRa.getInstance().getWeatherIconResId(resName));
		return ApplicationSelraRa.getInstance().getWeatherIconResId(resName);
	}
	
	/**
	 * Mapping of weather symbol integer codes to their resource id, used to find the correct
	 * weather symbol image.
	 * @param weatherTypeCode
	 * @return weather type
	 */
	public static int getWeatherTypeImageResource(int weatherTypeCode) {
		// Code n maps to the drawable whose name is w followed by n, for 0 to 31 and 33. 32,
		// negatives and other codes give w_blank, matching the other weather code lookups.
		switch (weatherTypeCode){
			case 0:
				return R.drawable.w0;
			case 1:
				return R.drawable.w1;
			case 2:
				return R.drawable.w2;
			case 3:
				return R.drawable.w3;
			case 4:
				return R.drawable.w4;
			case 5:
				return R.drawable.w5;
			case 6:
				return R.drawable.w6;
			case 7:
				return R.drawable.w7;
			case 8:
				return R.drawable.w8;
			case 9:
				return R.drawable.w9;
			case 10:
				return R.drawable.w10;
			case 11:
				return R.drawable.w11;
			case 12:
				return R.drawable.w12;
			case 13:
				return R.drawable.w13;
			case 14:
				return R.drawable.w14;
			case 15:
				return R.drawable.w15;
			case 16:
				return R.drawable.w16;
			case 17:
				return R.drawable.w17;
			case 18:
				return R.drawable.w18;
			case 19:
				return R.drawable.w19;
			case 20:
				return R.drawable.w20;
			case 21:
				return R.drawable.w21;
			case 22:
				return R.drawable.w22;
			case 23:
				return R.drawable.w23;
			case 24:
				return R.drawable.w24;
			case 25:
				return R.drawable.w25;
			case 26:
				return R.drawable.w26;
			case 27:
				return R.drawable.w27;
			case 28:
				return R.drawable.w28;
			case 29:
				return R.drawable.w29;
			case 30:
				return R.drawable.w30;
			case 31:
				return R.drawable.w31;
			case 33:
				return R.drawable.w33;
			default:
				return R.drawable.w_blank;
		}
	}
	
	/**
	 * Mapping from raw UV Index to qualitative UV exposure
	 * @param UVIndex
	 * @return qualitative description of UV exposure
	 */	
	public static String getUVExposureCategory(Context mCtx, int UVIndex) {
		// Bands are 1 to 2 low, 3 to 5 moderate, 6 to 7 high, 8 to 10 very high and 11 extreme.
		// Index 0, negatives and 12 or more return the literal "N/A", which is not taken from
		// string resources.
		switch (UVIndex) {
		case 1:
			return mCtx.getString(R.string.uv_low_exposure);
		case 2:
			return mCtx.getString(R.string.uv_low_exposure);
		case 3:
			return mCtx.getString(R.string.uv_moderate_exposure);
		case 4:
			return mCtx.getString(R.string.uv_moderate_exposure);
		case 5:
			return mCtx.getString(R.string.uv_moderate_exposure);
		case 6:
			return mCtx.getString(R.string.uv_high_exposure);
		case 7:
			return mCtx.getString(R.string.uv_high_exposure);
		case 8:
			return mCtx.getString(R.string.uv_very_high_exposure);
		case 9:
			return mCtx.getString(R.string.uv_very_high_exposure);
		case 10:
			return mCtx.getString(R.string.uv_very_high_exposure);
		case 11:
			return mCtx.getString(R.string.uv_extreme_exposure);
		default:
			return "N/A";
	}
	}
	
	/**
	 * Qualification of UV Index to UV protection guidance
	 * @param UVIndex
	 * @return UV protection guidance
	 */
	public static String getUVProtectionRequired(Context mCtx, int UVIndex){
		// The bands differ from getUVExposureCategory: 1 to 2 need none, 3 to 7 mid and 8 to 11
		// high, so indexes 6 and 7 are high exposure but only mid protection.
		switch(UVIndex){
		case 1:
		case 2:
			return  mCtx.getString(R.string.uv_protection_none);
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			return mCtx.getString(R.string.uv_protection_mid);
		case 8:
		case 9:
		case 10:
		case 11:
			return mCtx.getString(R.string.uv_protection_high);
		}
		// Reached for 0, negatives and values above 11, and gives an empty string where
		// getUVExposureCategory gives "N/A".
		return "";
	}
	
	/**
	 * Formats the printed text based on the probability represented by the horizontal bar
	 * @param percentile
	 * @return formatted string
	 */
	public static String getProbabilityText(int percentile){
		// Each bucket is half-open on its upper end except the last, for example 4 gives "< 5%",
		// 29 gives "20%", 30 gives "40%", 94 gives "80%" and 95 or 100 give ">=95%". Negative
		// values and values above 100 give "N/A".
		if(percentile >= 0 && percentile < 5) {
			return "< 5%";
		}
		else if(percentile >= 5 && percentile < 30) {
			return "20%";
		}
		else if(percentile >= 30 && percentile < 50) {
			return "40%";
		}
		else if(percentile >= 50 && percentile < 70) {
			return "60%";
		}
		else if(percentile >= 70 && percentile < 95) {
			return "80%";
		}
		else if(percentile >= 95 && percentile <= 100){
			return ">=95%";
		}
		else {
			return "N/A";
		}		
	}

	/**
	 * 360 / 16 gives 22.5 degrees per compass point, and half of that, 11.25, is the distance from
	 * a point to the edge of its sector.
	 */
	private static final float SPACING = 360f / 16f;
	private static final float HALF_SPACING = SPACING / 2;
	private static final float[] sHeadings;
	//create and populate a float array for all 16 headings
	static {
		// Fills 16 headings: 0, 22.5, 45 and so on up to 337.5. Index i must name the same
		// direction as MAP_DIR_IDS[i], which runs clockwise from N.
		int N = Math.round(16f);
		sHeadings = new float[N];
		for (int i = 0; i < N; i++) {
			sHeadings[i] = i * SPACING;
			QLog.v(sHeadings[i]);
		}
	}
	
	//drawable IDs showing wind direction for each of the 16 headings
	private static final int[] MAP_DIR_IDS =  {
		R.drawable.map_wind_dir_n,   R.drawable.map_wind_dir_nne, R.drawable.map_wind_dir_ne,
		R.drawable.map_wind_dir_ene, R.drawable.map_wind_dir_e,   R.drawable.map_wind_dir_ese,
		R.drawable.map_wind_dir_se,  R.drawable.map_wind_dir_sse, R.drawable.map_wind_dir_s,
		R.drawable.map_wind_dir_ssw, R.drawable.map_wind_dir_sw,  R.drawable.map_wind_dir_wsw,
		R.drawable.map_wind_dir_w,   R.drawable.map_wind_dir_wnw, R.drawable.map_wind_dir_nw,
		R.drawable.map_wind_dir_nnw, 
	};
	
	public static final int getWindResIdFromBearing(String pBearing) {
		// Starting at minus 11.25 shifts the bearing so that sector edges land on the table
		// values. If the text cannot be parsed as a number, the bearing stays at minus 11.25,
		// which the loop maps to N.
		float bearing = 0 - HALF_SPACING;
		try {
			bearing = bearing + (Float.parseFloat(pBearing));
		}
		catch (NumberFormatException e) {
			QLog.i("parse error " + e.getLocalizedMessage());
		}
		int N = sHeadings.length;
		// Trace for "100": the shifted bearing is 88.75, indexes 0 to 3 (up to 67.5) fail the
		// test, and 88.75 < 90 at index 4 returns the E drawable.
		for (int i = 0; i < N; i++) {
			// Tests the headings in ascending order and returns the first one whose value exceeds
			// the shifted bearing: sector i covers i * 22.5 +/- 11.25 degrees, so 0 to 11.24 gives N.
			if (bearing < sHeadings[i]) {
				return MAP_DIR_IDS[i];
			}
		}
		// Reached when the shifted bearing is 337.5 or more, that is an input of 348.75 up to
		// under 360 and anything beyond, so those wrap round to N. Negative inputs are caught at
		// index 0 and also give N.
		return MAP_DIR_IDS[0];
	}
	
	/**
	 * Fetch the name of a resource ID from a class
	 * 
	 * @param clazz Class from which to look for drawable.
	 * @param resourceID Resource ID of the drawable 
	 * @return the name of the resource ID as used in the code 
	 * @throws IllegalArgumentException In case the resource ID does not match a drawable from within the class
	 */
	public static String getResourceNameFromClassByID(Class<?> clazz, int resourceID) throws IllegalArgumentException {
		// Reads every public field of clazz as a static int and returns the name of the first one
		// whose value equals resourceID. Class.getFields has no set order, so if two fields hold
		// the same ID, which name comes back is not fixed.
		Field[] drawableFields = clazz.getFields();
       for (Field f : drawableFields) {
           try {
               if (resourceID == f.getInt(null)) { 
                   return f.getName();
               } 
           } catch (Exception e) {
               // Fields that cannot be read as a static int throw here. The exception is printed
               // and the scan carries on with the next field.
               e.printStackTrace();
           }
       }
       // No field held the ID, so the method throws with no message rather than returning null.
       throw new IllegalArgumentException();
	}
	
	/**
	 * Returns the temperature resource ID specified by the screenTemperature parameter.
	 * 
	 * @param ctx
	 * @param screenTemperature
	 * @return Resource id of temperature to overlay, such as: "map_temp_minus_2"
	 */
	public static int getTempResIdFromTemp(Context ctx, long screenTemperature) {
		String resString;
		// Negative temperatures are written as "minus" plus the magnitude: -2 gives
		// "map_temp_minus_2", 0 gives "map_temp_0" and 15 gives "map_temp_15".
		if (screenTemperature < 0) {
			resString = "map_temp_minus_" + String.valueOf(-1L*screenTemperature);
		} else {
			resString = "map_temp_" + String.valueOf(screenTemperature);
		}
		// The name is resolved at runtime, so a temperature with no matching drawable returns 0
		// rather than failing here.
		return generateResId(ctx, resString, "drawable");
	}
}
