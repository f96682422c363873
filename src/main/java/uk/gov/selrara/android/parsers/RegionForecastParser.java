/*
 * Turns a namespaced regional forecast XML document into one RegionForecast. The root element's
 * attributes supply the region code and dates, each Period under FcstPeriods becomes a
 * RegionForecastPeriod, and each Paragraph inside a period becomes a RegionForecastParagraph
 * holding its title and text. The listeners share one mutable period, one mutable paragraph and
 * two accumulating lists, and they copy the mutable objects as each element closes so the next
 * element can reuse them. The period list is attached to the forecast only when FcstPeriods
 * closes.
 */
package uk.gov.selrara.android.parsers;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import uk.gov.selrara.android.model.RegionForecast;
import uk.gov.selrara.android.model.RegionForecastParagraph;
import uk.gov.selrara.android.model.RegionForecastPeriod;
import uk.gov.selrara.android.utils.QLog;

/**
 * Parser for downloading regional forecasts
 * 
 */
public class RegionForecastParser extends BaseParser {

	// Default namespace
	private static final String DEFAULT_NAMESPACE = "www.selrara.gov.uk/xml/metoRegionalFcst";

	// Regional forecast
	private static final String REGIONALFCST = "RegionalFcst";
	private static final String FCSTPERIODS = "FcstPeriods";
	private static final String PERIOD = "Period";

	// RegionalFcst attributes
	private static final String REGIONALFCSTID = "regionId";
	private static final String REGIONALFCSTCREATEDDATE = "createdOn";
	private static final String REGIONALFCSTISSUEDDATE = "issuedAt";

	// Period
	private static final String PERIODID = "id";
	private static final String PARAGRAPH = "Paragraph";

	// Paragraph
	private static final String PARAGRAPHTITLE = "title";

	public RegionForecastParser(String feedUrl) {
		super(feedUrl);
	}

	/**
	 * Parse the response to a regional forecast object
	 * 
	 * @return A RegionForecast object, or null if parsing failed
	 */
	public RegionForecast parse() {
		RegionForecast regionalForecast = new RegionForecast();
		final List<RegionForecastPeriod> regionFcstPeriods = new ArrayList<RegionForecastPeriod>();
		final RegionForecastPeriod regionFcstPeriodCurrent = new RegionForecastPeriod();
		final List<RegionForecastParagraph> regionParagraphs = new ArrayList<RegionForecastParagraph>();
		final RegionForecastParagraph regionParaCurrent = new RegionForecastParagraph();

		// Every element is matched in DEFAULT_NAMESPACE, so a document whose elements lack that
		// namespace matches nothing and yields a RegionForecast with no fields set.
		RootElement root = new RootElement(DEFAULT_NAMESPACE, REGIONALFCST);
		Element fcstPeriods = root.getChild(DEFAULT_NAMESPACE, FCSTPERIODS);
		Element period = fcstPeriods.getChild(DEFAULT_NAMESPACE, PERIOD);
		Element paragraph = period.getChild(DEFAULT_NAMESPACE, PARAGRAPH);

		final RegionForecast fcast = regionalForecast;
		root.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Absent attributes come back as null from getValue(-1), so a missing date or
				// region id is stored as null.
				fcast.setmCreatedDate(attributes.getValue(attributes
						.getIndex(REGIONALFCSTCREATEDDATE)));
				fcast.setmIssuedDate(attributes.getValue(attributes
						.getIndex(REGIONALFCSTISSUEDDATE)));
				fcast.setmRegionCode(attributes.getValue(attributes
						.getIndex(REGIONALFCSTID)));
			}
		});
		fcstPeriods.setEndElementListener(new EndElementListener() {
			public void end() {
				fcast.setmRegionForecastPeriods(regionFcstPeriods);
			}
		});

		period.setElementListener(new ElementListener() {
			public void end() {
				// The paragraph list is cloned before it is cleared, so the period keeps its own
				// paragraphs while the shared list starts empty for the next Period. Example: two
				// paragraphs in period one and one in period two give stored lists of sizes 2 and
				// 1.
				List<RegionForecastParagraph> tmp = (List<RegionForecastParagraph>)((ArrayList<RegionForecastParagraph>)regionParagraphs).clone();
				regionFcstPeriodCurrent.setmRegionParagraphs(tmp);
				regionParagraphs.clear();
				regionFcstPeriods.add(regionFcstPeriodCurrent.copy());
			}

			public void start(Attributes attributes) {
				regionFcstPeriodCurrent.setmPeriodId(attributes
						.getValue(attributes.getIndex(PERIODID)));
			}
		});
		paragraph.setTextElementListener(new TextElementListener() {
			public void end(String body) {
				regionParaCurrent.setmRegionParagraph(body);
				// The copy is needed because regionParaCurrent is reused; adding the object itself
				// would leave every entry pointing at the last paragraph parsed.
				regionParagraphs.add(regionParaCurrent.copy());
			}

			public void start(Attributes attributes) {
				regionParaCurrent.setmRegionParagrphTitle(attributes
						.getValue(attributes.getIndex(PARAGRAPHTITLE)));
			}
		});

		// On any failure the partly built forecast is discarded and null is returned, so callers
		// must check for null.
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root
					.getContentHandler());
		} catch (Exception e) {
			QLog.e("Parse region forecast failure", e);
			regionalForecast = null;
		}
		return regionalForecast;
	}
}
