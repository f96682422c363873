/*
 * Holds one weather warning as strings and derives sorting values from some of them. Setting the
 * weather type fills the enum type, and setting the level fills a numeric rank. Setting the
 * valid-from and valid-to strings parses them into Date objects through DateSupport with the full
 * ISO 8601 format. Three nested comparators sort warnings by type ordinal, by rank with the
 * highest first, or by start date and then rank. Each comparator reads these derived values, so
 * the matching setters must have run on every warning before a list is sorted.
 */
package uk.gov.selrara.android.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import uk.gov.selrara.android.utils.DateSupport;

public class WeatherWarning {

    /**
     * Declaration order sets each constant's ordinal, from RAIN at 0 to FOG at 4, and
     * WeatherWarningTypeComparator sorts by that ordinal, so reordering the constants changes the
     * sort order.
     */
    public enum WEATHER_WARNING_TYPE {
        WEATHER_WARNING_TYPE_RAIN("rain"), WEATHER_WARNING_TYPE_WIND("wind"), WEATHER_WARNING_TYPE_SNOW("snow"), WEATHER_WARNING_TYPE_ICE("ice"), WEATHER_WARNING_TYPE_FOG("fog");

        /**
         * Lower-case label for the type, separate from the upper- or mixed-case text that
         * setmWeatherType matches against.
         */
        private final String weatherTypeString;

        private WEATHER_WARNING_TYPE(String weatherTypeString) {
            this.weatherTypeString = weatherTypeString;
        }

        public String getWeatherTypeString() {
            return weatherTypeString;
        }
    }

    /**
     * setmWarningLevel gives a numeric rank only to the YELLOW, AMBER and RED texts; GREEN and
     * GREY leave the rank unchanged.
     */
    public static final String WARNING_LEVEL_GREEN = "GREEN";
    public static final String WARNING_LEVEL_YELLOW = "YELLOW";
    public static final String WARNING_LEVEL_AMBER = "AMBER";
    public static final String WARNING_LEVEL_RED = "RED";
    public static final String WARNING_LEVEL_GREY = "GREY";

    private String mWarningListId;
    private String mWarningId;
    private Set<String> mRegionsEffected;
    private List<RegionLocalAuthority> mLocalAuthoritiesEffected;
    private String mWarningText;
    private String mForecastText;
    private String mSafetyText;
    private String mWeatherType;
    private String mCreatedDate;
    private String mModifiedDate;
    private String mValidFrom;
    private String mValidTo;
    private String mWarningStatus;
    private String mWarningLevel;
    private String mWarningClass;
    private String mWarningLikelihood;
    private String mWarningImpact;
    private String mWarningZoneId;
    /**
     * Derived from mWeatherType by setmWeatherType; stays null until a recognised type string is
     * set.
     */
    private WEATHER_WARNING_TYPE mWarningType;

    /**
     * Parsed forms of mValidFrom and mValidTo, filled by their string setters and read by
     * WeatherWarningDateThenLevelComparator.
     */
    private Date mValidFromDate;
    private Date mValidToDate;

    /**
     * Rank derived from mWarningLevel: 0 for yellow, 1 for amber, 2 for red; an int field starts
     * at 0, the same as yellow.
     */
    private int mWarningLevelVal;

    /**
     * Only the string and collection fields are assigned. In the copy, mWarningType, both Date
     * fields and mWarningLevelVal keep their defaults (null and 0), because the derived-value
     * setters are bypassed. The set and list are shared by reference, so changing their contents
     * affects both objects.
     */
    public WeatherWarning copy() {
        WeatherWarning weatherWarn = new WeatherWarning();
        weatherWarn.mWarningListId = this.mWarningListId;
        weatherWarn.mWarningId = this.mWarningId;
        weatherWarn.mRegionsEffected = this.mRegionsEffected;
        weatherWarn.mLocalAuthoritiesEffected = this.mLocalAuthoritiesEffected;
        weatherWarn.mWarningText = this.mWarningText;
        weatherWarn.mForecastText = this.mForecastText;
        weatherWarn.mSafetyText = this.mSafetyText;
        weatherWarn.mWeatherType = this.mWeatherType;
        weatherWarn.mCreatedDate = this.mCreatedDate;
        weatherWarn.mModifiedDate = this.mModifiedDate;
        weatherWarn.mValidFrom = this.mValidFrom;
        weatherWarn.mValidTo = this.mValidTo;
        weatherWarn.mWarningStatus = this.mWarningStatus;
        weatherWarn.mWarningLevel = this.mWarningLevel;
        weatherWarn.mWarningClass = this.mWarningClass;
        weatherWarn.mWarningLikelihood = this.mWarningLikelihood;
        weatherWarn.mWarningImpact = this.mWarningImpact;
        weatherWarn.mWarningZoneId = this.mWarningZoneId;
        return weatherWarn;
    }

    public String getmWarningListId() {
        return mWarningListId;
    }

    public void setmWarningListId(String mWarningListId) {
        this.mWarningListId = mWarningListId;
    }

    public String getmWarningId() {
        return mWarningId;
    }

