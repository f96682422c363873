/*
 * Snaps a longitude and latitude to a grid corner whose spacing halves with each zoom step, then
 * clamps it to the per-zoom limits from TileIconBound. The resulting x, y and zoom form a value
 * object whose equality covers all three.
 */
package uk.gov.selrara.android.map;

public class SelraRaIconTile {

  private final int x, y, z;

  public SelraRaIconTile(int xInt, int yInt, int z) {
    this.x = xInt;
    this.y = yInt;
    this.z = z;
  }

  public static final SelraRaIconTile getSelraRaIconTileFromCoords(final double lonX, final double latY, final int zoom,
      final boolean topLeft) {

    final double tileSize = getTileSize(zoom);

    final TileIconBound tileBounds = TileIconBound.getZoomBounds(zoom);

    int x, y;
    if (topLeft) {
      // For the top-left corner, the snapped point moves one tile west and one tile north, and
      // only maxY and minX are clamped. For example, at zoom 5 (size 8) with lon -20 and lat 50, x
      // is -16 - 8 = -24, which is clamped to -16, while y is 56 + 8 = 64 and stays.
      x = (int) (getTileLonX(lonX, tileSize) - tileSize);
      y = (int) (getTileLatY(latY, tileSize) + tileSize);
      if (y > tileBounds.getMaxY()) {
        y = tileBounds.getMaxY();
      }
      if (x < tileBounds.getMinX()) {
        x = tileBounds.getMinX();
      }
    } else {
      x = getTileLonX(lonX, tileSize);
      y = getTileLatY(latY, tileSize);
      if (y < tileBounds.getMinY()) {
        y = tileBounds.getMinY();
      }
      if (x > tileBounds.getMaxX()) {
        x = tileBounds.getMaxX();
      }
    }

    return new SelraRaIconTile(x, y, zoom);
  }

  public static final double getTileSize(final int zoom) {
    // This gives 0.5 at zoom 9, 1 at zoom 8 and 8 at zoom 5.
    return 0.5D * Math.pow(2, 9 - zoom);
  }

  private static final int getTileLonX(final double lonX, final double tileSize) {
    // The value rounds up to a multiple of the tile size, then the int cast truncates toward zero.
    // For example, with size 0.5, lon 1.3 becomes 1.5 and then 1.
    return (int) (Math.ceil(lonX / tileSize) * tileSize);
  }

  private static final int getTileLatY(final double latY, final double tileSize) {
    return (int) (Math.ceil(latY / tileSize) * tileSize);
  }

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + x;
    result = prime * result + y;
    result = prime * result + z;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof SelraRaIconTile)) {
      return false;
    }
    SelraRaIconTile other = (SelraRaIconTile) obj;
    if (this.x != other.x) {
      return false;
    }
    if (this.y != other.y) {
      return false;
    }
    if (this.z != other.z) {
      return false;
    }
    return true;
  }
}
