// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: a thing drawn on the map.
// Here nothing is drawn: the map keeps its overlays in a list, in the order added.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {
    BaiduMap map;
    Bundle extraInfo;

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void remove() {
        if (null != map) {
            map.overlays.remove(this);
            map = null;
        }
    }
}
