/*
 * Holds one site's forecast for a single time step, plus the site's coordinates. Setters for
 * significant weather, UV index and wind speed take text, parse it as a decimal and keep only the
 * whole part; the two temperature setters parse text with Utils.stringToDouble. The other values
 * are stored exactly as given. Wind speed is kept as parsed and converted only when read, using
 * the wind unit held by PreferencesConfig at that moment. copy duplicates every field.
 */
package uk.gov.selrara.android.model;

import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.Utils;

public class TileIconSiteForecast {
	
	private long mSiteId;
	private String mTimeStep;
	
	private int mSignificantWeather;
	private String mSignificantWeatherUnit;
	
	private String mWindDirection;
	private String mWindDirectionUnit;
	
	private int     mMaxUvIndex;
	private String  mMaxUvIndexUnit;
	
	private int mWindSpeed;
	private String mWindSpeedUnit;
	
	private String mGustSpeed;
	private String mGustSpeedUnit;
	
	/**
	 * Boxed, so it stays null until setmScreenTemperature runs. getmScreenTemperature unboxes it
	 * and throws NullPointerException if called earlier; mFeelsLikeTemperature has the same rule.
	 */
	private Double mScreenTemperature;
	private String mScreenTemperatureUnit;
	
	private Double mFeelsLikeTemperature;
	private String mFeelsLikeTemperatureUnit;

    private double lon;
 	private double lat;

	/**
	 * Each field is a primitive, a String or a Double, and all of these are immutable, so the copy
	 * and the original share no state that either can change.
	 */
	public TileIconSiteForecast copy() {
		TileIconSiteForecast copy = new TileIconSiteForecast();
		
		copy.mSiteId = this.mSiteId;
		copy.mTimeStep = this.mTimeStep;
		
		copy.mSignificantWeather = this.mSignificantWeather;
		copy.mSignificantWeatherUnit = this.mSignificantWeatherUnit;
		copy.mWindDirection = this.mWindDirection;
		copy.mWindDirectionUnit = this.mWindDirectionUnit;
		copy.mMaxUvIndex = this.mMaxUvIndex;
		copy.mMaxUvIndexUnit = this.mMaxUvIndexUnit;
		
		copy.mWindSpeed = this.mWindSpeed;
		copy.mWindSpeedUnit = this.mWindSpeedUnit;
		copy.mGustSpeed = this.mGustSpeed;
		copy.mGustSpeedUnit = this.mGustSpeedUnit;
		
		copy.mScreenTemperature = this.mScreenTemperature;
		copy.mScreenTemperatureUnit = this.mScreenTemperatureUnit;
		
		copy.mFeelsLikeTemperature = this.mFeelsLikeTemperature;
		copy.mFeelsLikeTemperatureUnit = this.mFeelsLikeTemperatureUnit;
		
		copy.lon = this.lon;
		copy.lat = this.lat;
		
		return copy;
	}

	public long getSiteId() {
		return mSiteId;
	}

	public void setSiteId(long mSiteId) {
		this.mSiteId = mSiteId;
	}

	public String getmTimeStep() {
		return mTimeStep;
	}

	public void setmTimeStep(String mTimeStep) {
		this.mTimeStep = mTimeStep;
	}
	
	public int getmSignificantWeather() {
		return mSignificantWeather;
	}

	public void setmSignificantWeather(String mSignificantWeather) {
		// Parsing as a double first accepts decimal text such as "7.0", which Integer.parseInt
		// rejects. The int cast then truncates toward zero, so "7.9" becomes 7. Non-numeric text
		// throws NumberFormatException, and null throws NullPointerException.
		this.mSignificantWeather = (int) Double.parseDouble(mSignificantWeather);
	}
	
	public String getmSignificantWeatherUnit() {
		return mSignificantWeatherUnit;
	}

	public void setmSignificantWeatherUnit(String mSignificantWeatherUnit) {
		this.mSignificantWeatherUnit = mSignificantWeatherUnit;
	}

	public String getmWindDirection() {
		return mWindDirection;
	}

	public void setmWindDirection(String mWindDirection) {
		this.mWindDirection = mWindDirection;
	}

