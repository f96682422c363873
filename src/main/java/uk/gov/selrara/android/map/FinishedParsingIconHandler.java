/*
 * Receives a message on the app's main looper once an icon tile is ready, looks the tile up by its
 * URL in the application object, and turns each site forecast in it into an icon item on the
 * overlay given at construction. The static addToOverlay does the conversion and can also be
 * called directly with any overlay. The instance path also reports a success to the tile error
 * buffer. The layer name chosen by the sender travels in the message bundle and decides which
 * forecast field becomes each item's value and which drawable it shows.
 */
package uk.gov.selrara.android.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.GeoPoint;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.PreferencesConfig;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.model.TileIconForecast;
import uk.gov.selrara.android.model.TileIconSiteForecast;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.Utils;
import uk.gov.selrara.android.utils.WeatherDataHelper;

/**
 * A {@link Handler} to be notified when a tile has completed
 * downloading/parsing
 * 
 */
public class FinishedParsingIconHandler extends Handler {

private static final ApplicationSelraRa mApp = ApplicationSelraRa.get();
	
	/**
	 * Internal message code
	 */
	public static final int MSG_DOWNLOADED = 0x1;

	/**
	 * Message param containing the url of the tile
	 */
	public static final String MSG_EXTRA_URL = "alsato_url";

	/**
	 * Message param containing the icon layer type of the tile that
	 * was just parsed
	 */
	public static final String MSG_EXTRA_ICON_LAYER = "alsato_icon_layer_type";

	/**
	 * MapOverlay for this screen
	 */
	private final SelraRaIconOverlay overlay;

	
	/**
	 * Construct a handler that adds parsed icon tiles to the given overlay
	 * 
	 * @param tlThread
	 * @param overlayToSearch
	 * @param layerType
	 */
	public FinishedParsingIconHandler(final TileLoaderThread tlThread, final SelraRaIconOverlay overlayToSearch, final String layerType) {
		// Bound to the main looper, so handleMessage, and with it every overlay update, runs on
		// the UI thread whatever thread sends the message.
		super(mApp.getMainLooper());
		this.overlay = overlayToSearch;
	}

	public void handleDownloadedTile(final TileIconForecast tile, final String currentIconLayer) {

		// A URL with no stored tile gives null here and is ignored, so neither the overlay nor the
		// error buffer is touched.
		if (tile != null) {
			addToOverlay(tile, currentIconLayer);
			TileErrorBuffer.get().success();
		}
	}

	private void addToOverlay(final TileIconForecast tile, String currentIconLayer) {
		addToOverlay(this.overlay, tile, currentIconLayer);
	}

	public static void addToOverlay(SelraRaIconOverlay overlay, final TileIconForecast tile, final String currentIconLayer) {

		// Nothing is added, and nothing fails, for a missing overlay or tile or for a tile with no
		// sites.
		if (overlay == null || tile == null || tile.getmTileIconSiteForecasts().size() <= 0) {
			return;
		}

		SelraRaIconOverlayItem overlayItem;

		int zoomLevel = overlay.getMapZoom();

		for (TileIconSiteForecast siteForecast : tile.getmTileIconSiteForecasts()) {
			// Layer names match case-insensitively; an unrecognised name leaves the value at -1
			// and falls to the plain item branch below.
			int iconValue = -1;
			if (currentIconLayer.equalsIgnoreCase("Weather")) {
				iconValue = siteForecast.getmSignificantWeather();
			} else if (currentIconLayer.equalsIgnoreCase("Wind")) {
				iconValue = siteForecast.getmWindSpeed();
			} else if (currentIconLayer.equalsIgnoreCase("UV")) {
				iconValue = siteForecast.getmMaxUvIndex();
			} else if ("Temperature".equalsIgnoreCase(currentIconLayer)) {
				iconValue = ((int) siteForecast.getmScreenTemperature());
			}

			if ("Wind".equalsIgnoreCase(currentIconLayer)) {
				if (iconValue == 0) {
					// Coordinates go to micro-degrees truncated to int, e.g. latitude 51.5 becomes
					// 51500000. A zero wind speed gets the no-direction arrow instead of a bearing
					// arrow.
					overlayItem = new SelraRaIconOverlayItem(new GeoPoint((int) (siteForecast.getLat() * 1E6), (int) (siteForecast.getLon() * 1E6)), currentIconLayer, iconValue, R.drawable.map_wind_dir_nodir, zoomLevel);
				} else {
					overlayItem = new SelraRaIconOverlayItem(new GeoPoint((int) (siteForecast.getLat() * 1E6), (int) (siteForecast.getLon() * 1E6)), currentIconLayer, iconValue, WeatherDataHelper.getWindResIdFromBearing(siteForecast.getmWindDirection()), zoomLevel);
				}
			} else if ("Temperature".equalsIgnoreCase(currentIconLayer)) {
				QLog.i("SCREEN TEMP > "+siteForecast.getmScreenTemperature());
				QLog.i("SCREEN TEMP (iconval) > "+iconValue);
				// Rounds, whereas iconValue above truncates: a screen temperature of 12.6 shows as
				// 13 here, not 12.
				int temperature = (int) Math.round(siteForecast.getmScreenTemperature());
				QLog.i("SCREEN TEMP (round) > "+temperature);
				if(PreferencesConfig.getTemperatureUnit().equalsIgnoreCase("f")) {
					temperature = Math.round(Utils.getFahrenheitFromCelsius((float) siteForecast.getmScreenTemperature()));
				}	
				// Only the displayed number follows the Fahrenheit preference; the drawable is
				// always chosen from the rounded Celsius value.
				overlayItem = new SelraRaIconOverlayItem(new GeoPoint((int) (siteForecast.getLat() * 1E6), (int) (siteForecast.getLon() * 1E6)), currentIconLayer, temperature, WeatherDataHelper.getTempResIdFromTemp(mApp, Math.round(siteForecast.getmScreenTemperature())), zoomLevel);
			} else {
				overlayItem = new SelraRaIconOverlayItem(new GeoPoint((int) (siteForecast.getLat() * 1E6), (int) (siteForecast.getLon() * 1E6)), currentIconLayer, iconValue, zoomLevel);
			}
			// The overlay skips an item it already holds, then posts a repopulate and a map
			// redraw.
			overlay.addOverlayItem(siteForecast.getSiteId(), overlayItem);
		}
	}

	@Override
	public void handleMessage(Message msg) {

		// Other message codes are ignored.
		if (msg.what == MSG_DOWNLOADED) {
			final Bundle bdl = msg.getData();
			final String url = bdl.getString(MSG_EXTRA_URL);
			QLog.d("Final Icon Title URL: "+ mApp.getTileIcon(url));
			String currentIconLayer = bdl.getString(MSG_EXTRA_ICON_LAYER);
			handleDownloadedTile(mApp.getTileIcon(url), currentIconLayer);
		}
	}
}
