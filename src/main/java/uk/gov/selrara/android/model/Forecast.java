/*
 * Holds the weather values for one forecast step: temperatures, wind, pressure, rain probability,
 * humidity, UV, visibility, a weather-type code and the step's time. Every setter except the wind
 * direction one takes a string and converts it before storing: doubles through
 * Utils.stringToDouble, integers through Utils.stringToInt and the time step through DateSupport
 * with the ISO 8601 time pattern. Callers can therefore pass raw text values straight in, while
 * the getters return the converted values. Wind direction is the only value kept as text.
 */
package uk.gov.selrara.android.model;

import java.util.Date;

import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.Utils;

public class Forecast {

	private double mFeelLikeTemp;
	private double mWindGust;
	private double mMaxUvIndex;
	private int mPressure;
	private double mRainProb;
	private int mRelHumidity;
	private int mWeatherType;
	private double mTemperature;
	private double mVisibility;
	private String mWindDirection;
	private double mWindSpeed; 
	private Date mTimeStep; 

	

	/**
	 * Each primitive is copied by value, while the wind direction String and the time-step Date
	 * are shared by reference. The copy is therefore independent of this instance, except that
	 * mutating that shared Date would affect both.
	 */
	public Forecast copy() {

		Forecast forecast = new Forecast();
		forecast.mFeelLikeTemp = mFeelLikeTemp;
		forecast.mWindGust = mWindGust;
		forecast.mMaxUvIndex = mMaxUvIndex;
		forecast.mPressure = mPressure;
		forecast.mRainProb = mRainProb;
		forecast.mRelHumidity = mRelHumidity;
		forecast.mWeatherType = mWeatherType;
		forecast.mTemperature = mTemperature;
		forecast.mVisibility = mVisibility;
		forecast.mWindDirection = mWindDirection;
		forecast.mWindSpeed = mWindSpeed;
		forecast.mTimeStep = mTimeStep;

		return forecast;
	}

	public double getmFeelLikeTemp() {
		return mFeelLikeTemp;
	}

	public void setmFeelLikeTemp(String feelLikeTemp) {
		this.mFeelLikeTemp = Utils.stringToDouble(feelLikeTemp);
	}

	public double getmWindGust() {
		return mWindGust;
	}

	public void setmWindGust(String windGust) {
		this.mWindGust = Utils.stringToDouble(windGust);
	}

	public double getmMaxUvIndex() {
		return mMaxUvIndex;
	}

	public void setmMaxUvIndex(String maxUvIndex) {
		this.mMaxUvIndex = Utils.stringToDouble(maxUvIndex);
	}

	public int getmPressure() {
		return mPressure;
	}

	public void setmPressure(String pressure) {
		this.mPressure = Utils.stringToInt(pressure);
	}

	public double getmRainProb() {
		return mRainProb;
	}

	public void setmRainProb(String rainProb) {
		this.mRainProb = Utils.stringToDouble(rainProb);
	}

	public int getmRelHumidity() {
		return mRelHumidity;
	}

	public void setmRelHumidity(String relHumidity) {
		this.mRelHumidity = Utils.stringToInt(relHumidity);
	}

	public int getmWeatherType() {
		return mWeatherType;
	}

	public void setmWeatherType(String weatherType) {
		this.mWeatherType = Utils.stringToInt(weatherType);
	}

	public double getmTemperature() {
		return mTemperature;
	}

	public void setmTemperature(String tempurature) {
		this.mTemperature = Utils.stringToDouble(tempurature);
	}


	public double getmVisibility() {
		return mVisibility;
	}

	public void setmVisibility(String visibility) {
		this.mVisibility = Utils.stringToDouble(visibility);
	}
	
	public String getmWindDirection() {
		return mWindDirection;
	}

	public void setmWindDirection(String windDirection) {
		this.mWindDirection = windDirection;
	}

	public double getmWindSpeed() {
		return mWindSpeed;
	}

	public void setmWindSpeed(String windSpeed) {
		this.mWindSpeed = Utils.stringToDouble(windSpeed);
	}

	public Date getmTimeStep() {
		return mTimeStep;
	}

	/**
	 * The time step is parsed with ISO8601_TIME_FORMAT, unlike the day date in DayForecast, which
	 * uses ISO8601_DATE_FORMAT.
	 */
	public void setmTimeStep(String timeStep) {
		this.mTimeStep = DateSupport.stringToDate(timeStep, DateSupport.ISO8601_TIME_FORMAT);
	}

}
