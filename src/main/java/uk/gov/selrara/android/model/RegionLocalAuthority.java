/*
 * Immutable value object for one region's share of a weather warning: region code, region name and
 * the affected local authorities, set once in the constructor and only read back through getters.
 * The fields match the region_code, region_name and authority_effected columns of
 * weather_warning_local_authorities.
 */
package uk.gov.selrara.android.model;

/**
 * The local authorities one warning covers within one region. The authority names are held as a
 * single comma and space separated string.
 */
public class RegionLocalAuthority {
    private final String mRegionCode;
    private final String mRegionName;
    private final String mLocalAuthoritiesEffected;

    public RegionLocalAuthority(String regionCode, String regionName, String localAuthoritiesEffected) {
        mRegionCode = regionCode;
        mRegionName = regionName;
        mLocalAuthoritiesEffected = localAuthoritiesEffected;
    }

    public String getRegionCode() {
        return mRegionCode;
    }

    public String getRegionName() {
        return mRegionName;
    }

    public String getLocalAuthoritiesEffected() {
        return mLocalAuthoritiesEffected;
    }
}
