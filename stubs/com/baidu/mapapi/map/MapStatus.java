// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: the map's centre, zoom,
// overlook and rotation. A Builder leaves what it is not given unset (null or NaN): BaiduMap keeps the current value.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float overlook;
    public final float rotate;
    /** The screen point (the map view's own coordinates) where target shows; null: the map view's centre. */
    public final Point targetScreen;

    MapStatus(LatLng target, float zoom, float overlook, float rotate, Point targetScreen) {
        this.target = target;
        this.zoom = zoom;
        this.overlook = overlook;
        this.rotate = rotate;
        this.targetScreen = targetScreen;
    }

    /** This status with the values that update sets. */
    MapStatus with(MapStatus update) {
        return new MapStatus(null != update.target ? update.target : target,
                Float.isNaN(update.zoom) ? zoom : update.zoom,
                Float.isNaN(update.overlook) ? overlook : update.overlook,
                Float.isNaN(update.rotate) ? rotate : update.rotate,
                null != update.targetScreen ? update.targetScreen : targetScreen);
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;
        private float overlook = Float.NaN;
        private float rotate = Float.NaN;
        private Point targetScreen;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder overlook(float overlook) {
            this.overlook = overlook;
            return this;
        }

        public Builder rotate(float rotate) {
            this.rotate = rotate;
            return this;
        }

        public Builder targetScreen(Point targetScreen) {
            this.targetScreen = targetScreen;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, overlook, rotate, targetScreen);
        }
    }
}