	public String getmWindDirectionrUnit() {
		return mWindDirectionUnit;
	}

	public void setmWindDirectionrUnit(String mWindDirectionrUnit) {
		this.mWindDirectionUnit = mWindDirectionrUnit;
	}

	public int getmMaxUvIndex() {
		return mMaxUvIndex;
	}

	public void setmMaxUvIndex(String maxUvIndex) {
		this.mMaxUvIndex = (int) Double.parseDouble(maxUvIndex);
	}
	
	public String getMaxUvIndexUnit() {
		return mMaxUvIndexUnit;
	}

	public void setMaxUvIndexUnit(String maxUvIndexUnit) {
		this.mMaxUvIndexUnit = maxUvIndexUnit;
	}

	public int getmWindSpeed() {
		// The unit is read on every call, so a change to the user's preference affects the next
		// read with no need to set the value again. The stored mWindSpeed is never changed.
		String windUnit = PreferencesConfig.getWindSpeedUnit();
		return Utils.convertMeterPerSecond(mWindSpeed, windUnit);
	}

	public void setmWindSpeed(String mWindSpeed) {
		this.mWindSpeed = (int)Double.parseDouble(mWindSpeed);
	}

	public String getmWindSpeedUnit() {
		return mWindSpeedUnit;
	}

	public void setmWindSpeedUnit(String mWindSpeedUnit) {
		this.mWindSpeedUnit = mWindSpeedUnit;
	}

	public String getmGustSpeed() {
		return mGustSpeed;
	}

	public void setmGustSpeed(String mGustSpeed) {
		this.mGustSpeed = mGustSpeed;
	}

	public String getmGustSpeedUnit() {
		return mGustSpeedUnit;
	}

	public void setmGustSpeedUnit(String mGustSpeedUnit) {
		this.mGustSpeedUnit = mGustSpeedUnit;
	}

	public double getmScreenTemperature() {
		return mScreenTemperature;
	}

	public void setmScreenTemperature(String mScreenTemperature) {
        // Logs both the parsed value and the raw text, so a string that parses unexpectedly can be
        // seen next to what it became.
        QLog.i("SCREEN TEMP SET - " + Utils.stringToDouble(mScreenTemperature) + " orig: " + mScreenTemperature);
		this.mScreenTemperature = Utils.stringToDouble(mScreenTemperature);
	}

	public String getmScreemTemperatureUnit() {
		return mScreenTemperatureUnit;
	}

	public void setmScreemTemperatureUnit(String mScreemTemperatureUnit) {
		this.mScreenTemperatureUnit = mScreemTemperatureUnit;
	}

	public double getmFeelsLikeTemperature() {
		return mFeelsLikeTemperature;
	}

	public void setmFeelsLikeTemperature(String mFeelsLikeTemperature) {
		this.mFeelsLikeTemperature = Utils.stringToDouble(mFeelsLikeTemperature);
	}

	public String getmFeelsLikeTemperatureUnit() {
		return mFeelsLikeTemperatureUnit;
	}

	public void setmFeelsLikeTemperatureUnit(String mFeelsLikeTemperatureUnit) {
		this.mFeelsLikeTemperatureUnit = mFeelsLikeTemperatureUnit;
	}

    public final double getLon() {
		return lon;
	}

	public final void setLon(double lon) {
		this.lon = lon;
	}

	public final double getLat() {
		return lat;
	}

	public final void setLat(double lat) {
		this.lat = lat;
	}

	
	@Override
	public String toString() {
		// Prints the stored wind speed rather than the unit-converted value from getmWindSpeed.
		// The unit fields and the UV index are not included.
		return "TileIconSiteForecast [mSiteId=" + mSiteId + ", mTimeStep="
				+ mTimeStep + ", mSignificantWeather=" + mSignificantWeather
				+ ", mWindDirection=" + mWindDirection + ", mWindSpeed="
				+ mWindSpeed + ", mGustSpeed=" + mGustSpeed
				+ ", mScreenTemperature=" + mScreenTemperature
				+ ", mFeelsLikeTemperature=" + mFeelsLikeTemperature + ", lon=" + lon + ", lat=" + lat + "]";
	}

	
}
