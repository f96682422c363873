/*
 * Groups the paragraphs of a regional forecast under one period identifier. copy makes a new
 * period sharing the same paragraph list, and toString prints the identifier and the paragraphs,
 * leaving out whichever is null.
 */
package uk.gov.selrara.android.model;

import java.util.List;

public class RegionForecastPeriod {

	private String mPeriodId;
	private List<RegionForecastParagraph> mRegionParagraphs;

	/**
	 * Because the list is shared, adding or removing paragraphs on the copy also changes the
	 * original.
	 */
	public RegionForecastPeriod copy() {
		RegionForecastPeriod regionForecastPeriod = new RegionForecastPeriod();
		regionForecastPeriod.mPeriodId = mPeriodId;
		regionForecastPeriod.mRegionParagraphs = mRegionParagraphs;
		return regionForecastPeriod;
	}

	public String getmPeriodId() {
		return mPeriodId;
	}

	public void setmPeriodId(String periodId) {
		this.mPeriodId = periodId;
	}

	public List<RegionForecastParagraph> getmRegionParagraphs() {
		return mRegionParagraphs;
	}

	public void setmRegionParagraphs(List<RegionForecastParagraph> regionParagraphs) {
		this.mRegionParagraphs = regionParagraphs;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RegionForecastPeriod [");
		if (mPeriodId != null) {
			builder.append("mPeriodId=").append(mPeriodId).append(", ");
		}
		if (mRegionParagraphs != null) {
			// RegionForecastParagraph defines no toString, so each paragraph in the list prints in
			// Object's default form.
			builder.append("mRegionParagraphs=").append(mRegionParagraphs);
		}
		builder.append("]");
		return builder.toString();
	}
}
