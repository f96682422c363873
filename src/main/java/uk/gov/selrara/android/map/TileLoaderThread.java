/*
 * Runs a background loop that turns map-layer requests from the activity into tile downloads for
 * the area currently on screen. Listener callbacks, called from outside this thread, only store
 * layer settings and set volatile flags. Every 500 ms the run loop reads those flags: a pending
 * clear is handled first, otherwise it computes the visible bounds and the region, then serves an
 * icon request before a layer request. Image tiles live in a static set that overlays read through
 * getGoogleTilesSet. Completed downloads fill in tile bitmaps and post delayed messages to the
 * update handler so the UI redraws.
 */
package uk.gov.selrara.android.map;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.alsato.android.lib.map.GoogleTile;
import com.alsato.android.lib.util.StringSupport;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.WeatherMapActivity;
import uk.gov.selrara.android.model.Site;
import uk.gov.selrara.android.model.TileImageForecastLayerService;
import uk.gov.selrara.android.parsers.TileIconForecastParser;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.Utils;

public class TileLoaderThread extends Thread {

    /**
     * Tiles of the current image layer that are in view. It is static, so every instance shares
     * it, and it is copy-on-write so another thread can iterate it while this loop adds and
     * removes tiles.
     */
    private static final CopyOnWriteArraySet<GoogleTile> gTiles = new CopyOnWriteArraySet<GoogleTile>();
    /**
     * Scratch set that loadLayerImages fills on each pass. sortOutLists or clearLayers empties it
     * again.
     */
    private static final Set<GoogleTile> gTilesTemp = new HashSet<GoogleTile>();

    private static final BlockingQueue<Runnable> iconParserQueue = new ArrayBlockingQueue<Runnable>(
            14);
    private static final ThreadPoolExecutor iconTileExecutor = new ThreadPoolExecutor(
            1, 2, 1000, TimeUnit.MILLISECONDS, iconParserQueue);
    private static TileIconForecastParser mTileIconRunnable;
    private final AQuery aq;

    // Variables used to calculate the bounding box of the device in latitude
    // and longitude
    private Projection mProj;
    /**
     * One less than the map view's zoom level, refreshed at the start of each loading pass and
     * used for both tile grids.
     */
    private int mZoomLevel;
    private double topLeftLat;
    private double bottomRightLat;
    private double topLeftLon;
    private double bottomRightLon;
    private Region mCurrentRegion;

    private final MapView mMapView;

    // the layer overlay
    private MecatorTilesOverlay forecastTilesOverlay = null;

    private SelraRaIconOverlay iconTileOverlay = null;

    private final WeatherMapActivity mActivity;

    private final Handler mUpdateHandler;

    private TileImageForecastLayerService mCurrentLayerService = null;
    private String mCurrentLayerBaseUrl = "";
    private String mCurrentLayerTimeStep = "";
    private String mCurrentLayerName = "";

    private String mCurrentIconBaseUrl = "";
    private String mCurrentIconTimeStep = "";
    private String mCurrentIconLayer = "";

    /**
     * Loop condition for run(); start sets it and stopRun clears it, and the loop exits only after
     * finishing its current pass and sleep.
     */
    private boolean run = false;

    private volatile boolean loading = false;

    /**
     * Set by the listener and reset by the run loop just before it loads, so several requests
     * arriving within one pass collapse into one load.
     */
    private volatile boolean requestLayer = false;
    private volatile boolean requestIcons = false;

    /**
     * Stays set after onClearLayers until the run loop handles it; while set, every
     * checkClearAndCancelSync call cancels outstanding downloads.
     */
    private volatile boolean mRequestClear = false;

