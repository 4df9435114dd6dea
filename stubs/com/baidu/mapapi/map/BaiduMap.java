// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves. The real BaiduMap draws and
// handles touches; this one keeps the map's status, type, layers, location data, overlays (in the order added) and
// info window, and the listeners set on it, public so that a test can fire them as a touch would. A status change
// tells the status listener start, change and finish, as an animation's end would.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final MapView view;
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12, 0, 0, null);
    private int mapType = 1;
    private boolean buildings = true;
    private boolean heatMap;
    private boolean traffic;
    private boolean myLocationEnabled;
    private MyLocationData locationData;

    public final List<Overlay> overlays = new ArrayList<>();
    public InfoWindow infoWindow;

    public OnMapClickListener onMapClickListener;
    public OnMapLongClickListener onMapLongClickListener;
    public OnMapDoubleClickListener onMapDoubleClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    public OnMarkerDragListener onMarkerDragListener;
    public OnMyLocationClickListener onMyLocationClickListener;
    public OnPolylineClickListener onPolylineClickListener;
    public OnMapStatusChangeListener onMapStatusChangeListener;
    public OnMapLoadedCallback onMapLoadedCallback;
    public OnMapRenderCallback onMapRenderCallback;

    BaiduMap(MapView view) {
        this.view = view;
    }

    void loaded() {
        if (null != onMapLoadedCallback) onMapLoadedCallback.onMapLoaded();
        if (null != onMapRenderCallback) onMapRenderCallback.onMapRenderFinished();
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (null != onMapStatusChangeListener) onMapStatusChangeListener.onMapStatusChangeStart(status);
        status = update.apply(status, view);
        view.updateScale();
        if (null != onMapStatusChangeListener) {
            onMapStatusChangeListener.onMapStatusChange(status);
            onMapStatusChangeListener.onMapStatusChangeFinish(status);
        }
    }

    public Projection getProjection() {
        return new Projection(status, view);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public boolean isBuildingsEnabled() {
        return buildings;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildings = enabled;
    }

    public boolean isBaiduHeatMapEnabled() {
        return heatMap;
    }

    public void setBaiduHeatMapEnabled(boolean enabled) {
        heatMap = enabled;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The location data set last, or null while the location dot is off. */
    public MyLocationData getLocationData() {
        return myLocationEnabled ? locationData : null;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    /** One overlay for each option, in the order given. */
    public List<Overlay> addOverlays(List<OverlayOptions> options) {
        ArrayList<Overlay> added = new ArrayList<>();
        for (OverlayOptions option : options) {
            added.add(addOverlay(option));
        }
        return added;
    }

    /** Removes every overlay and the info window. */
    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
        infoWindow = null;
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
        onMapDoubleClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        onMyLocationClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        onMapStatusChangeListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
    }

    /** Spelt as the app calls it. */
    public void setOnMapRenderCallbadk(OnMapRenderCallback callback) {
        onMapRenderCallback = callback;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapDoubleClickListener {
        void onMapDoubleClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }

    public interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapRenderCallback {
        void onMapRenderFinished();
    }
}
