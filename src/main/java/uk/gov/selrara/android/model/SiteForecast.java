/*
 * Holds a site's full forecast: the unit label for each measured quantity, the date of the data,
 * the numeric site id, and the list of DayForecast entries for the days covered. Unit labels are
 * stored exactly as given, while the data date and the site id are parsed from strings. There is
 * no copy method, so callers share this object and its day list directly.
 */
package uk.gov.selrara.android.model;

import java.util.Date;
import java.util.List;

import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.Utils;

public class SiteForecast {

	private String mFeelsLikeTempUnit;
	private String mWindGustUnit;
	private String mPressureUnit;
	private String mSrcRelHumidityUnit;
	private String mTempUnit;
	private String mVisUnit;
	private String mWindSpeedUnit;
	private Date mDataDate;
	/**
	 * The site id is kept as an int here, whereas Site keeps its id as a String, so comparing the
	 * two needs a conversion.
	 */
	private int mSiteId;

	private List<DayForecast> mDayForecasts;

	public String getmFeelsLikeTempUnit() {
		return mFeelsLikeTempUnit;
	}

	public void setmFeelsLikeTempUnit(String feelsLikeTempUnit) {
		this.mFeelsLikeTempUnit = feelsLikeTempUnit;
	}

	public String getmWindGustUnit() {
		return mWindGustUnit;
	}

	public void setmWindGustUnit(String windGustUnit) {
		this.mWindGustUnit = windGustUnit;
	}

	public String getmPressureUnit() {
		return mPressureUnit;
	}

	public void setmPressureUnit(String pressureUnit) {
		this.mPressureUnit = pressureUnit;
	}

	public String getmSrcRelHumidityUnit() {
		return mSrcRelHumidityUnit;
	}

	public void setmSrcRelHumidityUnit(String srcRelHumidityUnit) {
		this.mSrcRelHumidityUnit = srcRelHumidityUnit;
	}

	public String getmTempUnit() {
		return mTempUnit;
	}

	public void setmTempUnit(String tempUnit) {
		this.mTempUnit = tempUnit;
	}

	public String getmVisUnit() {
		return mVisUnit;
	}

	public void setmVisUnit(String visUnit) {
		this.mVisUnit = visUnit;
	}

	public String getmWindSpeedUnit() {
		return mWindSpeedUnit;
	}

	public void setmWindSpeedUnit(String windSpeedUnit) {
		this.mWindSpeedUnit = windSpeedUnit;
	}

	public Date getmDataDate() {
		return mDataDate;
	}

	/**
	 * The raw text goes to QLog before it is parsed with ISO8601_FULL_DATE_FORMAT, a fuller
	 * pattern than the day and time-step formats. The input therefore appears in the log whatever
	 * the parse yields.
	 */
	public void setmDataDate(String dataDate) {
		QLog.v("Site Forecast Date parsing : " + dataDate);
		this.mDataDate = DateSupport.stringToDate(dataDate, DateSupport.ISO8601_FULL_DATE_FORMAT);
	}

	public int getmSiteId() {
		return mSiteId;
	}

	public void setmSiteId(String siteId) {
		this.mSiteId = Utils.stringToInt(siteId);
	}

	public void setmDayForecasts(List<DayForecast> mDayForecasts) {
		this.mDayForecasts = mDayForecasts;
	}

	public List<DayForecast> getmDayForecasts() {
		return mDayForecasts;
	}

}
