// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: a city's offline download.
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

public class MKOLUpdateElement {
    public int cityID;
    public String cityName;
    /** Percent downloaded. */
    public int ratio;
    /** Bytes in all, and downloaded. */
    public int serversize;
    public int size;
    /** 1 downloading, 3 paused, 4 finished. */
    public int status;
    public boolean update;
    public LatLng geoPt;
}
