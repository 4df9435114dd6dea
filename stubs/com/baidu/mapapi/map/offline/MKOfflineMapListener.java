// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    /** type 0: a city's download state changed; state is then its city ID. */
    void onGetOfflineMapState(int type, int state);
}