    public void setmWarningId(String mWarningId) {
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

    public String getmWarningText() {
        return mWarningText;
    }

    public void setmWarningText(String mWarningText) {
        this.mWarningText = mWarningText;
    }

    public String getmForecastText() {
        return mForecastText;
    }

    public void setmForecastText(String mForecastText) {
        this.mForecastText = mForecastText;
    }

    public String getmSafetyText() {
        return mSafetyText;
    }

    public void setmSafetyText(String mSafetyText) {
        this.mSafetyText = mSafetyText;
    }

    public String getmWeatherType() {
        return mWeatherType;
    }

    public void setmWeatherType(String mWeatherType) {
        this.mWeatherType = mWeatherType;

        // Matching ignores case, so "Snow" gives the SNOW constant; any unmatched text leaves
        // mWarningType as it was. A null argument throws NullPointerException here, after the
        // string field has already been stored.
        if (mWeatherType.equalsIgnoreCase("RAIN")) {
            this.setWarningType(WEATHER_WARNING_TYPE.WEATHER_WARNING_TYPE_RAIN);
        }
        else if (mWeatherType.equalsIgnoreCase("SNOW")) {
            this.setWarningType(WEATHER_WARNING_TYPE.WEATHER_WARNING_TYPE_SNOW);
        }
        else if (mWeatherType.equalsIgnoreCase("FOG")) {
            this.setWarningType(WEATHER_WARNING_TYPE.WEATHER_WARNING_TYPE_FOG);
        }
        else if (mWeatherType.equalsIgnoreCase("ICE")) {
            this.setWarningType(WEATHER_WARNING_TYPE.WEATHER_WARNING_TYPE_ICE);
        }
        else if (mWeatherType.equalsIgnoreCase("WIND")) {
            this.setWarningType(WEATHER_WARNING_TYPE.WEATHER_WARNING_TYPE_WIND);
        }

    }

    public String getmCreatedDate() {
        return mCreatedDate;
    }

    public void setmCreatedDate(String mCreatedDate) {
        this.mCreatedDate = mCreatedDate;
    }

    public String getmModifiedDate() {
        return mModifiedDate;
    }

    public void setmModifiedDate(String mModifiedDate) {
        this.mModifiedDate = mModifiedDate;
    }

    public String getmValidFrom() {
        return mValidFrom;
    }

    public void setmValidFrom(String mValidFrom) {
        this.mValidFrom = mValidFrom;
        // Assigns the field directly, while setmValidTo goes through setValidToDate; both end with
        // the parsed Date stored, so setValidFromDate and setValidToDate can overwrite it
        // independently of the strings.
        mValidFromDate = DateSupport.stringToDate(mValidFrom, DateSupport.ISO8601_FULL_DATE_FORMAT);
    }

    public String getmValidTo() {
        return mValidTo;
    }

    public void setmValidTo(String mValidTo) {
        this.mValidTo = mValidTo;
        setValidToDate(DateSupport.stringToDate(mValidTo, DateSupport.ISO8601_FULL_DATE_FORMAT));
    }

    public String getmWarningStatus() {
        return mWarningStatus;
    }

    public void setmWarningStatus(String mWarningStatus) {
        this.mWarningStatus = mWarningStatus;
    }

    public String getmWarningLevel() {
        return mWarningLevel;
    }

    public void setmWarningLevel(String mWarningLevel) {
        this.mWarningLevel = mWarningLevel;
        // Example: "Amber" gives rank 1. Any other text, including GREEN or GREY, keeps the
        // previous rank, which is 0 on a new object. A null level throws NullPointerException
        // after the string field is stored.
        if (mWarningLevel.equalsIgnoreCase("YELLOW")) {
            this.setWarningLevelVal(0);
        }
        else if (mWarningLevel.equalsIgnoreCase("AMBER")) {
            this.setWarningLevelVal(1);
        }
        else if (mWarningLevel.equalsIgnoreCase("RED")) {
            this.setWarningLevelVal(2);
        }
    }

    public String getmWarningClass() {
        return mWarningClass;
    }

    public void setmWarningClass(String mWarningClass) {
        this.mWarningClass = mWarningClass;
    }

    public String getmWarningLikelihood() {
        return mWarningLikelihood;
    }

    public void setmWarningLikelihood(String mWarningLikelihood) {
        this.mWarningLikelihood = mWarningLikelihood;
    }

    public String getmWarningImpact() {
        return mWarningImpact;
    }

    public void setmWarningImpact(String mWarningImpact) {
        this.mWarningImpact = mWarningImpact;
    }

    public String getWarningZoneId() {
        return mWarningZoneId;
    }

    public void setWarningZoneId(String zoneId) {
        mWarningZoneId = zoneId;
    }

    public void setWarningType(WEATHER_WARNING_TYPE mWarningType) {
        this.mWarningType = mWarningType;
    }

    public WEATHER_WARNING_TYPE getWarningType() {
        return mWarningType;
    }

    public void setWarningLevelVal(int mWarningLevelVal) {
        this.mWarningLevelVal = mWarningLevelVal;
    }

    public int getWarningLevelVal() {
        return mWarningLevelVal;
    }

    public void setValidFromDate(Date mValidFromDate) {
        this.mValidFromDate = mValidFromDate;
    }

    public Date getValidFromDate() {
        return mValidFromDate;
    }

    public void setValidToDate(Date mValidToDate) {
        this.mValidToDate = mValidToDate;
    }

    public Date getValidToDate() {
        return mValidToDate;
    }

    @Override
    public String toString() {
        // Fields that are null are left out of the text. The local-authority list is never
        // printed, and mWarningLevelVal is always appended last without a trailing separator.
        StringBuilder builder = new StringBuilder();
        builder.append("WeatherWarning [");
        if (mWarningListId != null) {
            builder.append("mWarningListId=").append(mWarningListId).append(", ");
        }
        if (mWarningId != null) {
            builder.append("mWarningId=").append(mWarningId).append(", ");
        }
        if (mRegionsEffected != null) {
            builder.append("mRegionsEffected=").append(mRegionsEffected).append(", ");
        }
        if (mWarningText != null) {
            builder.append("mWarningText=").append(mWarningText).append(", ");
        }
        if (mForecastText != null) {
            builder.append("mForecastText=").append(mForecastText).append(", ");
        }
        if (mSafetyText != null) {
            builder.append("mSafetyText=").append(mSafetyText).append(", ");
        }
        if (mWeatherType != null) {
            builder.append("mWeatherType=").append(mWeatherType).append(", ");
        }
        if (mCreatedDate != null) {
            builder.append("mCreatedDate=").append(mCreatedDate).append(", ");
        }
        if (mModifiedDate != null) {
            builder.append("mModifiedDate=").append(mModifiedDate).append(", ");
        }
        if (mValidFrom != null) {
            builder.append("mValidFrom=").append(mValidFrom).append(", ");
        }
        if (mValidFromDate != null) {
            builder.append("mValidFromDate=").append(mValidFromDate).append(", ");
        }
        if (mValidTo != null) {
            builder.append("mValidTo=").append(mValidTo).append(", ");
        }
        if (mValidToDate != null) {
            builder.append("mValidToDate=").append(mValidToDate).append(", ");
        }
        if (mWarningStatus != null) {
            builder.append("mWarningStatus=").append(mWarningStatus).append(", ");
        }
        if (mWarningLevel != null) {
            builder.append("mWarningLevel=").append(mWarningLevel).append(", ");
        }
        if (mWarningClass != null) {
            builder.append("mWarningClass=").append(mWarningClass).append(", ");
        }
        if (mWarningLikelihood != null) {
            builder.append("mWarningLikelihood=").append(mWarningLikelihood).append(", ");
        }
        if (mWarningImpact != null) {
            builder.append("mWarningImpact=").append(mWarningImpact).append(", ");
        }
        if (mWarningZoneId != null) {
            builder.append("mWarningZoneId=").append(mWarningZoneId).append(", ");
        }
        if (mWarningType != null) {
            builder.append("mWarningType=").append(mWarningType).append(", ");
        }
        builder.append("mWarningLevelVal=").append(mWarningLevelVal);
        builder.append("]");
        return builder.toString();
    }

    public static class WeatherWarningTypeComparator implements Comparator<WeatherWarning> {
        @Override
        public int compare(WeatherWarning lhs, WeatherWarning rhs) {
            // Orders by enum ordinal, so RAIN sorts before WIND, SNOW, ICE and FOG. A warning
            // whose type was never recognised has a null type and makes this line throw
            // NullPointerException.
            return Integer.valueOf(lhs.getWarningType().ordinal()).compareTo(rhs.getWarningType().ordinal());
        }

    }

    public static class WeatherWarningLevelComparator implements Comparator<WeatherWarning> {
        @Override
        public int compare(WeatherWarning lhs, WeatherWarning rhs) {
            // Arguments are compared in reverse, which gives descending rank. Example: lhs amber
            // (1) and rhs red (2) compute 2 compared with 1, a positive result, so red sorts
            // first.
            return Integer.valueOf(rhs.getWarningLevelVal()).compareTo(lhs.getWarningLevelVal());
        }

    }

    public static class WeatherWarningDateThenLevelComparator implements Comparator<WeatherWarning> {
        @Override
        public int compare(WeatherWarning lhs, WeatherWarning rhs) {
            // Start strings are compared ignoring case; when equal, the higher rank comes first.
            // Ranks are limited to 0 to 2, so the subtraction cannot overflow. Example: lhs yellow
            // 0 and rhs red 2 give signum(2) = 1, so red sorts ahead.
            if (lhs.getmValidFrom().equalsIgnoreCase(rhs.getmValidFrom())) {
                return Integer.signum(rhs.getWarningLevelVal() - lhs.getWarningLevelVal());
            }
            else {
                // Different start strings fall back to ascending parsed Date order, so the earlier
                // start sorts first; two different strings that parse to the same instant compare
                // as equal here.
                return lhs.getValidFromDate().compareTo(rhs.getValidFromDate());
            }

        }
    }

}
