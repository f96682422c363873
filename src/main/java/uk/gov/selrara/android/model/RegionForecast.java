/*
 * Holds a region's text forecast: a region code, created and issued dates kept as raw strings, and
 * an ordered list of RegionForecastPeriod entries. Setters store values unchanged with no parsing,
 * and copy makes a new holder over the same period list.
 */
package uk.gov.selrara.android.model;

import java.util.List;

public class RegionForecast {
	
	private String mRegionCode;
	private String mCreatedDate;
	private String mIssuedDate;
	/**
	 * Each period in turn holds its own list of titled paragraphs, so the structure runs from
	 * region to periods to paragraphs.
	 */
	private List<RegionForecastPeriod> mRegionForecastPeriods;
	
	/**
	 * The copy receives the code, the dates and the period list, which is shared by reference.
	 */
	public RegionForecast copy() {
		RegionForecast forecast = new RegionForecast();
		forecast.mRegionCode = mRegionCode;
		forecast.mCreatedDate = mCreatedDate;
		forecast.mIssuedDate = mIssuedDate;
		forecast.mRegionForecastPeriods = mRegionForecastPeriods;
		return forecast;
	}

	public String getmRegionCode() {
		return mRegionCode;
	}
	public void setmRegionCode(String regionCode) {
		this.mRegionCode = regionCode;
	}
	public String getmCreatedDate() {
		return mCreatedDate;
	}
	public void setmCreatedDate(String createdDate) {
		this.mCreatedDate = createdDate;
	}
	public String getmIssuedDate() {
		return mIssuedDate;
	}
	public void setmIssuedDate(String issuedDate) {
		this.mIssuedDate = issuedDate;
	}
	public List<RegionForecastPeriod> getmRegionForecastPeriods() {
		return mRegionForecastPeriods;
	}
	public void setmRegionForecastPeriods(List<RegionForecastPeriod> regionForecastPeriods) {
		this.mRegionForecastPeriods = regionForecastPeriods;
	}


}
