// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: a text on the map. Only a
// renderer would use its values, so none is kept.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class TextOptions extends OverlayOptions {
    public TextOptions text(String text) {
        return this;
    }

    public TextOptions fontColor(int color) {
        return this;
    }

    public TextOptions fontSize(int size) {
        return this;
    }

    public TextOptions rotate(float rotate) {
        return this;
    }

    public TextOptions position(LatLng position) {
        return this;
    }

    public TextOptions zIndex(int zIndex) {
        return this;
    }

    @Override
    Overlay create() {
        return new Overlay();
    }
}
