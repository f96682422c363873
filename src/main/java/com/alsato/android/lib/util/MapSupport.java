package com.alsato.android.lib.util;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import uk.gov.selrara.android.utils.QLog;

/**
 * Static helpers that convert between geographic coordinates and pixel rectangles on a MapView,
 * and work out how far to shift a view to reach a target area.
 */
public class MapSupport {

    /**
     * GeoPoint takes whole microdegrees, so 55559704 is 55.559704 degrees.
     */
    public static final int UK_CENTER_LATITUDE = 55559704;
    public static final int UK_CENTER_LONGITUDE = -2427986;
    public static final GeoPoint UK_CENTER_GEOPOINT = new GeoPoint(UK_CENTER_LATITUDE, UK_CENTER_LONGITUDE);

    /**
     * Map GeoPoints to on screen pixels.
     * Convert the supplied Lon/Lat coordinates to map pixel coordinates.
     *
     * @param mapView the map view whose projection is used
     * @param leftLonX left longitude in degrees
     * @param topLatY top latitude in degrees
     * @param rightLonX right longitude in degrees
     * @param bottomLatY bottom latitude in degrees
     * @return the corresponding pixel coords on the map view.
     */
    public static Rect createLonLatToPixelRect(MapView mapView, double leftLonX, double topLatY, double rightLonX, double bottomLatY) {
            // One Point is reused for both projections, so each corner's x and y are copied out
            // before the next toPixels call overwrites them.
            Projection proj = mapView.getProjection();
            Point point = new Point();

            // GeoPoint takes latitude first, then longitude; this is the top-left corner.
            GeoPoint topGeoPoint = new GeoPoint(convertToMicroDegress(topLatY), convertToMicroDegress(leftLonX));
            proj.toPixels(topGeoPoint, point);
            int topPointX = point.x;
            int topPointY = point.y;

            GeoPoint bottomGeoPoint = new GeoPoint(convertToMicroDegress(bottomLatY), convertToMicroDegress(rightLonX));
            proj.toPixels(bottomGeoPoint, point);
            int bottomPointX = point.x;
            int bottomPointY = point.y;

            // The corners are not reordered, so the Rect is only well formed when topLatY is north
            // of bottomLatY and leftLonX is west of rightLonX.
            return new Rect(topPointX, topPointY, bottomPointX, bottomPointY);
    }

    /**
     * Create a Rect bounding box (in pixels) around the MapView bounds.
     *
     * @param mapView the map view to measure
     * @return a Rect describing mapView's bounding box, in pixels, or null if mapView is null.
     */
    public static Rect createMapViewToPixelRect(MapView mapView) {
        if (mapView == null) {
            return null;
        }

        // The origin is always 0,0, so the Rect uses the view's own coordinates rather than its
        // position on screen.
        int locX = 0;
        int locY = 0;
        int viewX = mapView.getWidth();
        int viewY = mapView.getHeight();

        return new Rect(locX, locY, viewX, viewY);
    }

    /**
     * Checks if the test rect is completely inside the user's token rect.
     *
     * @param userTokenRect the outer rect
     * @param testRect the inner rect
     * @return true or false
     */
    public static boolean isInsideRect(Rect userTokenRect, Rect testRect) {
        // A null on either side counts as not inside.
        if (userTokenRect == null || testRect == null) {
            return false;
        }

        // Edges that coincide still count as inside.
        return userTokenRect.contains(testRect);
    }

    /**
     * Calculates the x and y shift that moves the user's view bounds
     * towards the target port bounds.
     *
     * @param targetPortBounds the bounds the user's view should sit within
     * @param userViewBounds the user's current view bounds
     * @return an array holding the x offset and the y offset
     */
    public static int[] calculateCorrectionOffset(Rect targetPortBounds, Rect userViewBounds) {
        // Both offsets start at zero and come back unchanged for null input.
        int[] correctOffset = new int[2];
        correctOffset[0] = 0;
        correctOffset[1] = 0;

        if (targetPortBounds == null || userViewBounds == null) {
            return correctOffset;
        }
        // No shift is needed when the user's view bounds fully cover the target bounds.
        if (isInsideRect(userViewBounds, targetPortBounds)) {
            return correctOffset;
        }

        int leftOffset = 0;
        int topOffset = 0;
        int rightOffset = 0;
        int bottomOffset = 0;
        // Left and top offsets are zero or positive, and right and bottom offsets are zero or
        // negative. For example, a user left of 10 against a target left of 30 gives 20.
        if (userViewBounds.left < targetPortBounds.left) {
            leftOffset = targetPortBounds.left - userViewBounds.left; // Offset +x
        }
        if (userViewBounds.top < targetPortBounds.top) {
            topOffset = targetPortBounds.top - userViewBounds.top; // Offset +y
        }
        if (userViewBounds.right > targetPortBounds.right) {
            rightOffset = targetPortBounds.right - userViewBounds.right; // Offset -x
        }
        if (userViewBounds.bottom > targetPortBounds.bottom) {
            bottomOffset = targetPortBounds.bottom - userViewBounds.bottom; // Offset -y
        }

        QLog.d("OffSet >" + leftOffset + " \\/" + topOffset + " <" + rightOffset + " ^" + bottomOffset);
        QLog.d("OffSet " + Math.abs(leftOffset) + " or " + Math.abs(rightOffset) + " X offset");
        QLog.d("OffSet " + Math.abs(topOffset) + " or " + Math.abs(bottomOffset) + " Y offset");

        if (leftOffset > 0 && topOffset > 0 && rightOffset > 0 && bottomOffset > 0) {
            correctOffset[0] = 0;
            correctOffset[1] = 0;
            return correctOffset;
        }

        int dx = 0;
        int dy = 0;
        // Each axis keeps the larger shift, and a tie goes to the right or bottom side. For
        // example, left 20 against right -5 gives dx 20.
        if (Math.abs(leftOffset) > Math.abs(rightOffset)) { // Got individually in case
            // we need different methods.
            dx = leftOffset;
            QLog.d("Map Offset: left off");
        } else {
            dx = rightOffset;
            QLog.d("Map Offset: right off");
        }
        if (Math.abs(topOffset) > Math.abs(bottomOffset)) {
            dy = topOffset;
            QLog.d("Map Offset: top off");
        } else {
            dy = bottomOffset;
            QLog.d("Map Offset: bottom off");
        }
        correctOffset[0] = dx;
        correctOffset[1] = dy;

        return correctOffset;
    }

    /**
     * Calculates new pixel center from supplied frame (width x height) + offset
     * in x and y plane.
     *
     * @param mapViewBounds the current frame
     * @param dx offset in the x plane
     * @param dy offset in the y plane
     * @return the center of the shifted frame
     */
    public static Point getNewPixelCenter(Rect mapViewBounds, int dx, int dy) {
        // All four edges move by the same amount, so the size is kept and only the centre moves.
        // For example, 0,0,480,800 with dx 20 and dy -10 gives a centre of (260, 390).
        int newLeft = mapViewBounds.left + dx;
        int newRight = mapViewBounds.right + dx;
        int newTop = mapViewBounds.top + dy;
        int newBottom = mapViewBounds.bottom + dy;
        Rect tempRect = new Rect(newLeft, newTop, newRight, newBottom);
        return new Point(tempRect.centerX(), tempRect.centerY());
    }

    /**
     * Convert the supplied coordinate from degrees to micro degrees.
     * @param floatCoord degrees
     * @return int micro degrees
     */
    public static int convertToMicroDegress(double floatCoord) {
        // The cast truncates toward zero, so 1.0000009 becomes 1000000.
        return (int)(floatCoord * 1E6);
    }
}
