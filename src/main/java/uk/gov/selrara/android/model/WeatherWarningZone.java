/*
 * Holds the per-zone subset of a warning's data: its id, affected regions and local authorities,
 * level, likelihood, impact and zone id. The fields share names with the corresponding fields of
 * WeatherWarning. Unlike there, every setter only stores its value and derives nothing.
 */
package uk.gov.selrara.android.model;

import java.util.List;
import java.util.Set;

public class WeatherWarningZone {
    private String mWarningId;
    private Set<String> mRegionsEffected;
    private List<RegionLocalAuthority> mLocalAuthoritiesEffected;
    private String mWarningLevel;
    private String mWarningLikelihood;
    private String mWarningImpact;
    private String mWarningZoneId;

    /**
     * Every field is assigned, but the region set and local-authority list are shared with the
     * original rather than duplicated, so changing their contents through either object is visible
     * in both.
     */
    public WeatherWarningZone copy() {
        WeatherWarningZone weatherWarningZone = new WeatherWarningZone();
        weatherWarningZone.mWarningId = this.mWarningId;
        weatherWarningZone.mRegionsEffected = this.mRegionsEffected;
        weatherWarningZone.mLocalAuthoritiesEffected = this.mLocalAuthoritiesEffected;
        weatherWarningZone.mWarningLevel = this.mWarningLevel;
        weatherWarningZone.mWarningLikelihood = this.mWarningLikelihood;
        weatherWarningZone.mWarningImpact = this.mWarningImpact;
        weatherWarningZone.mWarningZoneId = this.mWarningZoneId;
        return weatherWarningZone;
    }

    public String getWarningId() {
        return mWarningId;
    }

    public void setWarningId(String mWarningId) {
        this.mWarningId = mWarningId;
    }

    public Set<String> getRegionsEffected() {
        return mRegionsEffected;
    }

    public void setRegionsEffected(Set<String> mRegionsEffected) {
        this.mRegionsEffected = mRegionsEffected;
    }

    public List<RegionLocalAuthority> getLocalAuthoritiesEffected() {
        return mLocalAuthoritiesEffected;
    }

    public void setLocalAuthoritiesEffected(List<RegionLocalAuthority> mLocalAuthoritiesEffected) {
        this.mLocalAuthoritiesEffected = mLocalAuthoritiesEffected;
    }

    public String getWarningLevel() {
        return mWarningLevel;
    }

    /**
     * The level is kept only as text; no numeric rank is derived here, unlike setmWarningLevel in
     * WeatherWarning, so the level comparators there cannot be applied to zones.
     */
    public void setWarningLevel(String mWarningLevel) {
        this.mWarningLevel = mWarningLevel;
    }

    public String getWarningLikelihood() {
        return mWarningLikelihood;
    }

    public void setWarningLikelihood(String mWarningLikelihood) {
        this.mWarningLikelihood = mWarningLikelihood;
    }

    public String getWarningImpact() {
        return mWarningImpact;
    }

    public void setWarningImpact(String mWarningImpact) {
        this.mWarningImpact = mWarningImpact;
    }

    public String getWarningZoneId() {
        return mWarningZoneId;
    }

    public void setWarningZoneId(String zoneId) {
        mWarningZoneId = zoneId;
    }

}