    private final WeatherMapActivity.OnMapViewLayerListener mOnMapLayerListener = new WeatherMapActivity.OnMapViewLayerListener() {

        @Override
        public void onZoomChanged() {
        }

        @Override
        public void onRequestLayer() {
            QLog.d("Request layer refresh");
            requestLayer = true;
            // Drops any delayed MSG_UPDATE_FINISHED still pending from a previous load, so it cannot fire
            // after this new request.
            mUpdateHandler.removeMessages(WeatherMapActivity.MSG_UPDATE_FINISHED);
            mUpdateHandler.sendEmptyMessage(WeatherMapActivity.MSG_UPDATE_STARTED);

            // Restarts error counting for the new request, so failures from the previous one
            // cannot trigger an overflow cancel.
            TileErrorBuffer.get().clear();
        }

        @Override
        public void onRequestIcons() {
            QLog.d("Request icon refresh");
            // Cancels in-flight AQuery requests so stale icon downloads stop before the new ones
            // are queued.
            AjaxCallback.cancel();
            requestIcons = true;
            mUpdateHandler.removeMessages(WeatherMapActivity.MSG_UPDATE_FINISHED);
            mUpdateHandler.sendEmptyMessage(WeatherMapActivity.MSG_UPDATE_STARTED);

            TileErrorBuffer.get().clear();
        }

        @Override
        public void onClearLayers() {
            QLog.d("Clear layers");
            AjaxCallback.cancel();
            mRequestClear = true;
        }

        @Override
        public void onChangeImageLayer(String baseURL,
                TileImageForecastLayerService tile, String currentTimeStep,
                String currentSelectedLayer) {
            mCurrentLayerBaseUrl = baseURL;
            mCurrentLayerService = tile;
            mCurrentLayerTimeStep = currentTimeStep;
            mCurrentLayerName = currentSelectedLayer;

            TileErrorBuffer.get().clear();
            QLog.d("Change Layer, Name: " + currentSelectedLayer + " URL: "
                    + baseURL + " TimeStep: " + currentTimeStep);
        }

        @Override
        public void onChangeIconLayer(String baseUrl, String currentTimeStep,
                String selectedLayer) {
            AjaxCallback.cancel();
            // Needs setIconTileOverlay to have been called already, since the overlay is
            // dereferenced here without a null check.
            iconTileOverlay.requestClear();

            mCurrentIconBaseUrl = baseUrl;
            mCurrentIconTimeStep = currentTimeStep;
            mCurrentIconLayer = selectedLayer;

            TileErrorBuffer.get().clear();
            QLog.d("Change Layer: " + baseUrl + " TimeStep: "
                    + currentTimeStep + " Current layer: "
                    + mCurrentIconLayer);
        }
    };

    /**
     * When the error buffer reports too many failed tiles, all outstanding downloads are
     * cancelled.
     */
    private final TileErrorBuffer.TileErrorCallbacks mTileErrorCallback = new TileErrorBuffer.TileErrorCallbacks() {

        @Override
        public void onErrorOverflow(int errorCount) {
            AjaxCallback.cancel();
        }
    };

    /**
     * Constructor of TileLoaderThread. This will download all necessary map
     * tiles asynchronously in the background
     * 
     * @param activity
     * @param mapView
     * @param updateHandler
     */
    public TileLoaderThread(final WeatherMapActivity activity,
            final MapView mapView,
            final Handler updateHandler) {
        mActivity = activity;
        mMapView = mapView;
        aq = new AQuery(mActivity);
        iconTileExecutor
                .setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
        // From here on, the activity delivers layer requests to this thread through
        // mOnMapLayerListener.
        mActivity.setOnMapViewLayerListener(mOnMapLayerListener);
        mUpdateHandler = updateHandler;

        TileErrorBuffer.get().registerErrorListener(mTileErrorCallback);
    }

    @Override
    public synchronized void start() {
        run = true;
        // The first pass loads the image layer even if the activity has not asked for it yet.
        requestLayer = true;
        super.start();
    }

    public void stopRun() {
        run = false;
    }

    public CopyOnWriteArraySet<GoogleTile> getGoogleTilesSet() {
        return gTiles;
    }

    public void setForecastLayerOverlay(
            MecatorTilesOverlay forecastLayerOverlay) {
        this.forecastTilesOverlay = forecastLayerOverlay;
    }

    public void setIconTileOverlay(SelraRaIconOverlay iconTileOverlay) {
        this.iconTileOverlay = iconTileOverlay;
    }

    @Deprecated
    public void zoomLevelChanged(int newZoom) {
        if (mMapView != null) {
            // Uses the same zoom offset as populateTopLeftAndBottomRightLonAndLat.
            mZoomLevel = mMapView.getZoomLevel() - 1;
        }
    }

