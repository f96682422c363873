/*
 * Downloads an icon tile of per-site forecasts, parses it into a TileIconForecast, fills in each
 * site's coordinates from SitesProvider and reports completion through a Handler.
 * getRunnableInstance first checks the application's tile cache. A cached tile triggers the
 * completion message at once and no parser is made; otherwise it returns a parser whose run()
 * parses the tile, looks up coordinates, caches the tile if it is absent and then sends the same
 * message. The static parse(Context, String) does the parse and the lookup synchronously, with no
 * caching or messaging. Parse failures are logged, counted in TileErrorBuffer and turned into a
 * null tile.
 */
package uk.gov.selrara.android.parsers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.map.FinishedParsingIconHandler;
import uk.gov.selrara.android.map.SelraRaIconOverlay;
import uk.gov.selrara.android.map.TileErrorBuffer;
import uk.gov.selrara.android.map.TileLoaderThread;
import uk.gov.selrara.android.model.TileIconForecast;
import uk.gov.selrara.android.model.TileIconSiteForecast;
import uk.gov.selrara.android.provider.SitesProvider;
import uk.gov.selrara.android.utils.QLog;

/**
 * 
 * Parser for tile forecast for icons
 * 
 */
public class TileIconForecastParser extends BaseParser implements Runnable {

	/**
	 * These are the element and attribute names of the tile XML, nested as ForecastList, Forecast,
	 * WeatherElements, WeatherElement.
	 */
	private static final String FORECASTLIST = "ForecastList";
	private static final String FORECAST = "Forecast";
	private static final String FORECASTSITEID = "siteId";
	private static final String FORECASTTIMESTEP = "timeStep";
	private static final String WEATHERELEMENTS = "WeatherElements";
	private static final String WEATHERELEMENT = "WeatherElement";
	private static final String WEATHERELEMENTUNITS = "uom";
	private static final String WEATHERELEMENTNAME = "name";

	/**
	 * These are the values of a WeatherElement's name attribute that the parser stores; elements
	 * with any other name are read but their values are ignored.
	 */
	protected static final String SIGNIFICANTWEATHER = "SignificantWeather";
	protected static final String WINDDIRECTION = "WindDirection";
	protected static final String MAXUVINDEX = "MaxUVIndex";
	protected static final String WINDSPEED = "WindSpeed";
	protected static final String GUSTSPEED = "GustSpeed";
	protected static final String SCREENTEMP = "ScreenTemperature";
	protected static final String FEELSLIKETEMP = "FeelsLikeTemperature";

	/**
	 * Holds the name of the WeatherElement currently open; it is set by that element's start
	 * listener and read by its end listener, and as an instance field it is shared by everything
	 * parse() does on this object.
	 */
	private String currentWeatherElementType;
	private String mUrl;
	/**
	 * Only the private constructor sets this handler and ctx, and run() uses both, so run() needs
	 * a parser obtained from getRunnableInstance.
	 */
	private Handler finishedParsingHandler = null;
	private String mCurrentIconLayer;
	


	/** Application context */
	private Context ctx;
	
	/**
	 * Accessor used to get an instance of this class ready to parse data.
	 * Always use this in preference to an explicit constructor. This method 
	 * ensures that the parser is instantiated if the feed does not exist in 
	 * the cache, or runs the callback if it does
	 * @param ctx Application context
	 * @param loaderThread Thread loading the data
	 * @param feedUrl Feed to load
	 * @param overlay Overlay on which the feed is bejng parsed
	 * @param currentIconLayer Layer in which the icon is configured
	 * @return A parser to run, or null if the tile is already cached
	 */
	public static TileIconForecastParser getRunnableInstance(Context ctx, 
			TileLoaderThread loaderThread, 
			String feedUrl, 
			SelraRaIconOverlay overlay,
			String currentIconLayer) {
		
		// Get the data element
		TileIconForecast tile = ApplicationSelraRa.getInstance().getTileIcon(feedUrl);
		
		// Instantiate a parser if it's not in the cache.
		TileIconForecastParser parser = null;
		
		// Create a handler which will be called when the tiles have been loaded. 
		FinishedParsingIconHandler handler = new FinishedParsingIconHandler(loaderThread, overlay, feedUrl);
		
		// A cached tile needs no download, so the handler is sent the completion message straight
		// away and null is returned; callers must check the result before running it.
		if (tile!=null) {
			sendMessage(handler, feedUrl, currentIconLayer);
			// Returns null if the parser is not required
		} else {
			// We need to go and load the tile
			parser = new TileIconForecastParser(ctx, feedUrl, currentIconLayer, overlay, handler);
		}
		
		return parser;
	}

	private TileIconForecastParser(Context ctx, 
			String feedUrl, 
			String currentIconLayer, 
			SelraRaIconOverlay overlay, 
			FinishedParsingIconHandler handler) {
		super(feedUrl);
		// Holds the application context, which run() later uses for the SitesProvider lookups.
		this.ctx = ctx.getApplicationContext();
		this.mUrl = feedUrl;
		this.finishedParsingHandler = handler;
		this.mCurrentIconLayer = currentIconLayer;
	}

