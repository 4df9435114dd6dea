// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: a line through points.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {
    private final List<LatLng> points;
    private final int color;
    private final int width;
    private final boolean dottedLine;

    Polyline(PolylineOptions options) {
        points = options.points;
        color = options.color;
        width = options.width;
        dottedLine = options.dottedLine;
        extraInfo = options.extraInfo;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public boolean isDottedLine() {
        return dottedLine;
    }
}
