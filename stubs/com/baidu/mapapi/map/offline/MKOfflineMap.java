// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves. The real one downloads city maps
// from the maker's servers; this one reads its cities from cities.csv beside it (ID, name, bytes, type, province ID,
// latitude, longitude; # starts a comment) and keeps each city's download state. No data comes: a started city goes
// on by a tenth of its size every half second on the main looper until finished, unless paused or removed. The
// listener hears each change on the main looper.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MKOfflineMap {
    private final ArrayList<MKOLSearchRecord> cities = new ArrayList<>();
    private final LinkedHashMap<Integer, MKOLSearchRecord> records = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;
    private boolean ticking;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(MKOfflineMap.class.getResourceAsStream("cities.csv"), "UTF-8"))) {
            String line;
            while (null != (line = reader.readLine())) {
                if (line.startsWith("#")) continue;
                String[] fields = line.split(",");
                MKOLSearchRecord record = new MKOLSearchRecord();
                record.cityID = Integer.parseInt(fields[0]);
                record.cityName = fields[1];
                record.size = Integer.parseInt(fields[2]);
                record.cityType = Integer.parseInt(fields[3]);
                record.centre = new LatLng(Double.parseDouble(fields[5]), Double.parseDouble(fields[6]));
                MKOLSearchRecord province = records.get(Integer.parseInt(fields[4]));
                if (null == province) {
                    cities.add(record);
                } else {
                    if (null == province.childCities) province.childCities = new ArrayList<>();
                    province.childCities.add(record);
                    province.size += record.size;
                }
                records.put(record.cityID, record);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return new ArrayList<>(cities);
    }

    /** Every city and province whose name holds the given text. */
    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        ArrayList<MKOLSearchRecord> found = new ArrayList<>();
        for (MKOLSearchRecord record : records.values()) {
            if (record.cityName.contains(name)) found.add(record);
        }
        return found;
    }

    public synchronized MKOLUpdateElement getUpdateInfo(int cityID) {
        return downloads.get(cityID);
    }

    public synchronized ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return new ArrayList<>(downloads.values());
    }

    /** Starts or resumes a city of the table; false for another ID. */
    public synchronized boolean start(int cityID) {
        MKOLSearchRecord record = records.get(cityID);
        if (null == record) return false;
        MKOLUpdateElement element = downloads.get(cityID);
        if (null == element) {
            element = new MKOLUpdateElement();
            element.cityID = cityID;
            element.cityName = record.cityName;
            element.serversize = record.size;
            element.geoPt = record.centre;
            downloads.put(cityID, element);
        }
        if (element.status != 4) element.status = 1;
        changed(cityID);
        return true;
    }

    public synchronized boolean pause(int cityID) {
        MKOLUpdateElement element = downloads.get(cityID);
        if (null == element || element.status != 1) return false;
        element.status = 3;
        changed(cityID);
        return true;
    }

    /** Downloads a city again from the start. */
    public synchronized boolean update(int cityID) {
        MKOLUpdateElement element = downloads.get(cityID);
        if (null == element) return false;
        element.ratio = 0;
        element.size = 0;
        element.update = false;
        element.status = 1;
        changed(cityID);
        return true;
    }

    public synchronized boolean remove(int cityID) {
        if (null == downloads.remove(cityID)) return false;
        changed(cityID);
        return true;
    }

    private void changed(final int cityID) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != listener) listener.onGetOfflineMapState(0, cityID);
            }
        });
        if (!ticking) {
            ticking = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, 500);
        }
    }

    private synchronized void tick() {
        ticking = false;
        for (MKOLUpdateElement element : downloads.values()) {
            if (element.status == 1) {
                element.ratio = Math.min(100, element.ratio + 10);
                element.size = (int) ((long) element.serversize * element.ratio / 100);
                if (element.ratio == 100) element.status = 4;
                changed(element.cityID);
            }
        }
    }
}