	public TileIconForecastParser(String feedUrl) {
		super(feedUrl);
	}

	public TileIconForecast parse() {

		TileIconForecast tileIconForecast = new TileIconForecast();
		// One mutable site forecast is reused for every Forecast element, and it is copied into
		// the list when each element closes.
		final TileIconSiteForecast currentTileIconSiteForecast = new TileIconSiteForecast();
		final List<TileIconSiteForecast> tileIconForecasts = new ArrayList<TileIconSiteForecast>();

		RootElement root = new RootElement(FORECASTLIST);
		Element forecast = root.getChild(FORECAST);
		Element weatherElements = forecast.getChild(WEATHERELEMENTS);
		Element weatherElement = weatherElements.getChild(WEATHERELEMENT);

		final TileIconForecast result = tileIconForecast;
		
		// The list is attached only when ForecastList closes, and any failure before that makes
		// parse() return null instead of this object.
		root.setEndElementListener(new EndElementListener() {
				public void end() {
					result.setmTileIconSiteForecasts(tileIconForecasts);
				}
			});
		forecast.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					// siteId must be a decimal long, because it is later the key for the
					// SitesProvider lookup.
					currentTileIconSiteForecast.setSiteId(Long.parseLong(attributes.getValue(attributes.getIndex(FORECASTSITEID))));
					currentTileIconSiteForecast.setmTimeStep(attributes.getValue(attributes.getIndex(FORECASTTIMESTEP)));
				}
			});
		forecast.setEndElementListener(new EndElementListener() {
				public void end() {
					tileIconForecasts.add(currentTileIconSiteForecast.copy());
				}
			});
		weatherElement.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					// For a recognised name, the uom attribute is stored as that element's unit
					// before its text arrives.
					String nameAttValue = attributes.getValue(attributes.getIndex(WEATHERELEMENTNAME));
					if (nameAttValue.equals(SIGNIFICANTWEATHER)) {
						currentTileIconSiteForecast.setmSignificantWeatherUnit(attributes.getValue(attributes.getIndex(WEATHERELEMENTUNITS)));
						currentWeatherElementType = SIGNIFICANTWEATHER;
					} else if (nameAttValue.equals(WINDDIRECTION)) {
						currentTileIconSiteForecast.setmWindDirectionrUnit(attributes.getValue(attributes.getIndex(WEATHERELEMENTUNITS)));
						currentWeatherElementType = WINDDIRECTION;
					} else if (nameAttValue.equals(MAXUVINDEX)) {
						currentTileIconSiteForecast.setMaxUvIndexUnit(attributes.getValue(attributes.getIndex(WEATHERELEMENTUNITS)));
						currentWeatherElementType = MAXUVINDEX;
					} else if (nameAttValue.equals(WINDSPEED)) {
						currentTileIconSiteForecast.setmWindSpeedUnit(attributes.getValue(attributes.getIndex(WEATHERELEMENTUNITS)));
						currentWeatherElementType = WINDSPEED;
					} else if (nameAttValue.equals(GUSTSPEED)) {
						currentTileIconSiteForecast.setmGustSpeedUnit(attributes.getValue(attributes.getIndex(WEATHERELEMENTUNITS)));
						currentWeatherElementType = GUSTSPEED;
					} else if (nameAttValue.equals(SCREENTEMP)) {
						currentTileIconSiteForecast.setmScreemTemperatureUnit(attributes.getValue(attributes.getIndex(WEATHERELEMENTUNITS)));
						currentWeatherElementType = SCREENTEMP;
					} else if (nameAttValue.equals(FEELSLIKETEMP)) {
						currentTileIconSiteForecast.setmFeelsLikeTemperatureUnit(attributes.getValue(attributes.getIndex(WEATHERELEMENTUNITS)));
						currentWeatherElementType = FEELSLIKETEMP;
					}
					// The type always ends up as the raw name attribute, so an unrecognised name
					// matches no branch in the end listener and its text is dropped.
					currentWeatherElementType = nameAttValue;
				}
			});
		weatherElement.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					// Routes the element text to the value setter that matches the name recorded
					// by the start listener for this same element.
					if (currentWeatherElementType.equals(SIGNIFICANTWEATHER)) {
							currentTileIconSiteForecast.setmSignificantWeather(body);
					} else if (currentWeatherElementType.equals(WINDDIRECTION)) {
							currentTileIconSiteForecast.setmWindDirection(body);
					} else if (currentWeatherElementType.equals(MAXUVINDEX)) {
							currentTileIconSiteForecast.setmMaxUvIndex(body);
					} else if (currentWeatherElementType.equals(WINDSPEED)) {
							currentTileIconSiteForecast.setmWindSpeed(body);
					} else if (currentWeatherElementType.equals(GUSTSPEED)) {
							currentTileIconSiteForecast.setmGustSpeed(body);
					} else if (currentWeatherElementType.equals(SCREENTEMP)) {
							currentTileIconSiteForecast.setmScreenTemperature(body);
					} else if (currentWeatherElementType.equals(FEELSLIKETEMP)) {
							currentTileIconSiteForecast.setmFeelsLikeTemperature(body);
					}
				}
			});

		try {
			// temp for displaying response
			char[] buff = new char[0x10000];
			// Reads the full response in chunks of up to 65536 chars and logs it. read returns -1
			// at end of stream, which ends the loop, and a zero-length read appends nothing. The
			// parse below then calls getInputStream() again instead of reusing this reader.
			StringBuilder out = new StringBuilder();
			Reader in = new InputStreamReader(getInputStream());
			int read;
			do {
				read = in.read(buff, 0, buff.length);
				if (read>0) {
					out.append(buff, 0, read);
				}
			} while (read>=0);
			QLog.i("XMLLINE:" + out.toString());
			// end temp

			Xml.parse(getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (FileNotFoundException e) {
			// Each failure type logs its own message, but every one records an error in
			// TileErrorBuffer and makes parse() return null.
			QLog.e("Failed to download IconTile");
			handleException();
			tileIconForecast = null;
		} catch (IOException e) {
			QLog.e("Failed to download IconTile");
			handleException();
			tileIconForecast = null;
		} catch (SAXException e) {
			QLog.e("Failed to parse IconTile");
			handleException();
			tileIconForecast = null;
		} catch (Exception e) {
			QLog.e("Failed to get tile other");
			handleException();
			tileIconForecast = null;
		}
		return tileIconForecast;
	}
	
	/**
	 * Reports a tile failure to the global error buffer.
	 */
	private final void handleException() {
		TileErrorBuffer.get().error();
	}


	/**
	 * Parses the icon tile at the URL specified and looks up the
	 * coordinates of its sites.
	 * 
	 * @param ctx
	 * @param feedUrl
	 * @return The parsed tile, or null if parsing failed
	 */
	public static TileIconForecast parse(Context ctx, String feedUrl) {
		// This uses the public constructor, so the parser has no handler or stored context, and
		// the context for the coordinate lookup is passed in instead.
		TileIconForecastParser parser = new TileIconForecastParser(feedUrl);
		TileIconForecast tileIconForecast = parser.parse();
		if (tileIconForecast == null) {
			return null;
		}
		getSiteCoords(ctx, tileIconForecast);
		return tileIconForecast;
	}


	@Override
	public void run() {
		QLog.i("TileIconForecast parse url : " + mUrl);
		// Get the tile
		TileIconForecast tile = parse();
		// A null tile means parse() has already counted the error; nothing is cached and no
		// message is sent for this URL.
		if (tile != null) {
			// Get coords
			getSiteCoords(tile);
			// Cache the tile
			ApplicationSelraRa.getInstance().putTileIconIfAbsent(mUrl, tile);
			// The message is sent after caching, so the tile is already in the cache when the
			// handler receives it; the getSiteCoords result is not checked first.
			sendMessage(finishedParsingHandler, mUrl, mCurrentIconLayer);
		}
	}

	
	private boolean getSiteCoords(TileIconForecast tileIconForecast) {
		return TileIconForecastParser.getSiteCoords(this.ctx, tileIconForecast); 
	}

	private static boolean getSiteCoords(Context ctx, TileIconForecast tileIconForecast){
		// Queries SitesProvider once per site by appending the site id to CONTENT_URI, and copies
		// the first row's longitude and latitude, which are columns 0 and 1 in the order
		// requested. It stops at the first site with no row and returns false, leaving that site
		// and all later ones without coordinates; otherwise it returns true, including for an
		// empty list.
		for (TileIconSiteForecast tileIconSiteForecast : tileIconForecast.getmTileIconSiteForecasts()){
			Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(SitesProvider.CONTENT_URI, tileIconSiteForecast.getSiteId()), new String[] {"longitude","latitude"}, null, null, null);
			if (c != null && c.moveToNext()){
				double lon = c.getDouble(0);
				double lat = c.getDouble(1);				 
				tileIconSiteForecast.setLon(lon);
				tileIconSiteForecast.setLat(lat);
				c.close();
			} else {
				if (c != null) {
					c.close();
				}
				return false;
			}
		}
		return true;		
	}

	/**
	 * Notifies the given handler that the tile has been parsed. This involves 
	 * sending a message containing the tiles' URL and icon layer type.
	 * @param handler Handler to call back
	 * @param url
	 * @param currentIconLayer
	 */
	private static void sendMessage(Handler handler, String url,
			String currentIconLayer) {
		// Packs the URL and icon layer under fixed bundle keys and tags the message with
		// MSG_DOWNLOADED, so cached and freshly parsed tiles produce the same message.
		Message msg = handler.obtainMessage();
		Bundle bdl = new Bundle(2);
		bdl.putString("alsato_url", url);
		bdl.putString("alsato_icon_layer_type", currentIconLayer);
		msg.what = FinishedParsingIconHandler.MSG_DOWNLOADED;
		msg.setData(bdl);
		handler.sendMessage(msg);
	}
}
