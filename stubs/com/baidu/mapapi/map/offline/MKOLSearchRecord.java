// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: a city of the offline table.
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    /** Bytes of the city's offline map. */
    public int size;
    /** 0 the country, 1 a province with childCities, 2 a city. */
    public int cityType;
    public ArrayList<MKOLSearchRecord> childCities;
    LatLng centre;
}
