/*
 * Holds the description of a tile icon forecast run: a model type, created and data dates as raw
 * strings, and a set of time-step strings. copy returns a new holder sharing the same set, and
 * toString prints every field, nulls included.
 */
package uk.gov.selrara.android.model;

import java.util.Set;

public class TileIconForecastTimeSteps {

	private String mModelType;
	private String mCreatedDate;
	private String mDataDate;
	/**
	 * A Set holds each time-step string at most once, and its iteration order depends on the Set
	 * implementation the caller passes in.
	 */
	private Set<String> mTimeSteps;

	public TileIconForecastTimeSteps copy() {
		TileIconForecastTimeSteps forecastTimeSteps = new TileIconForecastTimeSteps();
		forecastTimeSteps.mModelType = mModelType;
		forecastTimeSteps.mCreatedDate = mCreatedDate;
		forecastTimeSteps.mDataDate = mDataDate;
		forecastTimeSteps.mTimeSteps = mTimeSteps;
		return forecastTimeSteps;
	}

	public String getmModelType() {
		return mModelType;
	}

	public void setmModelType(String mModelType) {
		this.mModelType = mModelType;
	}

	public String getmCreatedDate() {
		return mCreatedDate;
	}

	public void setmCreatedDate(String mCreatedDate) {
		this.mCreatedDate = mCreatedDate;
	}

	public String getmDataDate() {
		return mDataDate;
	}

	public void setmDataDate(String mDataDate) {
		this.mDataDate = mDataDate;
	}

	public Set<String> getmTimeSteps() {
		return mTimeSteps;
	}

	public void setmTimeSteps(Set<String> mTimeSteps) {
		this.mTimeSteps = mTimeSteps;
	}

	@Override
	public String toString() {
		return "TileIconForecastTimeSteps [mModelType=" + mModelType
				+ ", mCreatedDate=" + mCreatedDate + ", mDataDate="
				+ mDataDate + ", mTimeSteps=" + mTimeSteps + "]";
	}

}