    @Override
    public void run() {

        while (run) {

            // Flag that loading is in progress
            loading = true;

            // A clear takes precedence over loading. The pending request flags are passed in, so
            // settings needed by a pending load survive, and the flags are not reset, so that load
            // runs on the next pass.
            if (checkClearAndCancelSync()) {
                mRequestClear = false;
                clearIcons(requestIcons);
                clearLayers(requestLayer);
            } else {
                if (requestIcons || requestLayer) {

                    // Compute the visible bounds and the current region
                    // before loading anything.
                    populateTopLeftAndBottomRightLonAndLat();
                    doUpdateRegionWeatherSite();

                    // With an invalid time step both requests are dropped; the activity is told,
                    // and any pending clear still cancels downloads.
                    if (!mActivity.isValidTimeStep()) {
                        mUpdateHandler.sendEmptyMessage(WeatherMapActivity.MSG_POST_TIMESTEP_INVALID);
                        checkClearAndCancelSync();
                        requestIcons = requestLayer = false;
                    }

                }

                // Only one kind of load runs per pass: with both flags set, icons go first and the
                // layer waits at least one 500 ms sleep.
                if (requestIcons) {
                    requestIcons = false;
                    loadTileIcons();
                    // The finished message is delayed by 2000 ms; a new request removes it through
                    // the listener before it fires.
                    mUpdateHandler.sendEmptyMessageDelayed(WeatherMapActivity.MSG_UPDATE_FINISHED, 2000);
                } else if (requestLayer) {
                    requestLayer = false;
                    loadLayerImages();
                    mUpdateHandler.sendEmptyMessageDelayed(WeatherMapActivity.MSG_UPDATE_FINISHED, 2000);
                }

            }

            // Mark not loading
            loading = false;
            // Checked again here so a clear requested during this pass cancels its downloads
            // without waiting for the next pass.
            checkClearAndCancelSync();
            SystemClock.sleep(500);

        }
        QLog.d("Tile Loader Thread stopped");
    }

    /**
     * Reports whether a clear is pending and, as a side effect, cancels all AQuery requests each
     * time it is true. The flag itself is reset only by run().
     */
    private final boolean checkClearAndCancelSync() {
        boolean clear = false;
        if (mRequestClear) {
            QLog.v("Async Requested to stop");
            AjaxCallback.cancel();
            clear = true;
        }

        return clear;
    }

    /**
     * Retrieving the top left and bottom right lon and lat of the map view.
     * This should be called first before pretty much everything as its
     * responsible to give the right co-ordinate to get the correct google tiles
     * and further computing.
     */
    private final void populateTopLeftAndBottomRightLonAndLat() {
        mProj = mMapView.getProjection();
        mZoomLevel = mMapView.getZoomLevel() - 1;
        // Pixel (0,0) is the view's top-left corner and (width,height) its bottom-right. E6
        // coordinates are divided by 1E6 to get degrees, so 51500000 becomes 51.5.
        topLeftLat = mProj.fromPixels(0, 0).getLatitudeE6() / 1E6;
        topLeftLon = mProj.fromPixels(0, 0).getLongitudeE6() / 1E6;
        bottomRightLat = mProj
                .fromPixels(mMapView.getWidth(), mMapView.getHeight())
                .getLatitudeE6() / 1E6;
        bottomRightLon = mProj
                .fromPixels(mMapView.getWidth(), mMapView.getHeight())
                .getLongitudeE6() / 1E6;
    }

    /*
     * This method loops through all the x and y co-ordinates of the icon
     * tiles in view, from top left to bottom right. It then creates the icon
     * tile url and passes it to parsers to be downloaded.
     */
    private final void loadTileIcons() {
        // Icons load only when the map zoom is 10 or less (mZoomLevel 9 or less), an overlay is
        // set, and base URL, time step and layer are all non-empty.
        if (mZoomLevel <= 9
                && iconTileOverlay != null
                && !StringSupport.isEmpty(mCurrentIconBaseUrl)
                && !StringSupport.isEmpty(mCurrentIconTimeStep)
                && !StringSupport.isEmpty(mCurrentIconLayer)) {
            QLog.d("Tiles: Start Run");

            // The substituted URL is stored back into the field, leaving only {X}, {Y} and {Z} for
            // parseTileIcons to fill.
            mCurrentIconBaseUrl = mCurrentIconBaseUrl.replace("{TimeStep}",
                    mCurrentIconTimeStep);

            int useThisZoomLevel = mZoomLevel;
            // mZoomLevel + 1 is the map's own zoom: at or below DEFAULT_TOP_ZOOM_ICON the icon
            // zoom is mZoomLevel. Above it, the icon zoom is one lower, so a map zoom one above
            // that constant gives icons two levels below the map.
            if (mZoomLevel + 1 <= WeatherMapActivity.DEFAULT_TOP_ZOOM_ICON) {
                useThisZoomLevel = mZoomLevel;
            } else {
                useThisZoomLevel = mZoomLevel - 1;
            }

            // Icon tile coordinates advance by this step rather than by 1, so the loops below move
            // a whole tile at a time.
            int tileStep = (int) SelraRaIconTile
                    .getTileSize(useThisZoomLevel);

            SelraRaIconTile topLeftTile = SelraRaIconTile
                    .getSelraRaIconTileFromCoords(topLeftLon, topLeftLat,
                            useThisZoomLevel, true);

            SelraRaIconTile bottomRightTile = SelraRaIconTile
                    .getSelraRaIconTileFromCoords(bottomRightLon,
                            bottomRightLat, useThisZoomLevel, false);

            // X grows to the east and icon Y shrinks from top to bottom, which is why y counts
            // down. Once a clear is pending, each column breaks at its first row, so no further
            // tiles are requested.
            for (int x = topLeftTile.getX(); x <= bottomRightTile.getX(); x += tileStep) {
                for (int y = topLeftTile.getY(); y >= bottomRightTile.getY(); y -= tileStep) {
                    if (checkClearAndCancelSync()) {
                        break;
                    }
                    parseTileIcons(x, y, useThisZoomLevel);
                }
            }

        }

    }

