// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: a change of the map's status,
// either some of its values or a box of points to show whole.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final MapStatus status;
    private final LatLngBounds bounds;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds) {
        this.status = status;
        this.bounds = bounds;
    }

    /** The status after this update: bounds are centred, at the greatest zoom (up to 21) that shows them whole. */
    MapStatus apply(MapStatus current, MapView view) {
        if (null != status) {
            return current.with(status);
        }
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double zoom = Math.min(Projection.zoomToFit(view.getWidth(), lngSpan),
                Projection.zoomToFit(view.getHeight(), latSpan));
        LatLng centre = new LatLng(bounds.southwest.latitude + latSpan / 2, bounds.southwest.longitude + lngSpan / 2);
        return current.with(new MapStatus.Builder().target(centre).zoom((float) Math.max(1, Math.min(21, zoom))).build());
    }
}
