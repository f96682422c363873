/*
 * Builds map overlay items whose marker image is picked and sized from an icon layer name, a value
 * and the zoom level. The four-argument constructor looks the image up by a name formed from the
 * layer and value, and sizes it for the UV and Weather layers. The five-argument constructor loads
 * a given resource, sizes it for the Wind and Temperature layers and keeps the value for later
 * reads. Both centre the marker on the point by giving it bounds symmetric about zero.
 */
package uk.gov.selrara.android.map;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.WeatherMapActivity;

/** Custom OverlayItem class for icons to be displayed by {@link SelraRaIconOverlay}. */
public class SelraRaIconOverlayItem extends OverlayItem {

  private final int mZoomLevel;
  private final int mCustomValue;
  private BitmapDrawable mCustomMarker;
  private final GeoPoint mPoint;
  private final String currentIconLayer;

  private static final ApplicationSelraRa mApp = ApplicationSelraRa.get();

  public SelraRaIconOverlayItem(GeoPoint point, String currentIconLayer, int value, int zoomLevel) {
    super(point, null, null);
    this.currentIconLayer = currentIconLayer;
    mZoomLevel = zoomLevel;
    setMarker(value, currentIconLayer);
    // MIN_VALUE marks items built without a custom marker, and for those getCustomMarker returns
    // null.
    mCustomValue = Integer.MIN_VALUE;
    mPoint = point;
  }

  public SelraRaIconOverlayItem(GeoPoint point, String currentIconLayer, int value, int markerResId, int zoomLevel) {
    super(point, null, null);
    this.currentIconLayer = currentIconLayer;
    mZoomLevel = zoomLevel;
    final Drawable drw = mApp.getResources().getDrawable(markerResId);
    // The cast needs the drawable returned here to be a BitmapDrawable, or a ClassCastException is
    // thrown.
    mCustomMarker = (BitmapDrawable) SelraRaIconOverlay.boundDrawableCenter(drw);
    final int dWidth = mCustomMarker.getIntrinsicWidth();
    final int dHeight = mCustomMarker.getIntrinsicHeight();
    
    // The bounds span twice the intrinsic size divided by scale, so 2 keeps the intrinsic size.
    // For example, a 40 px wide icon at scale 4 gets bounds from -10 to 10, which is 20 px wide.
    float scale = 2f;
    if("Wind".equalsIgnoreCase(currentIconLayer)){
      if(mZoomLevel <= WeatherMapActivity.DEFAULT_TOP_ZOOM_LAYER){
        scale = 3.8f;        
      }else{
        scale = 2.8f;
      }
    }else if("Temperature".equalsIgnoreCase(currentIconLayer)){
      if(mZoomLevel <= WeatherMapActivity.DEFAULT_TOP_ZOOM_LAYER){
        scale = 4f;        
      }else{
        scale = 3f;
      }
    }

    // The integer sizes are divided by a float, so fractions survive until roundOut widens the
    // rectangle to the enclosing whole pixels.
    final RectF bounds = new RectF(-dWidth / scale, -dHeight / scale, dWidth / scale, dHeight / scale);
    final Rect boundsInt = new Rect();
    bounds.roundOut(boundsInt);
    mCustomMarker.setBounds(boundsInt);
    setMarker(mCustomMarker);
    mCustomValue = value;
    mPoint = point;
  }

  public BitmapDrawable getCustomMarker() {
    return mCustomMarker;
  }

  public int getCustomValue() {
    return mCustomValue;
  }

  public String getCurrentIconLayer() {
    return currentIconLayer;
  }

  /**
   * Set the <code>Drawable</code> in the OverlayItem.
   * 
   * @param value
   *          specifies the type of image to show
   */
  private void setMarker(int value, String currentIconLayer) {
    // An unrecognised layer leaves the name empty. A marker is set only when the lookup returns a
    // positive id; otherwise this call sets none.
    String res = "";
    if ("Weather".equalsIgnoreCase(currentIconLayer)){
      res = ("wm" + value);
    }else if ("Wind".equalsIgnoreCase(currentIconLayer)){
      res = ("map_wind_dir");
    }else if ("Temperature".equalsIgnoreCase(currentIconLayer)){
      res = ("map_temp_" + value);
    }else if(currentIconLayer.equalsIgnoreCase("UV")){
      res = ("map_uv_" + value);
    }

    int resId = ApplicationSelraRa.getInstance().getWeatherIconResId(res);

    if (resId > 0) {
      setMarker(setIconBounds(mApp.getResources().getDrawable(resId), currentIconLayer));
    }
  }

  /**
   * Set the bounds of the supplied drawable, scaled for the icon layer and zoom level, centred around the items geopoint.
   * 
   * @param icon
   *          to set the bounds
   * @return modified drawable
   */
  private Drawable setIconBounds(final Drawable icon, String currentIconLayer) {
    final int dWidth = icon.getIntrinsicWidth();
    final int dHeight = icon.getIntrinsicHeight();
    
    float scale = 2f;
    if(currentIconLayer.equalsIgnoreCase("UV")){
      // Scale is the inverse of the configured fraction, so a fraction of 0.5 gives scale 2 and
      // the intrinsic size. At or below the top zoom layer, the 1.8 factor shrinks the icon
      // further, for example from scale 2 to 3.6.
      scale = 1f / ApplicationSelraRa.getInstance().getResources().getFraction(R.fraction.map_icon_scale_uv, 1, 1);
      if(mZoomLevel <= WeatherMapActivity.DEFAULT_TOP_ZOOM_LAYER){
        scale *= 1.8;
      }
    }else if (currentIconLayer.equalsIgnoreCase("Weather")){
      scale = 1f / ApplicationSelraRa.getInstance().getResources().getFraction(R.fraction.map_icon_scale_weather, 1, 1);
      if(mZoomLevel <= WeatherMapActivity.DEFAULT_TOP_ZOOM_LAYER){
        scale *= 1.8;
      }
    }

    final RectF bounds = new RectF(-dWidth / scale, -dHeight / scale, dWidth / scale, dHeight / scale);
    final Rect boundsInt = new Rect();
    bounds.roundOut(boundsInt);
    icon.setBounds(boundsInt);

    return icon;
  }

  @Override
  public int hashCode() {
    // Use GeoPoint hashcode and zoom level
    final int prime = 31;
    int result = 1;
    // Only the point and zoom level count. Items from different layers or with different values at
    // the same point and zoom are equal and share a hash.
    result = prime * result + ((mPoint == null) ? 0 : mPoint.hashCode());
    result = prime * result + mZoomLevel;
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
    if (!(obj instanceof SelraRaIconOverlayItem)) {
      return false;
    }
    SelraRaIconOverlayItem other = (SelraRaIconOverlayItem) obj;
    if (mPoint == null) {
      if (other.mPoint != null) {
        return false;
      }
    } else if (!mPoint.equals(other.mPoint)) {
      return false;
    }
    if (mZoomLevel != other.mZoomLevel) {
      return false;
    }
    return true;
  }
}
