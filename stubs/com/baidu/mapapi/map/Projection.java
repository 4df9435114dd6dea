// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: turns screen points (the map
// view's own coordinates, from its top left) into LatLng from the map's centre, zoom and size. At zoom z a pixel
// spans 360 / (256 * 2^z) degrees both ways, as on a 256-pixel world tile; overlook and rotation are not drawn here,
// so they do not count.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final MapStatus status;
    private final MapView view;

    Projection(MapStatus status, MapView view) {
        this.status = status;
        this.view = view;
    }

    static double degreesPerPixel(float zoom) {
        return 360 / (256 * Math.pow(2, zoom));
    }

    /** The zoom at which span degrees fill pixels. */
    static double zoomToFit(int pixels, double span) {
        return Math.log(360 * pixels / (256 * span)) / Math.log(2);
    }

    public LatLng fromScreenLocation(Point point) {
        float x = null != status.targetScreen ? status.targetScreen.x : view.getWidth() / 2f;
        float y = null != status.targetScreen ? status.targetScreen.y : view.getHeight() / 2f;
        double degrees = degreesPerPixel(status.zoom);
        // Latitude is linear in pixels here, unlike the SDK's Mercator map.
        return new LatLng(status.target.latitude + (y - point.y) * degrees,
                status.target.longitude + (point.x - x) * degrees);
    }
}
