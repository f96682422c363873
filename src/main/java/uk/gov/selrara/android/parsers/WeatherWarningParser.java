/*
 * Turns an XML weather warning feed into a flat list of WeatherWarning objects, using Android's
 * SAX element listeners. parse() registers listeners on a fixed, namespace-qualified element path
 * and then streams the input. Text listeners fill shared scratch objects, and end-element
 * listeners copy and clear them as each region, zone, zone list and warning closes. Regions fold
 * into their zone and zones into warnings: the zone at index 0 of a ZoneList fills the main
 * warning, and each further zone becomes a separate WeatherWarning. When an NSWWarning closes, the
 * main warning is appended first, followed by its extra zone warnings.
 */
package uk.gov.selrara.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;

import uk.gov.selrara.android.model.RegionLocalAuthority;
import uk.gov.selrara.android.model.WeatherWarning;
import uk.gov.selrara.android.model.WeatherWarningZone;

/**
 * Parses the weather warning feed into a list of weather warnings.
 */
public class WeatherWarningParser extends BaseParser {

    // These tags exists in major sub elements of the XML
    private static final String WARNINGLIST = "WarningList";
    /**
     * Container tags that form the element path built in parse(); several sit under a GML
     * "members" or "featureMembers" wrapper rather than directly under their parent.
     */
    private static final String NSWARNING = "NSWWarning";
    private static final String ZONELIST = "ZoneList";
    private static final String GMLMEMBERS = "members";
    private static final String ZONE = "Zone";
    private static final String REGIONLIST = "RegionList";
    private static final String REGION = "Region";
    private static final String GMLFEATUREMEMBERS = "featureMembers";
    private static final String AREA = "Area";

    // These tags exists in the XML
    private static final String CODE = "code";
    private static final String REGIONNAME = "regionName";
    private static final String ZONEWARNINGLEVEL = "warningLevel";
    private static final String ZONELIKELIHOOD = "likelihood";
    private static final String ZONEIMPACT = "impact";
    private static final String ZONEID = "zoneId";
    private static final String WARNINGLEVEL = "warningLevel";
    private static final String WARNINGIMPACT = "warningImpact";
    private static final String WARNINGLIKELIHOOD = "warningLikelihood";
    private static final String WARNINGTEXT = "warningText";
    private static final String FORECASTERTEXT = "forecasterText";
    private static final String SAFETYTEXT = "safetyText";
    private static final String WEATHER = "weather";
    private static final String CREATEDDATE = "createdDate";
    private static final String MODIFIEDDATE = "modifiedDate";
    private static final String VALIDFROM = "validFrom";
    private static final String VALIDTO = "validTo";
    private static final String WARNINGSTATUS = "status";
    private static final String WARNINGCLASS = "warningClass";
    private static final String WARNINGID = "warningId";
    private static final String AREANAME = "areaName";

    // GML attribute and namespaces
    private static final String WARNINGLISTID = "id";
    /**
     * Elements are matched by namespace URI plus local name, so both URIs must equal the feed's
     * exactly for any listener to fire.
     */
    private static final String DEFAULT_NAMESPACE = "http://www.selrara.gov.uk/xml/metoWarning";
    private static final String GML_NAMESPACE = "http://www.opengis.net/gml";
    /**
     * gml:id read from the root element; it is copied onto the main warning and onto every extra
     * zone warning.
     */
    private String mWarningListId;
    /**
     * Loop scratch for the ZoneList end listener; each holds only the zone or extra warning being
     * handled in the current iteration.
     */
    private WeatherWarningZone mWeatherWarningZone;
    private WeatherWarning mZoneWeatherWarning;
    /**
     * Extra warnings built for the second and later zones of the current NSWWarning; they are kept
     * here until that NSWWarning closes and are then moved into the result list. The field is
     * re-created at the start of each parse().
     */
    private ArrayList<WeatherWarning> mWeatherWarningZoneWarnings;
    /**
     * Code and name of the region being read; both are reset to "" when each Region closes, so a
     * region missing either element gets an empty value.
     */
    private String mRegionCode;
    protected String mRegionName;

    /**
     * Instantiates a new weather warning parser.
     * 
     * @param feedUrl
     *            the feed url
     */
    public WeatherWarningParser(final String feedUrl) {
        super(feedUrl);
    }

