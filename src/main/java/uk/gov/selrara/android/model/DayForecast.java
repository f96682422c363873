/*
 * Holds one day of a forecast: the day's date, sunrise and sunset times, a day and a night
 * Forecast, and a list of per-time-step Forecast entries. The day date arrives as a string and is
 * parsed through DateSupport with the ISO 8601 date pattern, while sunrise and sunset are passed
 * in already as Date objects. copy returns a new holder pointing at the same child objects, and
 * toString prints only the fields that are not null.
 */
package uk.gov.selrara.android.model;

import java.util.Date;
import java.util.List;

import uk.gov.selrara.android.utils.DateSupport;

public class DayForecast {

	private Date mDayDate;
	private Date mSunriseTime;
	private Date mSunsetTime;
	private Forecast mDayValues;
	private Forecast mNightValues;
	private List<Forecast> mTimeSteps;

	/**
	 * The copy is shallow: the Date objects, both Forecast values and the time-step list are
	 * shared, so changing the list or a Forecast through the copy also changes this instance.
	 */
	public DayForecast copy() {
		DayForecast dayForecast = new DayForecast();
		dayForecast.mDayDate = mDayDate;
		dayForecast.mSunriseTime = mSunriseTime;
		dayForecast.mSunsetTime = mSunsetTime;
		dayForecast.mDayValues = mDayValues;
		dayForecast.mNightValues = mNightValues;
		dayForecast.mTimeSteps = mTimeSteps;
		return dayForecast;
	}

	public Date getmDayDate() {
		return mDayDate;
	}

	/**
	 * The text is converted by DateSupport.stringToDate using ISO8601_DATE_FORMAT, so callers pass
	 * the raw date string rather than a Date.
	 */
	public void setmDayDate(String dayDate) {
		this.mDayDate = DateSupport.stringToDate(dayDate, DateSupport.ISO8601_DATE_FORMAT);
	}

	public Date getmSunriseTime() {
		return mSunriseTime;
	}

	public void setmSunriseTime(Date mSunriseTime) {
		this.mSunriseTime = mSunriseTime;
	}

	public Date getmSunsetTime() {
		return mSunsetTime;
	}

	public void setmSunsetTime(Date mSunsetTime) {
		this.mSunsetTime = mSunsetTime;
	}

	public Forecast getmDayValues() {
		return mDayValues;
	}

	public void setmDayValues(Forecast dayValues) {
		this.mDayValues = dayValues;
	}

	public Forecast getmNightValues() {
		return mNightValues;
	}

	public void setmNightValues(Forecast nightValues) {
		this.mNightValues = nightValues;
	}

	public List<Forecast> getmTimeSteps() {
		return mTimeSteps;
	}

	public void setmTimeSteps(List<Forecast> timeSteps) {
		this.mTimeSteps = timeSteps;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DayForecast [");
		if (mDayDate != null) {
			builder.append("DayDate=").append(mDayDate).append(", ");
		}
		if (mSunriseTime != null) {
			builder.append("SunriseTime=").append(mSunriseTime).append(", ");
		}
		if (mSunsetTime != null) {
			builder.append("SunsetTime=").append(mSunsetTime).append(", ");
		}
		if (mDayValues != null) {
			builder.append("DayValues=").append(mDayValues).append(", ");
		}
		if (mNightValues != null) {
			builder.append("NightValues=").append(mNightValues).append(", ");
		}
		if (mTimeSteps != null) {
			builder.append("TimeSteps=").append(mTimeSteps);
		}
		builder.append("]");
		return builder.toString();
	}

}
