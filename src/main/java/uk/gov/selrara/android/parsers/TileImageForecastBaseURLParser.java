/*
 * Parses an XML feed of forecast map layers into a TileImageForecastLayers object using Android
 * SAX element listeners. The root Layers element holds BaseUrl entries, whose forServiceTimeFormat
 * attribute decides whether the text becomes the timesteps or the times base URL, and Layer
 * elements whose Service children carry a layer name, image format, timesteps and times. The
 * listeners fill one reusable layer and one reusable service in place, copy them into lists when
 * their elements close, and clear the scratch lists so the next element starts empty. A SAX error
 * gives null, while any other exception is reported to Flurry and the object as filled so far is
 * returned.
 */
package uk.gov.selrara.android.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.gov.selrara.android.model.TileImageForecastLayer;
import uk.gov.selrara.android.model.TileImageForecastLayerService;
import uk.gov.selrara.android.model.TileImageForecastLayers;
import uk.gov.selrara.android.utils.QLog;

public class TileImageForecastBaseURLParser  extends BaseParser {

    private static final String LAYERS = "Layers"; 
    private static final String BASEURL = "BaseUrl"; 
    private static final String BASEURLTYPE = "forServiceTimeFormat"; 
    private static final String BASEURLTIMESTEPS = "Timesteps"; 
    private static final String BASEURLTIMES = "Times"; 
    private static final String LAYER = "Layer"; 
    private static final String LAYERDISPLAYNAME = "displayName"; 
    private static final String SERVICE = "Service"; 
    private static final String SERVICENAME = "name"; 
    private static final String LAYERNAME = "LayerName"; 
    private static final String IMAGEFORMAT = "ImageFormat"; 
    private static final String TIMESTEPS = "Timesteps"; 
    private static final String TIMESTEPSDEFAULTTIME = "defaultTime"; 
    private static final String TIMESTEP = "Timestep"; 
    private static final String TIMES = "Times"; 
    private static final String TIME = "Time"; 
	
    /**
     * Set by the BaseUrl start listener and read by its end-text listener, so it always refers to
     * the BaseUrl element whose text is being routed.
     */
    private String currentBaseUrlAttributeType;

    public TileImageForecastBaseURLParser(String feedUrl) {
        super(feedUrl);
    }

