/*
 * Parses a MetadataList document into one TileIconForecastTimeSteps per Metadata element, holding
 * its model type, created date, data date and set of TimeStep strings. A single mutable
 * TileIconForecastTimeSteps and a shared set collect values while an element is open. A copy is
 * added to the list when each Metadata element closes.
 */
package uk.gov.selrara.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xml.sax.SAXException;

import uk.gov.selrara.android.model.TileIconForecastTimeSteps;
import uk.gov.selrara.android.utils.QLog;

/**
 * 
 * Parser for downloading the time steps of the map icon tiles
 * 
 */
public class TileIconTimeStepsParser extends BaseParser {

	private static final String CREATEDDATE = "CreatedDate";
	private static final String MODELTYPE = "ModelType";
	private static final String TIMESTEPS = "TimeSteps";
	private static final String TIMESTEP = "TimeStep";
	private static final String METADATA = "Metadata";
	private static final String METADATALIST = "MetadataList";
	
	private static final String DATADATE = "DataDate";
	
	
	public TileIconTimeStepsParser(String feedUrl) {
		super(feedUrl);
	}

	public List<TileIconForecastTimeSteps> parse() {
		final List<TileIconForecastTimeSteps> forecastTimeSteps = new ArrayList<TileIconForecastTimeSteps>();
		final TileIconForecastTimeSteps currentForecastTimeSteps = new TileIconForecastTimeSteps();
		// The ordering is case-insensitive, so time steps that differ only in letter case count as
		// one; of "t1" and "T1", only the first one read is kept.
		final TreeSet<String> timeStepIntervals = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		RootElement root = new RootElement(METADATALIST);
		Element metadata = root.getChild(METADATA);
		Element timeSteps = metadata.getChild(TIMESTEPS);
		Element timeStep = timeSteps.getChild(TIMESTEP);

		final List<TileIconForecastTimeSteps> list = forecastTimeSteps;
		
		// This runs after all of the Metadata element's children, so the copy already includes the
		// time steps stored by the TimeSteps end listener.
		metadata.setEndElementListener(new EndElementListener() {
				public void end() {
					list.add(currentForecastTimeSteps.copy());
				}
			});

		metadata.getChild(MODELTYPE).setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					currentForecastTimeSteps.setmModelType(body);
				}
		});

		metadata.getChild(CREATEDDATE).setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					currentForecastTimeSteps.setmCreatedDate(body);
				}
		});
		
		metadata.getChild(DATADATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				QLog.i("DataDate " + body);
				currentForecastTimeSteps.setmDataDate(body);
			}
		});

		timeSteps.setEndElementListener(new EndElementListener() {
				public void end() {
					// Copies and then clears the shared set so the next TimeSteps block starts
					// empty. Because cloneSet is typed as Set, new TreeSet uses the Collection
					// constructor, so the stored set is in natural, case-sensitive order rather
					// than the case-insensitive order.
					Set<String> cloneSet = (Set<String>) timeStepIntervals.clone();
					timeStepIntervals.clear();
					currentForecastTimeSteps.setmTimeSteps(new TreeSet<String>(cloneSet));
				}
			});
		
		timeStep.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					QLog.i("body is " + body);
					timeStepIntervals.add(body);
				}
			});
		
		// A SAXException, such as from malformed XML, discards everything and returns null. A
		// Metadata element still open when any failure occurs is not added to the list.
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (SAXException e) {
			QLog.e("Parse timestep failure", e);
			return null;
		} catch (Exception e) {
			final Map<String, String> flurryParameters = new HashMap<String, String>();
			flurryParameters.put("Error Message", "Problem Downloading Map Timesteps" );
			FlurryAgent.onEvent("Error", flurryParameters);
			QLog.e("Parse timestep failure", e);
			// Other failures return whatever was parsed so far
		}
		return forecastTimeSteps;
	}		
}