    /**
     * Static scratch buffer for the tile URL, reused for every icon tile.
     */
    private static String mTempTileString = "";

    /*
     * This method parses the icons from a given x, y and Z coordinate. It
     * creates a runnable to download and parse the icons.
     */
    private final void parseTileIcons(int lonX, int latY, int zoom) {

        mTempTileString = mCurrentIconBaseUrl;
        // For example, ".../{Z}/{X}/{Y}" with lonX 5, latY 12 and zoom 7 becomes ".../7/5/12".
        mTempTileString = mTempTileString
                .replace("{X}", String.valueOf(lonX))
                .replace("{Y}", String.valueOf(latY))
                .replace("{Z}", String.valueOf(zoom));

        QLog.v("Icon Tile Request: " + mTempTileString);

        mTileIconRunnable = TileIconForecastParser.getRunnableInstance(
                mActivity, this, mTempTileString, iconTileOverlay,
                mCurrentIconLayer);

        // The factory can return null, in which case no request is made for this tile.
        if (mTileIconRunnable != null) {
            try {
                // The runnable goes to AQuery's shared executor; if that pool rejects it, the tile
                // is logged and skipped rather than retried.
                AjaxCallback.execute(mTileIconRunnable);
            } catch (RejectedExecutionException e) {
                QLog.w(
                        "Tile Icon was rejected from the thread pool", e);
            }
        }

    }

    /*
     * This method creates the google tiles from the top left to bottom right
     * co-ordinates x tiles, y tiles, and zoom level
     */
    private final void loadLayerImages() {
        // Does nothing while a clear is pending or before any image layer has been chosen.
        if (!checkClearAndCancelSync() && mCurrentLayerService != null) {

            // This factory takes latitude first, unlike the icon tile lookup, which takes
            // longitude first.
            GoogleTile topLeftTile = GoogleTile
                    .getGoogleTileFromCoordinates(topLeftLat, topLeftLon,
                            mZoomLevel);
            GoogleTile bottomRightTile = GoogleTile
                    .getGoogleTileFromCoordinates(bottomRightLat, bottomRightLon,
                            mZoomLevel);

            // Google tile rows grow from top to bottom, so both loops count up. A top-left of
            // (10,20) and a bottom-right of (12,21) gives 3 × 2 = 6 tiles.
            for (int currCol = topLeftTile.getX(); currCol <= bottomRightTile.getX(); currCol++) {
                for (int currRow = topLeftTile.getY(); currRow <= bottomRightTile
                        .getY(); currRow++) {

                    // This is responsible for creating google Tiles.
                    GoogleTile newTile = new GoogleTile(currCol, currRow,
                            mZoomLevel, mCurrentLayerService.getmServiceName(),
                            mCurrentLayerTimeStep);
                    gTilesTemp.add(newTile);
                }

            }
            sortOutLists();

        }
    }

