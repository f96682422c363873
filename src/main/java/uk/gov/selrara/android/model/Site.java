/*
 * Describes a forecast site: its id, name and type as text, its map zoom, latitude and longitude
 * as BigDecimal, and the region it belongs to. Setters for the numeric fields take strings and
 * convert them with Utils.stringToBigDecimal. The region setter takes a code and stores whatever
 * Region.getRegionForCode returns for it, so a site can be filled directly from text data. copy
 * yields a new site sharing the same values, and toString prints a bracketed summary.
 */
package uk.gov.selrara.android.model;

import java.math.BigDecimal;

import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.utils.Utils;

public class Site {

	private String mSiteId;
	private String mSiteName;
	private String mSiteType;
	private BigDecimal mMapZoom;
	private BigDecimal mLatitude;
	private BigDecimal mLongitude;
	private Region mRegion;

	public Site copy() {
		Site site = new Site();
		site.mSiteId = mSiteId;
		site.mSiteName = mSiteName;
		site.mSiteType = mSiteType;
		site.mMapZoom = mMapZoom;
		site.mLatitude = mLatitude;
		site.mLongitude = mLongitude;
		site.mRegion = mRegion;

		return site;
	}

	public String getmSiteId() {
		return mSiteId;
	}

	public void setmSiteId(String siteId) {
		this.mSiteId = siteId;
	}

	public String getmSiteName() {
		return mSiteName;
	}

	public void setmSiteName(String siteName) {
		this.mSiteName = siteName;
	}

	public String getmSiteType() {
		return mSiteType;
	}

	public void setmSiteType(String siteType) {
		this.mSiteType = siteType;
	}

	public BigDecimal getmMapZoom() {
		return mMapZoom;
	}

	public void setmMapZoom(String mapZoom) {
		this.mMapZoom = Utils.stringToBigDecimal(mapZoom);
	}

	public BigDecimal getmLatitude() {
		return mLatitude;
	}

	/**
	 * BigDecimal keeps the decimal text exactly, so a coordinate such as 51.4778 is stored without
	 * the binary rounding a double could add.
	 */
	public void setmLatitude(String latitude) {
		this.mLatitude = Utils.stringToBigDecimal(latitude);
	}

	public BigDecimal getmLongitude() {
		return mLongitude;
	}

	public void setmLongitude(String longitude) {
		this.mLongitude = Utils.stringToBigDecimal(longitude);
	}

	public Region getmRegion() {
		return mRegion;
	}

	public void setmRegion(String region) {
		this.mRegion = Region.getRegionForCode(region);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Site [");
		if (mSiteId != null) {
			builder.append("siteId=").append(mSiteId).append(", ");
		}
		if (mSiteName != null) {
			builder.append("Name=").append(mSiteName).append(", ");
		}
		if (mSiteType != null) {
			builder.append("Type=").append(mSiteType).append(", ");
		}
		// Unlike the other fields, zoom is written even when it is null, so a missing zoom prints
		// as zoom=null.
		builder.append("zoom=").append(mMapZoom).append(", ");
		if (mLatitude != null) {
			builder.append("lat=").append(mLatitude).append(", ");
		}
		if (mLongitude != null) {
			builder.append("long=").append(mLongitude).append(", ");
		}
		if (mRegion != null) {
			builder.append("region=").append(mRegion);
		}
		builder.append("]");
		return builder.toString();
	}
}
