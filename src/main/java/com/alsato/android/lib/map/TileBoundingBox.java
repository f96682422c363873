/*
 * Holds the four edge coordinates, in degrees, of one map tile.
 */
package com.alsato.android.lib.map;

public final class TileBoundingBox {
	double west, east, south, north;
}