	/**
	 * All listeners must be registered before Xml.parse runs; the locals are final so the
	 * anonymous listeners can share them as scratch state.
	 */
	public TileImageForecastLayers parse() {

		TileImageForecastLayers tileImageForecast = new TileImageForecastLayers();
		// A single instance is overwritten for every Layer and snapshotted with copy() on close;
		// without the copy every list entry would be this same object.
		final TileImageForecastLayer currentTileImageLayer = new TileImageForecastLayer();       
		final List<TileImageForecastLayer> tileImageLayers = new ArrayList<TileImageForecastLayer>();
		
		final TileImageForecastLayerService currentTileImageLayerService = new TileImageForecastLayerService();
		final List<TileImageForecastLayerService> tileImageLayerServices = new ArrayList<TileImageForecastLayerService>();
		
		final ArrayList<Integer> timeStepsList = new ArrayList<Integer>();
		final ArrayList<String> timesList = new ArrayList<String>();
		
		// Root level
		RootElement root = new RootElement(LAYERS);		
		
		// BaseURL, Layer, Service, Layername, Imageformat, Timesteps, Times
		Element baseUrl = root.getChild(BASEURL);
		Element layer = root.getChild(LAYER);	
		Element service = layer.getChild(SERVICE);		
		Element timeSteps = service.getChild(TIMESTEPS);
		Element times = service.getChild(TIMES);
		
		baseUrl.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				currentBaseUrlAttributeType = attributes.getValue(attributes.getIndex(BASEURLTYPE));
			}		
		});
		
		// Listeners fill this instance; the returned reference may be cleared on a parse error
		final TileImageForecastLayers layers = tileImageForecast;
		
		baseUrl.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
					// For example forServiceTimeFormat="Times" stores the text as the times base
					// URL; any value other than Timesteps or Times drops the text.
					if (currentBaseUrlAttributeType.equals(BASEURLTIMESTEPS)) {
						layers.setmBaseUrlTimesteps(body);
					} else if (currentBaseUrlAttributeType.equals(BASEURLTIMES)) {
						layers.setmBaseUrlTimes(body);
					}			
			}
		});
		
		root.setEndElementListener(new EndElementListener(){
			public void end() {
				 // Runs only when Layers closes, so a parse that stops early never attaches the
				 // layer list to the result.
				 layers.setmTileImageForecastLayers(tileImageLayers);
			}
		});

		
		layer.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				currentTileImageLayer.setmLayerDisplayName(attributes.getValue(attributes.getIndex(LAYERDISPLAYNAME)));
			}
		});
		
		layer.setEndElementListener(new EndElementListener(){
			public void end() {
				 // The services are copied before clear(), otherwise clearing would also empty the
				 // list the layer now holds.
				 List<TileImageForecastLayerService> tileImageLayerServicesCopy = new ArrayList<TileImageForecastLayerService>(tileImageLayerServices);
				 currentTileImageLayer.setmTileImageForecastLayerServices(tileImageLayerServicesCopy);
				 tileImageLayerServices.clear();
				 // The snapshot must be taken before the next Layer start overwrites the display
				 // name.
				 tileImageLayers.add(currentTileImageLayer.copy());						 
			}
		});	
		
		
		service.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				currentTileImageLayerService.setmServiceName(attributes.getValue(attributes.getIndex(SERVICENAME)));
			}
		});
		
		service.setEndElementListener(new EndElementListener(){
			public void end() {
				// The scratch service is never reset, so a Service lacking, say, Times keeps the
				// times of the previous service.
				tileImageLayerServices.add(currentTileImageLayerService.copy());
			}
		});
		
		service.getChild(LAYERNAME).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentTileImageLayerService.setmLayerName(body);
			}
		});
			
		service.getChild(IMAGEFORMAT).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentTileImageLayerService.setmImageFormat(body);
			}
		});
	
		timeSteps.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				currentTileImageLayerService.setmTimeStepDefaultTime(attributes.getValue(attributes.getIndex(TIMESTEPSDEFAULTTIME)));
			}
		});
		
		timeSteps.setEndElementListener(new EndElementListener(){
			public void end() {
				List<Integer> timeStepsListCopy = new ArrayList<Integer>(timeStepsList);
				// Copied before clear() for the same reason as the service list, so the stored
				// timesteps survive the next Timesteps element.
				currentTileImageLayerService.setmTimeSteps(timeStepsListCopy);
				timeStepsList.clear();
			}
		});
		
		timeSteps.getChild(TIMESTEP).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				// Text such as "3" becomes 3; non-integer text throws and aborts the rest of the
				// parse.
				timeStepsList.add(Integer.valueOf(body));
			}
		});
		
		times.setEndElementListener(new EndElementListener(){
			public void end() {
				List<String> timesListCopy = new ArrayList<String>(timesList);
				// Copied before clear(), as with the timesteps, so the service keeps its own list
				// of time strings.
				currentTileImageLayerService.setTimes(timesListCopy);
				timesList.clear();
			}
		});
		
		times.getChild(TIME).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				timesList.add(body);
			}
		});
		
		
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (SAXException e) {
			QLog.e("Parse tileimage failure",e);
			// On a SAX error the caller receives null, not a partial result.
			tileImageForecast = null;
		} catch (Exception e) {
			// Non-SAX failures, such as read errors or a failed number conversion, are logged to
			// Flurry, and the partly filled object is still returned.
			HashMap<String, String> flurryParameters = new HashMap<String,String>();
			flurryParameters.put("Error Message", "Problem Downloading Map Timesteps");
			FlurryAgent.onEvent("Error", flurryParameters);
			QLog.e("Parsing Failure",e);
		}
		return tileImageForecast;
	}
}
