// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: places a view that MapView
// holds. In absoluteMode the view's top-left goes at the point, in the map view's own coordinates.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.ViewGroup;

public final class MapViewLayoutParams extends ViewGroup.LayoutParams {
    final Point point;

    MapViewLayoutParams(Builder builder) {
        super(builder.width, builder.height);
        point = builder.point;
    }

    public enum ELayoutMode {
        absoluteMode
    }

    public static final class Builder {
        private Point point = new Point();
        private int width = WRAP_CONTENT;
        private int height = WRAP_CONTENT;

        public Builder layoutMode(ELayoutMode mode) {
            return this;
        }

        public Builder point(Point point) {
            this.point = point;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        /** The top-left alignment is the only one here. */
        public Builder align(int horizontal, int vertical) {
            return this;
        }

        public MapViewLayoutParams build() {
            return new MapViewLayoutParams(this);
        }
    }
}
