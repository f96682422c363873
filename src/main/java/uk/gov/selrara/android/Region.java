/*
 * Fixed list of regions, each pairing a short feed code with a display name. Lookups scan values()
 * linearly by either field. Parcelling writes only the ordinal. toString returns the code, so
 * converting a Region to a string gives the code, not the name.
 */
package uk.gov.selrara.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The forecast and warning regions. The code is what the feeds, the sites table and the warning
 * URLs use; the description is what the screens show and what R.array.regionsArray lists.
 * Intents carry a region by ordinal, so keep the order.
 */
public enum Region implements Parcelable {

	UK("uk", "UK"),
	ORKNEY_AND_SHETLAND("os", "Orkney & Shetland"),
	HIGHLANDS_AND_EILEAN_SIAR("he", "Highlands & Eilean Siar"),
	GRAMPIAN("gr", "Grampian"),
	STRATHCLYDE("st", "Strathclyde"),
	TAYSIDE_AND_FIFE("ta", "Central, Tayside & Fife"),
	LOTHIAN_BORDERS("dg", "SW Scotland, Lothian & Borders"),
	NORTHERN_IRELAND("ni", "Northern Ireland"),
	WALES("wl", "Wales"),
	NW_ENGLAND("nw", "North West England"),
	NE_ENGLAND("ne", "North East England"),
	YORKSHIRE_AND_HUMBER("yh", "Yorkshire & Humber"),
	WEST_MIDLANDS("wm", "West Midlands"),
	EAST_MIDLANDS("em", "East Midlands"),
	EAST_OF_ENGLAND("ee", "East of England"),
	SW_ENGLAND("sw", "South West England"),
	LONDON_AND_SE_ENGLAND("se", "London & South East England"),
	// Sites outside the UK (Consts.WARNING_INTERNATIONAL)
	INTERNATIONAL("xx", "International");

	private final String mCode;
	private final String mDesc;

	private Region(String code, String desc) {
		mCode = code;
		mDesc = desc;
	}

	public String getCode() {
		return mCode;
	}

	public String getDesc() {
		return mDesc;
	}

	/**
	 * @return the region with this code, ignoring case and surrounding spaces, or null
	 */
	public static Region getRegionForCode(String code) {
		for (Region region : values()) {
			// A null code matches nothing and gives null; otherwise " GR " finds GRAMPIAN, because
			// the input is trimmed and case is ignored.
			if (code != null && region.mCode.equalsIgnoreCase(code.trim())) {
				return region;
			}
		}
		return null;
	}

	/**
	 * @return the region with exactly this description, or null
	 */
	public static Region getRegionForDesc(String desc) {
		for (Region region : values()) {
			// Exact, case-sensitive match; a null desc returns null because equals(null) is false.
			if (region.mDesc.equals(desc)) {
				return region;
			}
		}
		return null;
	}

	/**
	 * The code, which is what WeatherDataHelper.getRegionTitle compares with.
	 */
	@Override
	public String toString() {
		return mCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The ordinal alone identifies the region, so reordering the constants changes what
		// parcelled values decode to.
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
		@Override
		public Region createFromParcel(Parcel source) {
			// The ordinal indexes values() directly; an int outside 0 to 17 throws
			// ArrayIndexOutOfBoundsException.
			return values()[source.readInt()];
		}

		@Override
		public Region[] newArray(int size) {
			return new Region[size];
		}
	};
}
