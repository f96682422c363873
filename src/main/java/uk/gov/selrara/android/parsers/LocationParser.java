/*
 * Builds a list of Site objects from an XML document whose root xs holds one x element per site,
 * with each site's fields carried as single-letter attributes. Both parse methods wire the same
 * SAX listeners: the start listener fills a new Site from whichever attributes are present, and
 * the end listener appends a copy of it to the result list. One overload reads the feed URL given
 * to the constructor, and the other reads a file in the application assets and also gives every
 * site a region. Neither method throws: a failure is logged and the sites read before it are
 * returned.
 */
package uk.gov.selrara.android.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import uk.gov.selrara.android.model.Site;
import uk.gov.selrara.android.utils.QLog;

/**
 * 
 * Parser for downloading a list of locations
 * 
 */
public class LocationParser extends BaseParser {

	// XML tags for location list
	final static String XS = "xs";
	final static String X = "x";
	/**
	 * Each constant from here down names an attribute of an x element, which maps to the Site
	 * setter used in the start listener.
	 */
	final static String SITEID = "i";
	final static String SITENAME = "n";
	final static String SITETYPE = "t";
	final static String MAPZOOM = "z";
	final static String LATITUDE = "l";
	final static String LONGITUDE = "g";
	final static String REGION = "r";

	public LocationParser(String feedUrl) {
		super(feedUrl);
	}

	/**
	 * Parse the response to a list of Site objects
	 * 
	 * @return A list of Site objects
	 */
	public List<Site> parse() {
		// This is a single-element array so that the anonymous listeners, which can only capture
		// final locals, can replace the current Site at each new x element.
		final Site[] currentSite = new Site[1];
		RootElement root = new RootElement(XS);
		final List<Site> sites = new ArrayList<Site>();
		Element site = root.getChild(X);
		site.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				currentSite[0] = new Site();
				// getIndex returns -1 for an absent attribute and getValue(-1) returns null, so
				// each check leaves the matching Site field untouched when that attribute is
				// missing.
				if (attributes.getValue(attributes.getIndex(SITEID)) != null) {
					currentSite[0].setmSiteId(attributes.getValue(attributes
							.getIndex(SITEID)));
				}
				if (attributes.getValue(attributes.getIndex(SITENAME)) != null) {
					currentSite[0].setmSiteName(attributes.getValue(attributes
							.getIndex(SITENAME)));
				}
				if (attributes.getValue(attributes.getIndex(SITETYPE)) != null) {
					currentSite[0].setmSiteType(attributes.getValue(attributes
							.getIndex(SITETYPE)));
				}
				if (attributes.getValue(attributes.getIndex(MAPZOOM)) != null) {
					currentSite[0].setmMapZoom(attributes.getValue(attributes
							.getIndex(MAPZOOM)));
				}
				if (attributes.getValue(attributes.getIndex(LATITUDE)) != null) {
					currentSite[0].setmLatitude(attributes.getValue(attributes
							.getIndex(LATITUDE)));
				}
				if (attributes.getValue(attributes.getIndex(LONGITUDE)) != null) {
					currentSite[0].setmLongitude(attributes.getValue(attributes
							.getIndex(LONGITUDE)));
				}
				if (attributes.getValue(attributes.getIndex(REGION)) != null) {
					currentSite[0].setmRegion(attributes.getValue(attributes
							.getIndex(REGION)));
				}
			}
		});
		site.setEndElementListener(new EndElementListener() {
			public void end() {
				// This runs once per x element after its start listener, so currentSite[0] always
				// holds the Site built for this same element.
				sites.add(currentSite[0].copy());
			}

		});
		// Any exception, including malformed XML, is only logged, so the caller gets the sites
		// completed before the failure, or an empty list if there were none.
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root
					.getContentHandler());
		} catch (Exception e) {
			QLog.e("Parse location failure", e);
		}
		return sites;
	}

	/**
	 * Parse a sites file from the application assets to a list of Site
	 * objects
	 * 
	 * @return A list of Site objects
	 */
	public List<Site> parse(Context context, String sitesFilename) {
		// The listener setup is the same as in parse(); it differs only in the input source and
		// the region default below.
		final Site[] currentSite = new Site[1];
		RootElement root = new RootElement(XS);
		final List<Site> sites = new ArrayList<Site>();
		Element site = root.getChild(X);
		site.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				currentSite[0] = new Site();
				if (attributes.getValue(attributes.getIndex(SITEID)) != null) {
					currentSite[0].setmSiteId(attributes.getValue(attributes
							.getIndex(SITEID)));
				}
				if (attributes.getValue(attributes.getIndex(SITENAME)) != null) {
					currentSite[0].setmSiteName(attributes.getValue(attributes
							.getIndex(SITENAME)));
				}
				if (attributes.getValue(attributes.getIndex(SITETYPE)) != null) {
					currentSite[0].setmSiteType(attributes.getValue(attributes
							.getIndex(SITETYPE)));
				}
				if (attributes.getValue(attributes.getIndex(MAPZOOM)) != null) {
					currentSite[0].setmMapZoom(attributes.getValue(attributes
							.getIndex(MAPZOOM)));
				}
				if (attributes.getValue(attributes.getIndex(LATITUDE)) != null) {
					currentSite[0].setmLatitude(attributes.getValue(attributes
							.getIndex(LATITUDE)));
				}
				if (attributes.getValue(attributes.getIndex(LONGITUDE)) != null) {
					currentSite[0].setmLongitude(attributes.getValue(attributes
							.getIndex(LONGITUDE)));
				}
				if (attributes.getValue(attributes.getIndex(REGION)) != null) {
					currentSite[0].setmRegion(attributes.getValue(attributes
							.getIndex(REGION)));
				} else {
					// No region attribute: use the placeholder region
					currentSite[0].setmRegion("xx");
				}
			}
		});
		site.setEndElementListener(new EndElementListener() {
			public void end() {
				sites.add(currentSite[0].copy());
			}

		});
		try {
			Xml.parse(getInputStreamFromAssets(context, sitesFilename), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			QLog.e(e, e);
		}
		return sites;
	}
}
