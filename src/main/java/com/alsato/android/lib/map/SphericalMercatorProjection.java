/*
 * Converts between degrees and XYZ tile indices on the spherical Mercator grid. Longitude maps
 * linearly to columns, while latitude goes through ln(tan φ + sec φ), so rows bunch up towards the
 * poles. tile2boundingBox reads tile edges back through the inverse helpers.
 */
package com.alsato.android.lib.map;

/**
 * Spherical (Web) Mercator maths for 256-px XYZ tiles: at zoom z the world is 2^z tiles across,
 * column x grows eastward from 180 W and row y grows southward from about 85.05 N.
 */
public final class SphericalMercatorProjection {

	private SphericalMercatorProjection() {
	}

	/**
	 * Edges of tile (x, y) at the given zoom, in degrees; north and west are the top-left corner.
	 */
	public static TileBoundingBox tile2boundingBox(int x, int y, int zoom) {
		TileBoundingBox bb = new TileBoundingBox();
		bb.north = tile2lat(y, zoom);
		bb.south = tile2lat(y + 1, zoom);
		bb.west = tile2lon(x, zoom);
		bb.east = tile2lon(x + 1, zoom);
		return bb;
	}

	/** Tile row holding the latitude. */
	public static int getLat2Tile(double lat, int zoom) {
		double latRad = Math.toRadians(lat);
		// The equator gives ln(1) = 0, so y = 2^zoom / 2; at zoom 1 that is row 1, the southern
		// half.
		double y = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * (1 << zoom);
		return (int) Math.floor(y);
	}

	/** Tile column holding the longitude. */
	public static int getLong2Tile(double lon, int zoom) {
		return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
	}

	private static double tile2lon(int x, int zoom) {
		return x / (double) (1 << zoom) * 360.0 - 180;
	}

	private static double tile2lat(int y, int zoom) {
		// Inverse of getLat2Tile: y = 0 gives n = π and atan(sinh π) ≈ 85.05°, the grid's northern
		// edge, and y = 2^zoom gives the same value to the south.
		double n = Math.PI - 2.0 * Math.PI * y / (1 << zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
}