    /*
     * This method downloads the tiles in view that are not loaded yet and
     * removes the previously loaded tiles that are no longer in view.
     */
    private final void sortOutLists() {
        // Only tiles newly added to gTiles are downloaded; tiles already present keep their bitmap
        // and cost no request.
        for (final GoogleTile gTileTemp : gTilesTemp) {

            if (checkClearAndCancelSync()) {
                break;
            }

            if (gTiles.add(gTileTemp)) {
                AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>() {

                    @Override
                    public void callback(String url, Bitmap bm,
                            AjaxStatus status) {
                        QLog.d("Image downloaded: " + bm);
                        if (bm != null) {
                            QLog.d("Image downloaded: " + url);
                            gTileTemp.setImage(bm);
                            // Success and error reports feed TileErrorBuffer, whose overflow
                            // callback cancels every download.
                            TileErrorBuffer.get().success();

                            // Delay the update to at most once every 500
                            // milliseconds, so that we don't keep pushing
                            // it onto the UI thread.
                            mUpdateHandler.removeMessages(WeatherMapActivity.MSG_POST_MAP_INVALIDATE);
                            // Debounce: each success cancels the pending invalidate message, so only the
                            // last one within 500 ms reaches the handler.
                            mUpdateHandler.sendEmptyMessageDelayed(WeatherMapActivity.MSG_POST_MAP_INVALIDATE, 500);
                        } else {
                            TileErrorBuffer.get().error();
                        }
                    }

                };

                String url = mCurrentLayerService.buildUrl(
                        mCurrentLayerBaseUrl, gTileTemp.getX(),
                        gTileTemp.getY(), mZoomLevel, mCurrentLayerTimeStep);
                // 59 * 60000 ms is 59 minutes, the cache age up to which AQuery can serve this
                // tile without fetching it again.
                aq.ajax(url, Bitmap.class, 59 * 60000, cb);
            }
        }

        // Drops tiles that have left the view. The copy-on-write iterator is a snapshot, so
        // removing while iterating is allowed.
        for (GoogleTile gTile : gTiles) {
            if (!gTilesTemp.contains(gTile)) {
                gTiles.remove(gTile);
            }
        }

        gTilesTemp.clear();
        // The temp set is emptied first so the next pass starts fresh; then the overlay rebuilds
        // from the updated gTiles.
        reloadLayerIterator();
    }

    /*
     * This is responsible to identify the current region that is being viewed.
     */
    private final void doUpdateRegionWeatherSite() {
        // At the top layer zoom, or one level above it, the region is UK. Otherwise it is the
        // region of the site nearest the map centre, and if no site is found the region is left
        // unchanged.
        if (mMapView.getZoomLevel() != WeatherMapActivity.DEFAULT_TOP_ZOOM_LAYER
                && mMapView.getZoomLevel() != WeatherMapActivity.DEFAULT_TOP_ZOOM_LAYER + 1) {
            Site mNearestSiteToMapCenter = Utils.findNearestSite(mActivity,
                    mMapView.getMapCenter());

            if (mNearestSiteToMapCenter != null) {
                mCurrentRegion = mNearestSiteToMapCenter.getmRegion();

                mActivity.postUpdateCurrentRegion(mCurrentRegion);
            }
        } else {
            mActivity.postUpdateCurrentRegion(Region.UK);
        }

    }
    
    private final void reloadLayerIterator() {
        if (forecastTilesOverlay != null) {
            forecastTilesOverlay
                    .postReloadIterator(!TextUtils.isEmpty(mCurrentLayerName) ? mCurrentLayerName
                            : null);
        }
    }

    /*
     * This method is responsible to clear all the layer tiles
     */
    private void clearLayers(boolean isLayerRequested) {
        // Emptying both sets leaves the overlay with no tiles and makes the next layer load
        // download every visible tile again.
        gTilesTemp.clear();
        gTiles.clear();

        // If a layer load is pending its settings are kept so it can proceed; otherwise they are
        // wiped, and loadLayerImages then does nothing until a new layer is chosen.
        if (!isLayerRequested) {
            mCurrentLayerBaseUrl = "";
            mCurrentLayerTimeStep = "";
            mCurrentLayerService = null;
            mCurrentLayerName = "";
        }

        reloadLayerIterator();
    }

    /*
     * This method clears all the icons on the map
     */
    private void clearIcons(boolean isIconsRequested) {
        // Only the URL and time step are reset; the layer name is kept. The empty URL alone stops
        // loadTileIcons until onChangeIconLayer supplies new settings.
        if (!isIconsRequested) {
            mCurrentIconBaseUrl = "";
            mCurrentIconTimeStep = "";
        }

        if (iconTileOverlay != null) {
            iconTileOverlay.postClearNow();
        }
    }

}