    /**
     * Parses the feed.
     * 
     * @return the list of warnings, or null if parsing failed
     */
    public List<WeatherWarning> parse() {
        // The scratch objects below are reused for every warning, zone and region, which is why
        // the end listeners copy them before clearing them.
        List<WeatherWarning> weatherWarnings = new ArrayList<WeatherWarning>();
        final WeatherWarning currentWeatherWarning = new WeatherWarning();
        final Set<String> regionsEffected = new HashSet<String>();
        final Set<String> localAuthoritiesEffectedTemp = new HashSet<String>();
        final List<RegionLocalAuthority> regionLocalAuthoritiesEffected = new ArrayList<RegionLocalAuthority>();
        final WeatherWarningZone currentWeatherWarningZone = new WeatherWarningZone();
        final List<WeatherWarningZone> weatherWarningZones = new ArrayList<WeatherWarningZone>();
        mWeatherWarningZoneWarnings = new ArrayList<WeatherWarning>();

        // Listeners only fire for elements at exactly these paths, e.g. areaName must sit under
        // Region/featureMembers/Area.
        RootElement root = new RootElement(DEFAULT_NAMESPACE, WARNINGLIST);
        Element nsWarning = root.getChild(GML_NAMESPACE, GMLMEMBERS)
                .getChild(DEFAULT_NAMESPACE, NSWARNING);
        Element zoneList = nsWarning.getChild(DEFAULT_NAMESPACE, ZONELIST);
        Element zone = zoneList.getChild(GML_NAMESPACE, GMLMEMBERS).getChild(
                DEFAULT_NAMESPACE, ZONE);
        Element regionList = zone.getChild(DEFAULT_NAMESPACE, REGIONLIST);
        Element region = regionList.getChild(GML_NAMESPACE, GMLMEMBERS)
                .getChild(DEFAULT_NAMESPACE, REGION);
        Element regionCode = region.getChild(DEFAULT_NAMESPACE, CODE);
        Element regionName = region.getChild(DEFAULT_NAMESPACE, REGIONNAME);
        Element areaName = region.getChild(GML_NAMESPACE, GMLFEATUREMEMBERS)
                .getChild(DEFAULT_NAMESPACE, AREA)
                .getChild(DEFAULT_NAMESPACE, AREANAME);

        // Runs once, when the root element opens, before any warning is read.
        root.setStartElementListener(new StartElementListener() {

            @Override
            public void start(final Attributes attributes) {
                // getIndex returns -1 when gml:id is absent, and the SAX getValue(-1) then yields
                // null, so the list id becomes null rather than failing.
                mWarningListId = attributes.getValue(attributes.getIndex(
                        GML_NAMESPACE, WARNINGLISTID));
                currentWeatherWarning.setmWarningListId(mWarningListId);
            }
        });

        // A final alias is needed for the anonymous listener, because weatherWarnings itself is
        // reassigned to null in the catch block below.
        final List<WeatherWarning> list = weatherWarnings;
        nsWarning.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {

                // A copy is stored because currentWeatherWarning is the one object that every
                // NSWWarning's listeners write into; storing the object itself would leave all
                // entries pointing at the last warning's values.
                list.add(currentWeatherWarning.copy());

                // For a warning with three zones, this adds the main warning and then two zone
                // warnings, giving three list entries.
                if (!mWeatherWarningZoneWarnings.isEmpty()) {
                    @SuppressWarnings("unchecked")
                    List<WeatherWarning> weatherWarningZoneWarningsCopy = (List<WeatherWarning>) mWeatherWarningZoneWarnings
                            .clone();
                    list.addAll(weatherWarningZoneWarningsCopy);
                    mWeatherWarningZoneWarnings.clear();
                }
            }
        });

        regionCode.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(final String body) {
                mRegionCode = body;
                // A set is used, so a region code repeated within one zone is kept only once.
                regionsEffected.add(body);
            }
        });

        regionName.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(final String body) {
                mRegionName = body;
            }
        });

        areaName.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(final String body) {
                // Area names collect across all Areas of the current Region and are turned into
                // one string when the Region closes.
                localAuthoritiesEffectedTemp.add(body);
            }
        });

        region.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // AbstractCollection.toString gives "[A, B]" and the substring strips the
                // brackets, giving "A, B"; an empty set gives "[]" and therefore "". The order
                // follows HashSet iteration, not the feed's order.
                String laString = localAuthoritiesEffectedTemp.toString();
                laString = laString.substring(1, laString.length() - 1);
                RegionLocalAuthority region = new RegionLocalAuthority(mRegionCode,
                        mRegionName, laString);
                regionLocalAuthoritiesEffected.add(region);
                // Clearing here keeps one region's area names out of the next region's string.
                localAuthoritiesEffectedTemp.clear();
                mRegionCode = "";
                mRegionName = "";
            }
        });

        // These four zone fields are written straight onto the shared zone object, which is copied
        // when the Zone closes.
        zone.getChild(DEFAULT_NAMESPACE, ZONEWARNINGLEVEL)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarningZone.setWarningLevel(body);
                    }
                });

        zone.getChild(DEFAULT_NAMESPACE, ZONELIKELIHOOD)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarningZone.setWarningLikelihood(body);
                    }
                });

        zone.getChild(DEFAULT_NAMESPACE, ZONEIMPACT).setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarningZone.setWarningImpact(body);
                    }
                });

        zone.getChild(DEFAULT_NAMESPACE, ZONEID).setEndTextElementListener(
                new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarningZone.setWarningZoneId(body);
                    }
                });

        zone.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                @SuppressWarnings("unchecked")
                Set<String> regionsEffectedCopy = (Set<String>) ((HashSet<String>) regionsEffected)
                        .clone();
                currentWeatherWarningZone.setRegionsEffected(regionsEffectedCopy);
                regionsEffected.clear();
                // The same copy-then-clear step applies to the region list, so each zone holds
                // only the regions read since the previous Zone closed.
                @SuppressWarnings("unchecked")
                List<RegionLocalAuthority> regionLocalAuthoritiesEffectedCopy = (List<RegionLocalAuthority>) ((ArrayList<RegionLocalAuthority>) regionLocalAuthoritiesEffected)
                        .clone();
                currentWeatherWarningZone
                        .setLocalAuthoritiesEffected(regionLocalAuthoritiesEffectedCopy);
                regionLocalAuthoritiesEffected.clear();
                // A copy is stored because currentWeatherWarningZone is reused for the next Zone.
                weatherWarningZones.add(currentWeatherWarningZone.copy());
            }
        });

        // Runs after every Zone of the list has closed, so weatherWarningZones holds exactly that
        // list's zones.
        zoneList.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                Iterator<WeatherWarningZone> iter = weatherWarningZones.iterator();
                while (iter.hasNext()) {
                    mWeatherWarningZone = iter.next();
                    // indexOf relies on WeatherWarningZone.equals; a zone found at index 0 sets
                    // the zone-derived fields of the main warning, and every other zone yields a
                    // separate warning.
                    if (weatherWarningZones.indexOf(mWeatherWarningZone) == 0) {
                        currentWeatherWarning.setmWarningLevel(mWeatherWarningZone
                                .getWarningLevel());
                        currentWeatherWarning
                                .setmWarningImpact(mWeatherWarningZone.getWarningImpact());
                        currentWeatherWarning
                                .setmWarningLikelihood(mWeatherWarningZone.getWarningLikelihood());
                        currentWeatherWarning.setWarningZoneId(mWeatherWarningZone
                                .getWarningZoneId());
                        currentWeatherWarning.setRegionsEffected(mWeatherWarningZone
                                .getRegionsEffected());
                        currentWeatherWarning
                                .setLocalAuthoritiesEffected(mWeatherWarningZone
                                        .getLocalAuthoritiesEffected());
                    } else {
                        // Create an additional warning for each additional
                        // warning zone.
                        mZoneWeatherWarning = new WeatherWarning();
                        mZoneWeatherWarning.setmWarningListId(mWarningListId);
                        mZoneWeatherWarning.setmWarningLevel(mWeatherWarningZone
                                .getWarningLevel());
                        mZoneWeatherWarning.setmWarningImpact(mWeatherWarningZone
                                .getWarningImpact());
                        mZoneWeatherWarning
                                .setmWarningLikelihood(mWeatherWarningZone
                                        .getWarningLikelihood());
                        mZoneWeatherWarning.setWarningZoneId(mWeatherWarningZone
                                .getWarningZoneId());
                        mZoneWeatherWarning.setRegionsEffected(mWeatherWarningZone
                                .getRegionsEffected());
                        mZoneWeatherWarning
                                .setLocalAuthoritiesEffected(mWeatherWarningZone
                                        .getLocalAuthoritiesEffected());
                        mWeatherWarningZoneWarnings.add(mZoneWeatherWarning);
                    }
                }
                // Cleared so that a later ZoneList does not reprocess these zones.
                weatherWarningZones.clear();
            }
        });

        // Warning-level fields go to the main warning and to any zone warnings already built.
        // Since those are created only when ZoneList closes, a field that comes before ZoneList in
        // the feed reaches only the main warning.
        nsWarning.getChild(DEFAULT_NAMESPACE, WARNINGTEXT)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmWarningText(body);
                        // addValueToZoneWarnings loops over the same list, so this check only
                        // skips a call that would make no change.
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(WARNINGTEXT, body);
                        }
                    }
                });

        nsWarning.getChild(DEFAULT_NAMESPACE, FORECASTERTEXT)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmForecastText(body);
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(FORECASTERTEXT, body);
                        }
                    }
                });

        nsWarning.getChild(DEFAULT_NAMESPACE, SAFETYTEXT)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmSafetyText(body);
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(SAFETYTEXT, body);
                        }
                    }
                });

        nsWarning.getChild(DEFAULT_NAMESPACE, WEATHER)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmWeatherType(body);
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(WEATHER, body);
                        }
                    }
                });

        nsWarning.getChild(DEFAULT_NAMESPACE, CREATEDDATE)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmCreatedDate(body);
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(CREATEDDATE, body);
                        }
                    }
                });

        nsWarning.getChild(DEFAULT_NAMESPACE, MODIFIEDDATE)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmModifiedDate(body);
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(MODIFIEDDATE, body);
                        }
                    }
                });

        nsWarning.getChild(DEFAULT_NAMESPACE, VALIDFROM)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmValidFrom(body);
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(VALIDFROM, body);
                        }
                    }
                });

        nsWarning.getChild(DEFAULT_NAMESPACE, VALIDTO)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmValidTo(body);
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(VALIDTO, body);
                        }
                    }
                });

        nsWarning.getChild(DEFAULT_NAMESPACE, WARNINGSTATUS)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmWarningStatus(body);
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(WARNINGSTATUS, body);
                        }
                    }
                });

        nsWarning.getChild(DEFAULT_NAMESPACE, WARNINGCLASS)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmWarningClass(body);
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(WARNINGCLASS, body);
                        }
                    }
                });

        nsWarning.getChild(DEFAULT_NAMESPACE, WARNINGID)
                .setEndTextElementListener(new EndTextElementListener() {

                    @Override
                    public void end(final String body) {
                        currentWeatherWarning.setmWarningId(body);
                        if (!mWeatherWarningZoneWarnings.isEmpty()) {
                            addValueToZoneWarnings(WARNINGID, body);
                        }
                    }
                });
        // The whole document is streamed through the listeners registered above, in document
        // order.
        try {
            Xml.parse(getInputStream(), Xml.Encoding.UTF_8,
                    root.getContentHandler());
        } catch (final Exception e) {
            // Any exception, whether from the stream or from malformed XML, discards the warnings
            // gathered so far and returns null instead of a partial list.
            weatherWarnings = null;
        }
        return weatherWarnings;
    }

    /**
     * Adds the value to zone warnings.
     * 
     * @param attributeName
     *            the attribute name
     * @param value
     *            the value
     */
    private void addValueToZoneWarnings(final String attributeName,
            final String value) {
        // The name is compared case-insensitively against the tag constants, and the matching
        // setter is applied to every pending zone warning. A name matching none of them changes
        // nothing; callers pass the constants themselves.
        Iterator<WeatherWarning> iter = mWeatherWarningZoneWarnings.iterator();
        while (iter.hasNext()) {
            WeatherWarning weatherWarning = iter.next();
            if (attributeName.equalsIgnoreCase(WARNINGTEXT)) {
                weatherWarning.setmWarningText(value);
            } else if (attributeName.equalsIgnoreCase(FORECASTERTEXT)) {
                weatherWarning.setmForecastText(value);
            } else if (attributeName.equalsIgnoreCase(SAFETYTEXT)) {
                weatherWarning.setmSafetyText(value);
            } else if (attributeName.equalsIgnoreCase(WEATHER)) {
                weatherWarning.setmWeatherType(value);
            } else if (attributeName.equalsIgnoreCase(CREATEDDATE)) {
                weatherWarning.setmCreatedDate(value);
            } else if (attributeName.equalsIgnoreCase(MODIFIEDDATE)) {
                weatherWarning.setmModifiedDate(value);
            } else if (attributeName.equalsIgnoreCase(VALIDFROM)) {
                weatherWarning.setmValidFrom(value);
            } else if (attributeName.equalsIgnoreCase(VALIDTO)) {
                weatherWarning.setmValidTo(value);
            } else if (attributeName.equalsIgnoreCase(WARNINGSTATUS)) {
                weatherWarning.setmWarningStatus(value);
            } else if (attributeName.equalsIgnoreCase(WARNINGCLASS)) {
                weatherWarning.setmWarningClass(value);
            } else if (attributeName.equalsIgnoreCase(WARNINGID)) {
                weatherWarning.setmWarningId(value);
            }
        }
    }
}
