// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: great-circle distance.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class DistanceUtil {
    /** The earth's mean radius in metres. */
    static final double RADIUS = 6371000;

    /** Metres between two points along the great circle (haversine). */
    public static double getDistance(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLng = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
        return 2 * RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
