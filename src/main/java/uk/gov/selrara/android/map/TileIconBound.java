package uk.gov.selrara.android.map;

/** Enum maps zoom levels to tile bounds ints. */
public enum TileIconBound {

  /**
   * DEFAULT repeats ZOOM_5, so any zoom outside 5 to 9 gets these bounds and zoom() reports 5. The
   * arguments are zoom, minX, maxX, minY and maxY, in the same whole units as SelraRaIconTile's
   * x and y.
   */
  DEFAULT(5, -16, 8, 48, 64),
  ZOOM_5(5, -16, 8, 48, 64),
  ZOOM_6(6, -12, 4, 48, 64),
  ZOOM_7(7, -10, 2, 48, 62),
  ZOOM_8(8, -9, 2, 49, 61),
  ZOOM_9(9, -9, 2, 49, 61);

  private final int mZoom;
  private final int mMinX;
  private final int mMaxX;
  private final int mMinY;
  private final int mMaxY;

  public static final TileIconBound getZoomBounds(final int zoom) {
    final TileIconBound bound;
    switch (zoom) {
    case 5:
      bound = ZOOM_5;
      break;
    case 6:
      bound = ZOOM_6;
      break;
    case 7:
      bound = ZOOM_7;
      break;
    case 8:
      bound = ZOOM_8;
      break;
    case 9:
      bound = ZOOM_9;
      break;
    default:
      bound = DEFAULT;
    }

    return bound;
  }

  private TileIconBound(int zoom, int minX, int maxX, int minY, int maxY) {
    this.mZoom = zoom;
    this.mMinX = minX;
    this.mMaxX = maxX;
    this.mMinY = minY;
    this.mMaxY = maxY;
  }

  public final int zoom() {
    return mZoom;
  }

  public final int getMinX() {
    return mMinX;
  }

  public final int getMaxX() {
    return mMaxX;
  }

  public final int getMinY() {
    return mMinY;
  }

  public final int getMaxY() {
    return mMaxY;
  }
}
