// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: nearest point of a polyline.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class SpatialRelationUtil {
    /**
     * The point of the polyline nearest to point: each segment is projected on in a local plane (longitude
     * scaled by the cosine of the latitude), the nearest of those is kept. Null for an empty line.
     */
    public static LatLng getNearestPointFromLine(List<LatLng> line, LatLng point) {
        LatLng nearest = null;
        double best = Double.MAX_VALUE;
        double scale = Math.cos(Math.toRadians(point.latitude));
        for (int i = 0; i < line.size(); i++) {
            LatLng a = line.get(i);
            LatLng b = line.get(Math.min(i + 1, line.size() - 1));
            double dx = (b.longitude - a.longitude) * scale;
            double dy = b.latitude - a.latitude;
            double length = dx * dx + dy * dy;
            double t = length == 0 ? 0
                    : ((point.longitude - a.longitude) * scale * dx + (point.latitude - a.latitude) * dy) / length;
            t = Math.max(0, Math.min(1, t));
            LatLng candidate = new LatLng(a.latitude + t * dy, a.longitude + t * (b.longitude - a.longitude));
            double distance = DistanceUtil.getDistance(candidate, point);
            if (distance < best) {
                best = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }
}
