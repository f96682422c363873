/*
 * Holds one titled paragraph of a regional forecast text. It is built either empty and filled
 * through the setters, or in one step through the two-argument constructor.
 */
package uk.gov.selrara.android.model;

public class RegionForecastParagraph {

	private String mRegionParagrphTitle;
	private String mRegionParagraph;

	/**
	 * The copy shares both String references, which is enough for independence because Java
	 * strings cannot be changed.
	 */
	public RegionForecastParagraph copy() {
		RegionForecastParagraph regionForecastParagraph = new RegionForecastParagraph();
		regionForecastParagraph.mRegionParagrphTitle = mRegionParagrphTitle;
		regionForecastParagraph.mRegionParagraph = mRegionParagraph;
		return regionForecastParagraph;
	}

	public RegionForecastParagraph() {
		super();
	}

	/**
	 * Arguments are the title first, then the body text.
	 */
	public RegionForecastParagraph(String mRegionParagrphTitle, String mRegionParagraph) {
		super();
		this.mRegionParagrphTitle = mRegionParagrphTitle;
		this.mRegionParagraph = mRegionParagraph;
	}

	public String getmRegionParagrphTitle() {
		return mRegionParagrphTitle;
	}

	public void setmRegionParagrphTitle(String regionParagrphTitle) {
		this.mRegionParagrphTitle = regionParagrphTitle;
	}

	public String getmRegionParagraph() {
		return mRegionParagraph;
	}

	public void setmRegionParagraph(String regionParagraph) {
		this.mRegionParagraph = regionParagraph;
	}

}
