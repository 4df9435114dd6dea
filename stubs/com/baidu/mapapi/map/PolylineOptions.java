// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    List<LatLng> points;
    int color;
    int width;
    boolean dottedLine;
    Bundle extraInfo;

    /**
     * Nothing is checked here. The SDK's points() throws IllegalArgumentException for a null list
     * or for one with fewer than two points.
     */
    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions dottedLine(boolean dottedLine) {
        this.dottedLine = dottedLine;
        return this;
    }

    public PolylineOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    /** The z-index only matters to a renderer. */
    public PolylineOptions zIndex(int zIndex) {
        return this;
    }

    @Override
    Overlay create() {
        return new Polyline(this);
    }
}
