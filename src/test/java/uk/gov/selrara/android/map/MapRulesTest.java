/*
 * Checks the map's rules without opening the activity. It covers wind bearings turned into arrow
 * drawables, coordinates turned into image tiles and icon tiles, and zoom levels that
 * MapLocationChangeListener snaps to its allowed list.
 */
package uk.gov.selrara.android.map;

import static org.junit.Assert.*;

import com.alsato.android.lib.map.GoogleTile;
import com.alsato.android.lib.map.motion.ZoomEvent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.gov.selrara.android.R;
import uk.gov.selrara.android.utils.WeatherDataHelper;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

	@Test
	public void windArrowsPointToTheNearestOfSixteenSectors() {
		// Sixteen sectors are 22.5 degrees wide, so north reaches 11.25 degrees on either side. 11
		// stays north and 12 is NNE. 200 is nearest SSW at 202.5, 340 is nearest NNW at 337.5, and
		// 350 is north again because it lies within 11.25 of 360.
		assertEquals(R.drawable.map_wind_dir_n, WeatherDataHelper.getWindResIdFromBearing("0"));
		assertEquals(R.drawable.map_wind_dir_n, WeatherDataHelper.getWindResIdFromBearing("11"));
		assertEquals(R.drawable.map_wind_dir_nne, WeatherDataHelper.getWindResIdFromBearing("12"));
		assertEquals(R.drawable.map_wind_dir_ssw, WeatherDataHelper.getWindResIdFromBearing("200"));
		assertEquals(R.drawable.map_wind_dir_nnw, WeatherDataHelper.getWindResIdFromBearing("340"));
		assertEquals(R.drawable.map_wind_dir_n, WeatherDataHelper.getWindResIdFromBearing("350"));
	}

	@Test
	public void imageTilesFollowTheWebMapGridWithinTheUkBox() {
		// At zoom 5 the grid is 32 by 32. x = floor((-0.12 + 180) / 360 * 32) = 15, and the
		// Mercator y of 51.5 N is about 10.6, which floors to 10. Tile 15 spans longitude -11.25
		// to 0, given in microdegrees.
		GoogleTile london = GoogleTile.getGoogleTileFromCoordinates(51.5, -0.12, 5);
		assertEquals(15, london.getX());
		assertEquals(10, london.getY());
		assertEquals(new GeoPoint(55776573, -11250000), london.getTopLeftCoordinates());
		assertEquals(new GeoPoint(48922499, 0), london.getBottomRightCoordinates());
		// Points beyond the box are taken to its edge (60.5 N, 13.49 W).
		GoogleTile farOff = GoogleTile.getGoogleTileFromCoordinates(70, -40, 5);
		assertEquals(14, farOff.getX());
		assertEquals(9, farOff.getY());
	}

	@Test
	public void iconTilesAreNamedByTheNorthEastCornerOfTheirCell() {
		assertEquals(8.0, SelraRaIconTile.getTileSize(5), 0);
		// The top-left tile of a view takes one more cell west and north, up to the zoom's bounds.
		SelraRaIconTile topLeft = SelraRaIconTile.getSelraRaIconTileFromCoords(-2.43, 55.56, 5, true);
		assertEquals(-8, topLeft.getX());
		assertEquals(64, topLeft.getY());
		// Without the extra cell, 4.6 is named by its east edge, 8, and 52 by its north edge, 56.
		SelraRaIconTile bottomRight = SelraRaIconTile.getSelraRaIconTileFromCoords(4.6, 52, 5, false);
		assertEquals(8, bottomRight.getX());
		assertEquals(56, bottomRight.getY());
	}

	@Test
	public void zoomSnapsToTheNearestAllowedLevel() {
		final List<Integer> zooms = new ArrayList<Integer>();
		// Only zoom changes are recorded; the other callbacks are not needed here.
		MapLocationChangeListener listener = new MapLocationChangeListener(new MapLocationChangeListener.MapOutOfBoundsListener() {
			public void onOutOfBounds(GeoPoint center) {
			}

			public void onZoomChanged(int zoomLevel) {
				zooms.add(zoomLevel);
			}

			public void onScrolling() {
			}

			public void onFinishedScrolling() {
			}
		}, new MapView(RuntimeEnvironment.getApplication(), null), -13.5, 60.5, 2.1, 50.0, new int[] { 6, 7, 8, 9, 10 });
		// 4 is below the allowed 6 to 10 and snaps to 6, 8 is kept as it is, and 12 snaps down to
		// 10. Each onZoom must return true.
		for (int level : new int[] { 4, 8, 12 }) {
			ZoomEvent event = new ZoomEvent();
			event.setZoomLevel(level);
			assertTrue(listener.onZoom(event, null));
		}
		assertEquals(List.of(6, 8, 10), zooms);
	}
}
