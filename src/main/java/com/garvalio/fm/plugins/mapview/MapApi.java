/*
 * Exposes an embedded map SDK to a plugin host: each handler reads keys from a PluginRequest with
 * defaults, then either schedules the map work through async or returns a string result through
 * sync. open builds the MapView and places it over the window's decor view at the rectangle kept
 * in size. It also installs listeners that report clicks, drags, camera changes and load events
 * through onResult as JSON strings. Drawn overlays are kept per tag in the markers, poiList,
 * userLines, traceList, routePlans, texts and buttons maps, so reusing a tag replaces its overlays
 * and a remove call with an empty tag drops a whole kind. close runs on every page start and tears
 * all of this down, and most handlers test mapView and skip their work until open runs again. The
 * remaining methods convert coordinates, measure distances, manage offline city packages and
 * launch an external map app through a URI intent.
 */
package com.garvalio.fm.plugins.mapview;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.utils.SpatialRelationUtil;
import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each overlay map below pairs SDK Overlay objects with the points they were drawn from. The
 * points are what spanMap fits the camera to, and the Overlay keys are what the remove handlers
 * call remove on.
 */
public final class MapApi extends PluginBase {
    /**
     * Null until open runs and null again after close. Most handlers check it first, so calls made
     * while no map is open do nothing.
     */
    private MapView mapView;
    /**
     * Taken from mapView in open and set back to null in close before the view is destroyed, so
     * the two are set and cleared together.
     */
    private BaiduMap baiduMap;
    /**
     * Created by initOfflineMap during open. close leaves it set, so the offline handlers still
     * run after the map view is gone.
     */
    private MKOfflineMap offlineMap;
    /**
     * The map view's rectangle in decor-view pixels. Its top already includes the status bar
     * height that open adds, so a caller-space y equals size.top minus the status bar height;
     * resize, addButton and setCenterScreen rely on this.
     */
    private Rect size = new Rect();
    // Numbers the default tags (newTag).
    private final AtomicInteger tagCount = new AtomicInteger();
    /**
     * One SDK text overlay per tag. addText removes the old overlay before storing a new one, and
     * removeText with an empty tag removes every entry.
     */
    private HashMap<String, Overlay> texts = new HashMap<>();

    /**
     * Buttons are child views of mapView rather than SDK overlays, so they are taken off with
     * mapView.removeView. clear leaves this map untouched, while close only empties it.
     */
    private HashMap<String, Button> buttons = new HashMap<>();

    //点标记
    private HashMap<String, HashMap<Overlay, LatLng>> markers = new HashMap<>();
    //多个POI搜索点
    private HashMap<String, HashMap<Overlay, LatLng>> poiList = new HashMap<>();
    //手动绘制的线
    private HashMap<String, HashMap<Overlay, ArrayList<LatLng>>> userLines = new HashMap<>();
    //后台返回的轨迹
    private HashMap<String, HashMap<Overlay, ArrayList<LatLng>>> traceList = new HashMap<>();
    //路线规划返回的路线
    private HashMap<String, ArrayList<HashMap<Overlay, ArrayList<LatLng>>>> routePlans = new HashMap<>();

    /**
     * The anonymous ActivityEvent forwards host lifecycle callbacks to the MapView. Every callback
     * except onCreate checks mapView for null, because the map may not be open when the activity
     * pauses, resumes or ends.
     */
    public MapApi() {
        new ActivityEvent() {
            @Override
            public void onCreate() {
                super.onCreate();
                // SDK initialization is posted to the UI thread and given the application context
                // rather than the activity, so the SDK does not hold on to the activity itself.
                MapApi.this.context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SDKInitializer.initialize(MapApi.this.context.getApplicationContext());
                    }
                });
            }

            @Override
            public void onResume() {
                super.onResume();
                // The MapView needs these lifecycle calls to pause and resume its rendering along
                // with the activity.
                if (mapView != null) mapView.onResume();
            }

            @Override
            public void onPause() {
                super.onPause();
                if (mapView != null) mapView.onPause();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // close also calls mapView.onDestroy and then nulls the field, so this branch only
                // runs for a map that is still open when the activity ends.
                if (mapView != null) mapView.onDestroy();
            }
        };
    }

    @Override
    public String name() {
        // The name the plugin host knows this plugin by.
        return "fm.map";
    }

    @Override
    protected int getScreenHeight() {
        return super.getScreenHeight();
    }

    @Override
    protected int getScreenWidth() {
        return super.getScreenWidth();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        super.onPageStarted(url, favicon);
        // Any new page load closes the map, removing the view, every overlay and every button, so
        // a page that wants a map must call open again.
        close();
    }

    /** A default tag: the kind, the current milliseconds and a running number, so tags made in the same millisecond differ. */
    private String newTag(String kind) {
        // tagCount is only incremented and never reset, so the running number keeps rising across
        // close and open. For example, the seventh default line tag looks like "line_<millis>_7".
        return kind + "_" + System.currentTimeMillis() + "_" + tagCount.incrementAndGet();
    }

    @Override
    protected int getStatusBarHeight() {
        return super.getStatusBarHeight();
    }

    private void insertView(View view, int width, int height, int x, int y) {
        // The view is added only while it has no parent, so a repeated call, such as
        // setMapVisible("visible") on a map that is already shown, leaves it as it is instead of
        // adding it twice.
        if (view != null && view.getParent() == null) {
            // The view goes straight into the window's decor view, so x and y are window pixels.
            // The status bar offset has to be added by the caller, which open does.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            view.setLayoutParams(params);
            view.setX(x);
            view.setY(y);
            ((ViewGroup) context.getWindow().getDecorView()).addView(view);
        }
    }

    private void removeView(View view) {
        // Only detaches a view that has a parent, so removing an already-removed map view does
        // nothing.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) context.getWindow().getDecorView()).removeView(view);
        }
    }

    private void open(final PluginRequest request) {
        // When a map already exists, a second open does nothing, including ignoring its size and
        // center keys; resize and setCenter change an existing map.
        if (mapView == null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() {
                    mapView = new MapView(context);
                    baiduMap = mapView.getMap();

                    // Request coordinates are measured from below the status bar, and y is shifted
                    // down by its height. With a 60 px status bar, a 1920 px screen and defaults,
                    // y becomes 60 and, since useBarHeight defaults to true, height becomes 1860,
                    // so the map fills the space under the bar.
                    int statusHeight = getStatusBarHeight();

                    boolean useBarHeight = request.getBoolean("useBarHeight", true);

                    int width = request.getInt("width", getScreenWidth());
                    int height = request.getInt("height", getScreenHeight());
                    int x = request.getInt("x", 0);
                    int y = request.getInt("y", 0) + statusHeight;
                    if (useBarHeight) {
                        height -= statusHeight;
                    }
                    // size keeps the final window rectangle for resize, setMapVisible, addButton,
                    // setCenterScreen and getScreenBounds to reuse.
                    size.set(x, y, x + width, y + height);
                    insertView(mapView, width, height, x, y);

                    // The start center is applied only when both latitude and longitude are
                    // present. The location dot gets direction 0 and a 500 m accuracy circle. The
                    // values 1, 360 and 0 lie outside setStatus's accepted ranges, so only the
                    // target moves.
                    if (request.has("latitude") && request.has("longitude")) {
                        double latitude = request.getDouble("latitude", 0);
                        double longitude = request.getDouble("longitude", 0);
                        setLocationData(latitude, longitude, 0, 500);
                        setStatus(
                                new LatLng(latitude, longitude),
                                1,
                                360,
                                0,
                                null
                        );
                    }
                    // setListener dereferences baiduMap, so it must run after baiduMap is taken
                    // from the new view above.
                    initOfflineMap();
                    setListener();
                }
            });
        }
    }

    private void resize(final PluginRequest request) {
        // Only moves or resizes a map that is open. Every key is optional and falls back to the
        // current rectangle.
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    int statusHeight = getStatusBarHeight();
                    // The default y is size.top minus the status bar, and the bar height is added
                    // back right after, so an absent y keeps the top. For example, with size.top
                    // 60 and a 60 px bar the default is 0, which becomes 60 again; a request y of
                    // 100 gives 160.
                    int x = request.getInt("x", size.left);
                    int y = request.getInt("y", size.top - statusHeight);
                    y += statusHeight;

                    int width = request.getInt("width", size.width());
                    int height = request.getInt("height", size.height());

                    size.set(x, y, x + width, y + height);

                    // New FrameLayout params carry only the size, and the position is set through
                    // setX/setY, the same way insertView places the view.
                    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
                    mapView.setLayoutParams(layout);
                    mapView.setX(x);
                    mapView.setY(y);
                }
            });
        }
    }

    private String addButton(final PluginRequest request) {
        // The tag is returned at once, while the button itself is built later in the async block.
        // A caller can therefore get a tag before the button exists.
        final String tag = request.getString("tag", newTag("button"));
        async(null, new AsyncBlock() {
            @Override
            public void run() {
                // Reusing a tag takes the old button off the map view before the new one is
                // created. The put further down then replaces the entry.
                if (buttons.containsKey(tag)) {
                    mapView.removeView(buttons.get(tag));
                }
                Button btn = new Button(context);
                btn.setText(request.getString("text", ""));
                // A missing textColor becomes the empty string, which getColor turns into yellow.
                // Any other value goes through Color.parseColor, which throws on an unknown color
                // string.
                btn.setTextColor(getColor(request.getString("textColor", "")));
                if (request.has("textSize")) btn.setTextSize(request.getFloat("textSize", 0));
                if (request.has("icon")) {
                    String icon = request.getString("icon", "");
                    // The regex strips the last dot and everything after it, so "pin.png" looks up
                    // the drawable named "pin". The lookup is by resource name in this app's
                    // package.
                    icon = icon.replaceAll("\\.[^\\.]*$", "");
                    int id = context.getResources().getIdentifier(
                            icon, "drawable", context.getPackageName());
                    btn.setBackgroundResource(id);
                }
                // rotate is in degrees and defaults to 0, which leaves the button upright.
                btn.setRotation(request.getFloat("rotate", 0));
                int statusHeight = getStatusBarHeight();
                // Position defaults to the map's top-left corner in caller space, and y then gets
                // the status bar height added back. With size.top 60 and a 60 px bar, no x or y
                // puts the button at (size.left, 60). Width and height default to wrap content.
                int x = request.getInt("x", size.left);
                int y = request.getInt("y", size.top - statusHeight);
                y += statusHeight;
                int width = request.getInt("width", ViewGroup.LayoutParams.WRAP_CONTENT);
                int height = request.getInt("height", ViewGroup.LayoutParams.WRAP_CONTENT);

                // Absolute layout mode places the button at the given point inside the map view,
                // rather than at a geographic position.
                MapViewLayoutParams layout = new MapViewLayoutParams.Builder()
                        .layoutMode(MapViewLayoutParams.ELayoutMode.absoluteMode)
                        .point(new Point(x, y))
                        .width(width).height(height)
                        .align(1, 8)
                        .build();
                mapView.addView(btn, layout);
                buttons.put(tag, btn);

                // A click reports "buttonClicked" with the button's tag as the payload, so the
                // caller can tell its buttons apart.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResult("buttonClicked", tag);
                    }
                });
            }
        });
        return tag;
    }

    private void changeButton(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    // Without a tag the lookup uses the empty string, so in practice only a tag
                    // given to addButton matches. For a tag with no button nothing changes, and
                    // every absent key keeps the button's current value.
                    String tag = request.getString("tag", "");
                    Button btn = buttons.get(tag);
                    if (btn != null) {
                        btn.setText(request.getString("text", btn.getText().toString()));
                        if (request.has("textColor"))
                            btn.setTextColor(getColor(request.getString("textColor", "")));
                        if (request.has("textSize"))
                            btn.setTextSize(request.getFloat("textSize", 0));
                        if (request.has("icon")) {
                            String icon = request.getString("icon", "");
                            icon = icon.replaceAll("\\.[^\\.]*$", "");
                            int id = context.getResources().getIdentifier(
                                    icon, "drawable", context.getPackageName());
                            btn.setBackgroundResource(id);
                        }
                        btn.setRotation(request.getFloat("rotate", btn.getRotation()));

                        // y is read in caller space and converted back, so an absent y keeps the
                        // current position: with a 60 px bar and getY() 160 the default is 100,
                        // and adding 60 restores 160. x has no such offset and is used as given.
                        int statusHeight = getStatusBarHeight();
                        btn.setX(request.getFloat("x", btn.getX()));
                        btn.setY(request.getFloat("y", btn.getY() - statusHeight) + statusHeight);

                        // TextView.setWidth and setHeight fix the size in pixels. The defaults are
                        // the current measured width and height.
                        btn.setWidth(request.getInt("width", btn.getWidth()));
                        btn.setHeight(request.getInt("height", btn.getHeight()));

                        buttons.put(tag, btn);
                    }
                }
            });
        }
    }

    private void removeButton(final PluginRequest request) {
        // A null tag, meaning the key is absent, does nothing at all. An empty string removes
        // every button, and any other tag removes only that button.
        final String tag = request.getString("tag", null);
        if (mapView != null && tag != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    if (tag.length() < 1) {
                        for (String key : buttons.keySet()) {
                            mapView.removeView(buttons.get(key));
                        }
                        buttons.clear();
                    } else {
                        if (buttons.containsKey(tag)) {
                            mapView.removeView(buttons.get(tag));
                            buttons.remove(tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * 设置各种事件监听
     */
    private void setListener() {
        //地图中无覆盖物区域被点击事件
        baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            // A tap on empty map area reports "clicked" with the tapped latitude and longitude.
            @Override
            public void onMapClick(LatLng latLng) {
                onResult("clicked", getJSONObject(
                        new String[]{"latitude", "longitude"},
                        new Double[]{latLng.latitude, latLng.longitude}).toString());
            }

            // A tap on a base-map POI reports "poiClicked" with its position and name, and
            // returning true consumes the tap.
            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                LatLng latLng = mapPoi.getPosition();
                onResult("poiClicked", getJSONObject(
                        new String[]{"latitude", "longitude", "name"},
                        new Object[]{latLng.latitude, latLng.longitude, mapPoi.getName()}).toString());
                return true;
            }
        });
        //标注点拖拽事件
        baiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
            // The three drag callbacks share one payload of title and position but use different
            // event names. Drag start reports "markerDragged", movement reports "markerDragging"
            // and release reports "markerDragEnd". Only markers added with draggable true can fire
            // them.
            @Override
            public void onMarkerDrag(Marker marker) {
                onResult("markerDragging", getJSONObject(
                        new String[]{"title", "latitude", "longitude"},
                        new Object[]{
                                marker.getTitle(),
                                marker.getPosition().latitude,
                                marker.getPosition().longitude
                        }).toString());
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                onResult("markerDragEnd", getJSONObject(
                        new String[]{"title", "latitude", "longitude"},
                        new Object[]{
                                marker.getTitle(),
                                marker.getPosition().latitude,
                                marker.getPosition().longitude
                        }).toString());
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                onResult("markerDragged", getJSONObject(
                        new String[]{"title", "latitude", "longitude"},
                        new Object[]{
                                marker.getTitle(),
                                marker.getPosition().latitude,
                                marker.getPosition().longitude
                        }).toString());
            }
        });
        //点击标注点事件
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            // Every marker tap reports "markerClicked". The info window opens when the marker has
            // no extraInfo, as with the route markers drawRouteLine builds, or when isShowTitle is
            // true, as it is for POI markers. Markers added through addMarker default to false and
            // so show no window.
            @Override
            public boolean onMarkerClick(Marker marker) {
                LatLng latLng = marker.getPosition();
                onResult("markerClicked", getJSONObject(
                        new String[]{"latitude", "longitude", "title"},
                        new Object[]{latLng.latitude, latLng.longitude, marker.getTitle()}).toString());
                if (marker.getExtraInfo() == null || marker.getExtraInfo().getBoolean("isShowTitle")) {
                    showInfoWindow(marker);
                }
                return true;
            }
        });
        //长按事件
        baiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                onResult("longClicked", getJSONObject(
                        new String[]{"latitude", "longitude"},
                        new Double[]{latLng.latitude, latLng.longitude}).toString());
            }
        });
        //双击事件
        baiduMap.setOnMapDoubleClickListener(new BaiduMap.OnMapDoubleClickListener() {
            @Override
            public void onMapDoubleClick(LatLng latLng) {
                onResult("doubleClicked", getJSONObject(
                        new String[]{"latitude", "longitude"},
                        new Double[]{latLng.latitude, latLng.longitude}).toString());
            }
        });
        //定位点事件（点击定位点）
        baiduMap.setOnMyLocationClickListener(new BaiduMap.OnMyLocationClickListener() {
            // The payload is the location data last set by setLocationData, with its accuracy
            // reported under the key "radius".
            @Override
            public boolean onMyLocationClick() {
                MyLocationData locationData = baiduMap.getLocationData();
                onResult("myLocationClicked", getJSONObject(
                        new String[]{"latitude", "longitude", "radius", "direction", "speed"},
                        new Object[]{
                                locationData.latitude,
                                locationData.longitude,
                                locationData.accuracy,
                                locationData.direction,
                                locationData.speed
                        }).toString());
                return true;
            }
        });
        //线事件
        baiduMap.setOnPolylineClickListener(new BaiduMap.OnPolylineClickListener() {
            // The tag comes from the polyline's extraInfo bundle. drawLine and drawTrace store
            // their tag there, while route polylines carry no bundle and report an empty tag.
            @Override
            public boolean onPolylineClick(Polyline polyline) {
                Bundle bundle = polyline.getExtraInfo();
                onResult("polyLineClicked", getJSONObject(
                        new String[]{"color", "width", "isDot", "points", "tag"},
                        new Object[]{
                                polyline.getColor(),
                                polyline.getWidth(),
                                polyline.isDottedLine(),
                                listToJson(polyline.getPoints()),
                                bundle != null ? bundle.getString("tag") : ""
                        }).toString());
                return true;
            }
        });
        // This map holds the camera values read when a gesture or update starts, so the finish
        // callback can compare against them. It is empty until the first start callback fires.
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            HashMap<String, Float> status = new HashMap<>();

            @Override
            public void onMapStatusChangeStart(MapStatus status) {
                // Only zoom, overlook and rotate are recorded. Moving the target alone fires none
                // of the events below.
                this.status.put("zoom", status.zoom);
                this.status.put("overlook", status.overlook);
                this.status.put("rotate", status.rotate);
            }

            @Override
            public void onMapStatusChange(MapStatus status) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                // Any finished camera change closes an open info window, including a pan or a
                // change made by setStatus or spanMap.
                baiduMap.hideInfoWindow();
                // A change is reported only when it exceeds 0.1. For example, a zoom going from
                // 15.0 to 15.05 is silent, while 15.0 to 16.0 reports "zoomed" with before 15.0
                // and after 16.0. overlook and rotate use the same test.
                if (this.status.containsKey("zoom") && Math.abs(this.status.get("zoom") - status.zoom) > 0.1) {
                    onResult("zoomed", getJSONObject(
                            new String[]{"before", "after"},
                            new Object[]{this.status.get("zoom"), status.zoom}
                    ).toString());
                }
                if (this.status.containsKey("overlook") && Math.abs(this.status.get("overlook") - status.overlook) > 0.1) {
                    onResult("overlooked", getJSONObject(
                            new String[]{"before", "after"},
                            new Object[]{this.status.get("overlook"), status.overlook}
                    ).toString());
                }
                if (this.status.containsKey("rotate") && Math.abs(this.status.get("rotate") - status.rotate) > 0.1) {
                    onResult("rotated", getJSONObject(
                            new String[]{"before", "after"},
                            new Object[]{this.status.get("rotate"), status.rotate}
                    ).toString());
                }
            }
        });
        //地图加载完成回调
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            // Reports "loaded" with an empty payload once the map has loaded.
            @Override
            public void onMapLoaded() {
                onResult("loaded", "");
            }
        });
        //地图绘制完成回调
        baiduMap.setOnMapRenderCallbadk(new BaiduMap.OnMapRenderCallback() {
            // Reports "rendered" with an empty payload once the map has finished drawing.
            @Override
            public void onMapRenderFinished() {
                onResult("rendered", "");
            }
        });
    }

    /**
     * 显示详情窗口
     *
     * @param request 请求信息<br>
     *                <pre>
     *                tag|string||点标记标识|是|
     *                </pre>
     */
    private void showInfoWindow(PluginRequest request) {
        // Only markers from addMarker are looked up here, not POI or route markers. An unknown tag
        // is ignored.
        String tag = request.getString("tag", "");
        if (markers.containsKey(tag)) {
            // addMarker puts one marker under each tag, so the first key is that tag's marker.
            Marker marker = (Marker) markers.get(tag).keySet().iterator().next();
            showInfoWindow(marker);
        }
    }

    private void hideInfoWindow() {
        baiduMap.hideInfoWindow();
    }

    private void showInfoWindow(final Marker marker) {
        // Inflating views and showing the window touch the UI, so all of this is posted to the UI
        // thread.
        context.runOnUiThread(new Runnable() {
            private View getTextView(String text) {
                TextView tv = new TextView(context);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setText(text);
                return tv;
            }

            private int layoutId() {
                // The layout and the container id are looked up by name in the app's own
                // resources. The app must ship a layout named marker_info_window with a
                // LinearLayout whose id is info_window.
                return context.getResources().getIdentifier(
                        "marker_info_window", "layout", context.getPackageName());
            }

            @Override
            public void run() {
                View contentView = LayoutInflater.from(context).inflate(layoutId(), null, false);
                LinearLayout infoLayout = (LinearLayout) contentView.findViewById(
                        context.getResources().getIdentifier("info_window", "id", context.getPackageName()));
                String title = marker.getTitle();
                // A title that parses as a JSON array gives one 16 sp line per element, so
                // '["Shop","Open 9-5"]' shows two lines. Any other title makes the JSONArray
                // constructor throw, and the catch shows it as a single line.
                try {
                    JSONArray array = new JSONArray(title);
                    for (int i = 0; i < array.length(); i++) {
                        infoLayout.addView(getTextView(array.getString(i)));
                    }
                } catch (JSONException e) {
                    infoLayout.addView(getTextView(title));
                }

                Bundle extraInfo = marker.getExtraInfo();
                // titleOffset comes from the extras addMarker stores and is passed as the window's
                // y offset. Markers without extras use 0.
                int offset = extraInfo != null ? extraInfo.getInt("titleOffset", 0) : 0;
                InfoWindow infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(contentView),
                        marker.getPosition(), offset, new InfoWindow.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick() {
                        onResult("markerTitleClicked", getJSONObject(
                                new String[]{"latitude", "longitude", "title"},
                                new Object[]{
                                        marker.getPosition().latitude,
                                        marker.getPosition().longitude,
                                        marker.getTitle()
                                }
                        ).toString());
                    }
                });
                // The map shows one info window at a time, so this one takes the place of any open
                // window.
                baiduMap.showInfoWindow(infoWindow);
            }
        });
    }

    private void setLocationData(double latitude, double longitude, double direction, double radius) {
        //设置为true，在地图上显示定位点
        baiduMap.setMyLocationEnabled(true);
        MyLocationData locData = new MyLocationData.Builder()
                .direction((float) direction)
                .accuracy((float) radius)
                .latitude(latitude)
                .longitude(longitude)
                .build();
        baiduMap.setMyLocationData(locData);
    }

    /**
     * Values outside the ranges checked below are skipped, so callers pass 1 for overlook, 360 for
     * rotate and 0 for zoom to leave those unchanged. A null latLng keeps the target and a null
     * point keeps the screen anchor. For example, setCenter passes (1, 360, 0), so only the target
     * moves.
     */
    private void setStatus(final LatLng latLng, final float overlook, final float rotate, final float zoom, final Point point) {
        if (mapView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MapStatus.Builder builder = new MapStatus.Builder();
                    if (latLng != null) builder.target(latLng);
                    // Accepted ranges are overlook -45 to 0, rotate -180 to 180 and zoom 1 to 21.
                    // A value of 0 counts as a change for overlook and rotate.
                    if (overlook >= -45 && overlook <= 0) builder.overlook(overlook);
                    if (rotate >= -180 && rotate <= 180) builder.rotate(rotate);
                    if (zoom >= 1 && zoom <= 21) builder.zoom(zoom);
                    if (point != null) builder.targetScreen(point);
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                }
            });
        }
    }

    /**
     * 设置地图可见性
     *
     * @param request 请求信息<br>
     *                <pre>
     *                visible|string|visible|地图的可见性,visible,invisible,gone,gone时地图事件会被停止,相当于执行Activity的Pause|否|
     *                </pre>
     */
    private void setMapVisible(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    // Three modes. "visible" re-attaches the view if needed and resumes it. "gone"
                    // pauses the map and detaches it. Any other value, such as "invisible", only
                    // makes the view fully transparent, leaving it attached and running.
                    String visible = request.getString("visible", "visible");
                    if ("visible".equals(visible)) {
                        // size.top already includes the status bar offset, so the view returns
                        // exactly where open or resize put it. insertView does nothing when the
                        // view is still attached.
                        insertView(mapView, size.width(), size.height(), size.left, size.top);
                        mapView.setAlpha(1);
                        mapView.onResume();
                    } else if ("gone".equals(visible)) {
                        mapView.onPause();
                        removeView(mapView);
                    } else {
                        // With alpha 0 the view stays in the layout and still takes touches.
                        mapView.setAlpha(0);
                    }
                }
            });
        }
    }

    private void close() {
        // The bookkeeping maps are emptied before baiduMap.clear() removes the drawn overlays and
        // buttons are taken off with the view. Afterwards a remove call finds no stale Overlay
        // references.
        if (baiduMap != null && mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    markers.clear();
                    userLines.clear();
                    traceList.clear();
                    routePlans.clear();
                    poiList.clear();
                    texts.clear();
                    buttons.clear();
                    baiduMap.clear();
                    baiduMap.setMyLocationEnabled(false);
                    removeView(mapView);
                    // baiduMap is nulled before the view is destroyed, and mapView afterwards, so
                    // the null checks in other handlers and in the lifecycle callbacks stop using
                    // the map. A later open then builds a fresh one.
                    baiduMap = null;
                    mapView.onDestroy();
                    mapView = null;
                }
            });
        }
    }

    /**
     * 是否显示缩放按钮
     *
     * @param request 请求信息<br>
     *                <pre>
     *                isShow|bool|true|是否显示|否|
     *                </pre>
     */
    private void showZoomControls(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    // isShow defaults to true, so a request without it turns the zoom buttons on.
                    mapView.showZoomControls(request.getBoolean("isShow", true));
                }
            });
        }
    }

    private void showScaleControl(final PluginRequest request) {
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    // isShow defaults to true, so a request without it turns the scale bar on.
                    mapView.showScaleControl(request.getBoolean("isShow", true));
                }
            });
        }
    }

    private void setBuildingsEnabled(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // The default is the current state, so a request without "enable" leaves the layer
                // as it is. The same pattern holds for the heat map and traffic layers below.
                baiduMap.setBuildingsEnabled(
                        request.getBoolean("enable", baiduMap.isBuildingsEnabled())
                );
            }
        });
    }


    private void setBaiduHeatMapEnabled(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                baiduMap.setBaiduHeatMapEnabled(
                        request.getBoolean("enable", baiduMap.isBaiduHeatMapEnabled())
                );
            }
        });
    }

    private void setTrafficEnabled(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                baiduMap.setTrafficEnabled(
                        request.getBoolean("enable", baiduMap.isTrafficEnabled()));
            }
        });
    }

    /**
     * 设置地图类型
     *
     * @param request 请求信息<br>
     *                <pre>
     *                type|int|当前类型|地图的类型|否|1:卫星图;2:空白地图;其他:基本地图
     *                </pre>
     */
    private void setType(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Request types map to SDK types: 1 gives 2, 2 gives 3, and anything else gives 1.
                // The default is the current SDK type taken back to its request type, so calling
                // without "type" keeps it.
                switch (request.getInt("type", baiduMap.getMapType() - 1)) {
                    case 1:
                        baiduMap.setMapType(2);
                        break;
                    case 2:
                        baiduMap.setMapType(3);
                        break;
                    default:
                        baiduMap.setMapType(1);
                        break;
                }
            }
        });
    }

    /**
     * 设置地图中心点
     *
     * @param request 请求信息<br>
     *                <pre>
     *                latitude|double|0.0|地图中心点的纬度|否|
     *                longitude|double|0.0|地图中心点的经度|否|
     *                </pre>
     */
    private void setCenter(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Missing coordinates default to 0,0. Overlook, rotate and zoom are passed as
                // out-of-range values, so only the center moves.
                setStatus(new LatLng(
                                request.getDouble("latitude", 0), request.getDouble("longitude", 0)),
                        1, 360, 0, null);
            }
        });
    }

    /**
     * 设置地图俯仰角
     *
     * @param request 请求信息<br>
     *                <pre>
     *                angle|float|baiduMap.getMapStatus().overlook|俯仰角|否|
     *                </pre>
     */
    private void setOverlook(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // The angle is only applied between -45 and 0. A value outside that range leaves
                // the tilt as it is, and a missing angle passes the current overlook back in.
                setStatus(null, request.getFloat("angle", baiduMap.getMapStatus().overlook),
                        360, 0, null);
            }
        });
    }

    /**
     * 设置地图旋转角
     *
     * @param request 请求信息<br>
     *                <pre>
     *                angle|float|baiduMap.getMapStatus().rotate|旋转角|否|
     *                </pre>
     */
    private void setRotation(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Rotation is applied only between -180 and 180. The default is the current
                // rotation, so a missing angle changes nothing.
                setStatus(null, 1, request.getFloat("angle", baiduMap.getMapStatus().rotate), 0, null);
            }
        });
    }

    /**
     * 设置地图缩放比例
     *
     * @param request 请求信息<br>
     *                <pre>
     *                level|int|15|地图缩放比例 取值范围（1-21）|否|
     *                </pre>
     */
    private void setZoom(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // level is read as an integer defaulting to 15. Levels outside 1 to 21 are ignored
                // by setStatus.
                setStatus(null, 1, 360, request.getInt("level", 15), null);
            }
        });
    }

    /**
     * 设置缩放中心点\n参考屏幕坐标（分辨率：width*height）
     *
     * @param request 请求信息<br>
     *                <pre>
     *                x|int|size.left + (size.width() * 0.5)|缩放中心点的x坐标|否|
     *                y|int|size.top + (size.height() * 0.5)|缩放中心点的y坐标|否|
     *                </pre>
     */
    private void setCenterScreen(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // For example, with size (0, 60, 1080, 1920) and a 60 px bar, the default x is 540
                // and the default y is (60 + 930) - 60 = 930. Adding 60 and taking size.top off
                // leaves 930, so the point is the map view's center at (540, 930).
                int statusHeight = getStatusBarHeight();
                // Request coordinates are relative to the content area below the status bar, so
                // the status bar height is added back, and the map's origin taken off: the SDK takes
                // the map view's own coordinates. The default is the map's center.
                setStatus(null, 1, 360, 0, new Point(
                        request.getInt("x", (int) (size.left + (size.width() * 0.5))) - size.left,
                        request.getInt("y", (int) (size.top + (size.height() * 0.5)) - statusHeight) + statusHeight - size.top));
            }
        });
    }

    /**
     * 更新当前位置信息
     *
     * @param request 请求信息<br>
     *                <pre>
     *                latitude|double|0.0|纬度|否|
     *                longitude|double|0.0|经度|否|
     *                direction|double|0.0|定位点方向角度|否|
     *                radius|double|500.0|定位点半径|否|单位是m
     *                </pre>
     */
    private void updateLocation(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Every key is optional: coordinates default to 0,0, direction to 0 and radius to
                // 500 m.
                LatLng latLng = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));
                double direction = request.getDouble("direction", 0);
                double radius = request.getDouble("radius", 500);
                setLocationData(latLng.latitude, latLng.longitude, direction, radius);
            }
        });
    }

    /**
     * 更新点标记属性
     *
     * @param request 请求信息<br>
     *                <pre>
     *                latitude|double||纬度|是|如果有latitude&longitude的时候,则修改点位置
     *                longitude|double||经度|是|如果有latitude&longitude的时候,则修改点位置
     *                title|string||点标记标题|否|
     *                draggable|bool||是否拖拽|否|
     *                icon|string||点标记图片|否|
     *                xOffset|double||图标X位移(0-1)|否|
     *                yOffset|double||图标Y位移(0-1)|否|
     *                rotate|float||图标的旋转角度(0-360)|否|
     *                text|string||点标记名称|否|
     *                textSize|float||点标记名称大小|否|
     *                textColor|string||点标记名称颜色|否|
     *                isSpan|bool||是否视窗适应指定点标记|否|
     *                </pre>
     */
    private void changeMarker(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Without a tag the lookup uses the empty string. Only markers created by
                // addMarker are changed, and every absent key keeps the marker's current value.
                final String tag = request.getString("tag", "");
                if (markers != null && markers.containsKey(tag)) {
                    for (final Overlay overlay : markers.get(tag).keySet()) {
                        Marker mark = (Marker) overlay;
                        // Position changes only when both coordinates are present. The tag's point
                        // map is replaced by a one-entry map with the new position, so a later
                        // span fits the marker where it now is.
                        if (request.has("latitude") && request.has("longitude")) {
                            final LatLng latLng = new LatLng(
                                    request.getDouble("latitude", 0),
                                    request.getDouble("longitude", 0)
                            );
                            mark.setPosition(latLng);
                            markers.put(tag, new HashMap<Overlay, LatLng>() {{
                                put(mark, latLng);
                            }});
                        }
                        mark.setTitle(request.getString("title", mark.getTitle()));
                        mark.setDraggable(request.getBoolean("draggable", mark.isDraggable()));
                        // The icon is replaced before any text is drawn below, so a request with
                        // both icon and text gets the text on the new icon.
                        if (request.has("icon")) {
                            String icon = request.getString("icon", "");
                            icon = icon.replaceAll("\\.[^\\.]+$", "");
                            Resources res = context.getResources();
                            int id = res.getIdentifier(icon, "drawable", context.getPackageName());
                            mark.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(res, id)));
                        }
                        // The anchor is changed only when both offsets are present, and each is
                        // clamped to 0..1. For example, xOffset 1.4 becomes 1 and yOffset -0.2
                        // becomes 0.
                        if (request.has("xOffset") && request.has("yOffset")) {
                            float xOffset = request.getFloat("xOffset", 0);
                            float yOffset = request.getFloat("yOffset", 0);
                            if (xOffset < 0) {
                                xOffset = 0;
                            } else if (xOffset > 1) {
                                xOffset = 1;
                            }
                            if (yOffset < 0) {
                                yOffset = 0;
                            } else if (yOffset > 1) {
                                yOffset = 1;
                            }
                            mark.setAnchor(xOffset, yOffset);
                        }
                        // "rotate" is negated as in addMarker. If it is absent, the rotation is kept.
                        if (request.has("rotate")) mark.setRotate(-request.getFloat("rotate", 0));

                        // The text is drawn onto the marker's current icon bitmap. Size and color
                        // fall back to the values stored in extraInfo when the marker was added,
                        // then to 20 and black, unless the request gives them.
                        if (request.has("text")) {
                            String text = request.getString("text", "");
                            float textSize = mark.getExtraInfo().getFloat("textSize", 20);
                            if (request.has("textSize")) {
                                textSize = request.getFloat("textSize", 0);
                            }
                            String textColor = mark.getExtraInfo().getString("textColor", "#000000");
                            if (request.has("textColor")) {
                                textColor = request.getString("textColor", "");
                            }
                            Bitmap iconBitmap = getTextBitmap(
                                    mark.getIcon().getBitmap(), text, textSize, textColor
                            );
                            if (iconBitmap != null) {
                                mark.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                            }
                        }
                        // The camera is fitted only when isSpan is present and true, unlike
                        // addMarker, whose isSpan defaults to true.
                        if (request.has("isSpan") && request.getBoolean("isSpan", true)) {
                            spanMap(new ArrayList<LatLng>() {
                                {
                                    addAll(markers.get(tag).values());
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * 绘制覆盖物
     *
     * @param request 请求信息<br>
     *                <pre>
     *                data|array||覆盖物集合|是|覆盖物集合结构见描述中
     *                </pre>
     *                <p/>
     *                参数结构<br>
     *                [<br>
     *                {"type":"覆盖物类型","data":"覆盖物数据"},<br>
     *                ...<br>
     *                ]<br>
     *                type参数为值
     *                <ul>
     *                <li>marker</li>
     *                <li>button</li>
     *                <li>line</li>
     *                <li>route</li>
     *                <li>trace</li>
     *                <li>text</li>
     *                <li>poi</li>
     *                </ul>
     *                data为该类型覆盖物需要的数据
     */
    private String draw(final PluginRequest request) {
        // The result is a JSON array of tags in item order. addMarker, addButton and drawPoiSearch
        // return a tag even without a map, while drawLine, drawRouteLine, drawTrace and addText
        // return an empty string then. The overlays themselves appear later, when each handler's
        // async block runs.
        return sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                // A bad item is logged and gets a null tag, so the later tags keep their places.
                // Unknown types are skipped silently.
                JSONArray arr = request.getJSONArray("data");
                int len = arr.length();
                JSONArray tags = new JSONArray();
                for (int i = 0; i < len; i++) {
                    try {
                        // Each item needs a "type" string and a "data" object. getString and
                        // getJSONObject throw JSONException when either is missing, which the
                        // catch below turns into a null entry.
                        JSONObject it = (JSONObject) arr.get(i);
                        String type = it.getString("type");
                        // The nested data object is wrapped as its own request, so each type reads
                        // exactly the keys its direct handler takes.
                        PluginRequest req = new PluginRequest(it.getJSONObject("data"));
                        if ("marker".equals(type)) {
                            tags.put(addMarker(req));
                        } else if ("button".equals(type)) {
                            tags.put(addButton(req));
                        } else if ("line".equals(type)) {
                            tags.put(drawLine(req));
                        } else if ("route".equals(type)) {
                            tags.put(drawRouteLine(req));
                        } else if ("trace".equals(type)) {
                            tags.put(drawTrace(req));
                        } else if ("text".equals(type)) {
                            tags.put(addText(req));
                        } else if ("poi".equals(type)) {
                            tags.put(drawPoiSearch(req));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        tags.put(JSONObject.NULL);
                    }
                }
                return tags.toString();
            }
        });
    }

    /**
     * 添加点标注
     *
     * @param request 请求信息<br>
     *                <pre>
     *                tag|string|"marker_"+ System.currentTimeMillis() + "_" + 序号|覆盖物标识,对应删除操作的覆盖物标识|否|
     *                latitude|double|0.0|点标记纬度位置|否|
     *                longitude|double|0.0|点标记经度位置|否|
     *                title|string||标注名称|否|
     *                draggable|bool|false|是否可拖动|否|
     *                icon|string||点标记图片(需放入drawable中)|否|
     *                xOffset|double|0.5|图标X位移(0-1)|否|
     *                yOffset|double|0.5|图标Y位移(0-1)|否|
     *                rotate|float|0.0|图标旋转角度(0-360)|否|
     *                text|string||点标记图片中加的名称|否|
     *                textSize|float|设备的默认文字大小|点标记图片中加的名称的字号|否|
     *                textColor|string|#000000|点标记图片中加的名称的颜色|否|
     *                isSpan|bool|true|视窗是否适应点位置|否|
     *                titleOffset|int|0|标题偏移Y轴位置|否|
     *                isShowTitle|bool|false|是否显示标题|否|
     *                </pre>
     */
    private String addMarker(final PluginRequest request) {
        // The tag is returned at once, but the marker is created later on the UI thread. A default
        // tag is the prefix plus the current milliseconds and a running number, so two calls in the
        // same millisecond still get tags of their own.
        final String tag = request.getString("tag", newTag("marker"));
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Re-adding an existing tag removes that tag's old overlays before drawing. The
                // old map entry is then replaced below.
                if (markers.containsKey(tag)) {
                    for (Overlay overlay : markers.get(tag).keySet()) {
                        overlay.remove();
                    }
                }
                // A fresh map for this tag. It is stored under the tag at the end of the block and
                // filled in later, when the UI-thread runnable in the other addMarker adds the
                // marker.
                HashMap<Overlay, LatLng> marks = new HashMap<>();

                String title = request.getString("title", "");
                boolean draggable = request.getBoolean("draggable", false);
                // The anchor defaults to the icon's center. The offsets are read and clamped to
                // 0..1 only when both are present.
                float xOffset = 0.5f;
                float yOffset = 0.5f;
                if (request.has("xOffset") && request.has("yOffset")) {
                    xOffset = (float) request.getDouble("xOffset", xOffset);
                    yOffset = (float) request.getDouble("yOffset", yOffset);
                    if (xOffset < 0) {
                        xOffset = 0;
                    } else if (xOffset > 1) {
                        xOffset = 1;
                    }
                    if (yOffset < 0) {
                        yOffset = 0;
                    } else if (yOffset > 1) {
                        yOffset = 1;
                    }
                }
                // The caller's angle is negated before it goes to the SDK, so rotate 90 is passed
                // as -90.
                float rotate = -request.getFloat("rotate", 0);
                String text = request.getString("text", "");
                // The default text size is the platform TextView's default size in pixels, from
                // getDefaultTextSize.
                float textSize = request.getFloat("textSize", getDefaultTextSize());
                String textColor = request.getString("textColor", "#000000");
                boolean isSpan = request.getBoolean("isSpan", true);
                int titleOffset = request.getInt("titleOffset", 0);
                boolean isShowTitle = request.getBoolean("isShowTitle", false);
                String icon = request.getString("icon", "");
                // This regex needs at least one character after the dot, so "pin.png" becomes
                // "pin" while "pin." stays as it is. The name is then looked up as a drawable in
                // this app's package.
                icon = icon.replaceAll("\\.[^\\.]+$", "");
                Resources res = context.getResources();
                int id = res.getIdentifier(icon, "drawable", context.getPackageName());
                // If no bitmap comes back, the other addMarker gets a null icon, getTextBitmap
                // returns null, and no marker is added, though the tag is still stored with an
                // empty map.
                Bitmap bitmap = BitmapFactory.decodeResource(res, id);
                addMarker(new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0)),
                        bitmap, title, draggable, xOffset, yOffset, rotate, isShowTitle,
                        text, textSize, textColor, isSpan, titleOffset, null, marks);

                markers.put(tag, marks);
            }
        });
        return tag;
    }

    private String addText(final PluginRequest request) {
        // Returns an empty tag when no map is open, so the caller can tell that nothing was
        // scheduled.
        if (mapView == null) return "";
        final String tag = request.getString("tag", newTag("text"));
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                if (texts.containsKey(tag)) {
                    texts.get(tag).remove();
                }
                LatLng latLng = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));

                TextOptions options = new TextOptions();
                // The color defaults to black and the size to 20, and zIndex 10 matches the
                // markers and routes. getColor throws for an unparseable color, and the text is
                // then not added.
                options.text(request.getString("text", ""))
                        .fontColor(getColor(request.getString("color", "#000000")))
                        .fontSize(request.getInt("size", 20))
                        .rotate(request.getFloat("rotate", 0))
                        .position(latLng).zIndex(10);
                texts.put(tag, baiduMap.addOverlay(options));
            }
        });
        return tag;
    }

    private void removeText(final PluginRequest request) {
        // Same tag rules as the other removers: an absent tag does nothing, an empty tag removes
        // all texts and any other tag removes only that one.
        final String tag = request.getString("tag", null);
        if (mapView != null && tag != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    if (tag.length() < 1) {
                        for (String key : texts.keySet()) {
                            texts.get(key).remove();
                        }
                        texts.clear();
                    } else {
                        if (texts.containsKey(tag)) {
                            texts.get(tag).remove();
                            texts.remove(tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the icon unchanged when it is null or the text is empty. Otherwise it draws the text
     * centered on a copy of the icon. For example, on a 64x64 icon with text bounds 30x12, x is 17
     * and the baseline y is 38. The original bitmap is recycled, so callers must use only the
     * returned one.
     */
    private Bitmap getTextBitmap(Bitmap icon, String text, float textSize, String textColor) {
        Bitmap newBitmap = icon;
        if (newBitmap != null && !text.isEmpty()) {
            newBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(icon, 0, 0, null);
            Paint p = new Paint();
            p.setTextSize(textSize);
            // Color.parseColor accepts forms such as "#RRGGBB" and known color names, and throws
            // IllegalArgumentException for anything else.
            p.setColor(Color.parseColor(textColor));
            Rect rect = new Rect();
            p.getTextBounds(text, 0, text.length(), rect);
            float x = (icon.getWidth() - rect.width()) / 2f;
            float y = (icon.getHeight() + rect.height()) / 2f;
            canvas.drawText(text, x, y, p);
            // After recycle the source bitmap can no longer be drawn. This matters in
            // changeMarker, which passes the marker's current icon bitmap.
            icon.recycle();
        }
        return newBitmap;
    }

    /**
     * Shared by addMarker and drawPoiSearch. It does nothing without a map, and otherwise posts
     * the work to the UI thread and adds the new marker to the caller's marks map, which is keyed
     * by overlay.
     */
    private void addMarker(final LatLng position, final Bitmap icon, final String title,
                           final boolean draggable, final float xOffset, final float yOffset,
                           final float rotate, final boolean isShowTitle, final String text,
                           final float textSize, final String textColor, final boolean isSpan,
                           final int titleOffset, final String id,
                           final HashMap<Overlay, LatLng> marks) {
        if (mapView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap newBitmap = getTextBitmap(icon, text, textSize, textColor);
                    if (newBitmap != null) {
                        // The extras keep the marker's display settings. changeMarker reads
                        // textSize and textColor from them, the click listener reads isShowTitle,
                        // and showInfoWindow reads titleOffset.
                        Bundle extraInfo = new Bundle();
                        extraInfo.putBoolean("isShowTitle", isShowTitle);
                        extraInfo.putString("text", text);
                        extraInfo.putFloat("textSize", textSize);
                        extraInfo.putString("textColor", textColor);
                        extraInfo.putBoolean("isSpan", isSpan);
                        extraInfo.putInt("titleOffset", titleOffset);
                        // An id is stored only when it is longer than one character. Both callers
                        // pass null, so no id is stored by them.
                        if (id != null && id.length() > 1) {
                            extraInfo.putString("id", id);
                        }
                        MarkerOptions option = new MarkerOptions()
                                .position(position)
                                .icon(BitmapDescriptorFactory.fromBitmap(newBitmap))
                                .title(title)
                                .draggable(draggable)
                                .anchor(xOffset, yOffset)
                                .rotate(rotate)
                                .extraInfo(extraInfo)
                                .zIndex(10);
                        // zIndex 10 matches texts and route overlays, so none of them is drawn
                        // beneath the others by default.
                        Overlay marker = baiduMap.addOverlay(option);
                        marks.put(marker, position);
                        // The camera fits every point in this call's marks map. In drawPoiSearch,
                        // the runnables run one after another, so the last one fits all POIs
                        // placed so far.
                        if (isSpan) {
                            spanMap(new ArrayList<>(marks.values()));
                        }
                    }
                }
            });
        }
    }

    /**
     * 删除点标注
     *
     * @param request 请求信息<br>
     *                <pre>
     *                tag|string|""|覆盖物标识,对应删除操作的覆盖物标识|是,为空删除所有|
     *                </pre>
     */
    private void removeMarker(final PluginRequest request) {
        // An absent tag does nothing, an empty tag removes every marker and any other tag removes
        // only its own overlays.
        final String tag = request.getString("tag", null);
        if (mapView != null && tag != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    if (tag.length() < 1) {
                        for (String key : markers.keySet()) {
                            for (Overlay overlay : markers.get(key).keySet()) {
                                overlay.remove();
                            }
                        }
                        markers.clear();
                    } else {
                        if (markers.containsKey(tag)) {
                            for (Overlay overlay : markers.get(tag).keySet()) {
                                overlay.remove();
                            }
                            markers.remove(tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * 清空地图
     */
    private void clear() {
        // Unlike close, this keeps the map view, the location layer and the buttons. Only the
        // overlays and their bookkeeping maps are dropped.
        if (mapView != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    markers.clear();
                    userLines.clear();
                    traceList.clear();
                    routePlans.clear();
                    poiList.clear();
                    texts.clear();
                    baiduMap.clear();
                }
            });
        }
    }

    /**
     * A null or empty color gives yellow, which is how drawLine, drawTrace and addButton get their
     * starting color. Any other string goes to Color.parseColor.
     */
    private int getColor(String color) {
        int colour = Color.YELLOW;
        if (color != null && color.length() > 0) {
            colour = Color.parseColor(color);
        }
        return colour;
    }

    /**
     * 绘制后台返回的轨迹
     *
     * @param request 请求信息<br>
     *                <pre>
     *                tag|string|数据格式如下【'trace_' + 毫秒数 + '_' + 序号】|轨迹标识，用于删除时定位|否|
     *                start_point|object||轨迹的起始点|否|
     *                end_point|object||轨迹的结束点|否|
     *                points|array||轨迹点的数组|否|
     *                color|string||轨迹的颜色|否|
     *                width|int|5|轨迹的宽度|否|
     *                isDot|bool|false|是否点线|否|
     *                </pre>
     *                数据格式<br>
     *                {"start_point": {"latitude":6.0,"longitude":6.0},<br>
     *                "end_point": {"latitude":6.0,"longitude":6.0},<br>
     *                "points": [{"latitude":1.0,"longitude":1.0},<br>
     *                {"latitude":2.0,"longitude":2.0},{"latitude":3.0,"longitude":3.0},<br>
     *                {"latitude":4.0,"longitude":4.0},{"latitude":5.0,"longitude":5.0}<br>
     *                ]<br>
     *                }
     */
    private String drawTrace(final PluginRequest request) {
        // Returns an empty tag when no map is open. A reused tag first removes the old trace's
        // overlay.
        if (mapView == null) return "";
        final String tag = request.getString("tag", newTag("trace"));
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                if (traceList.containsKey(tag)) {
                    for (Overlay overlay : traceList.get(tag).keySet()) {
                        overlay.remove();
                    }
                }
                // start_point and end_point default to empty objects, but getDouble on an empty
                // object throws JSONException. A trace without both ends is therefore not drawn
                // and not stored.
                JSONObject start = request.getJSONObject("start_point", new JSONObject());
                JSONObject end = request.getJSONObject("end_point", new JSONObject());
                JSONArray points = request.getJSONArray("points", new JSONArray());
                ArrayList<LatLng> line = new ArrayList<>();
                // The points go start, then the body points, then end.
                line.add(new LatLng(start.getDouble("latitude"), start.getDouble("longitude")));
                // Body points come from "points" in array order. With no points the line is just
                // start to end.
                int length = points.length();
                for (int i = 0; i < length; i++) {
                    JSONObject point = points.getJSONObject(i);
                    line.add(new LatLng(point.getDouble("latitude"), point.getDouble("longitude")));
                }
                line.add(new LatLng(end.getDouble("latitude"), end.getDouble("longitude")));
                PolylineOptions polyLineOptions = new PolylineOptions();
                // The defaults are set first: yellow, width 5, solid. The request keys then
                // override them, and color is replaced only when given.
                polyLineOptions.points(line).color(getColor("")).width(5).dottedLine(false);
                if (request.has("color"))
                    polyLineOptions.color(getColor(request.getString("color", "")));
                polyLineOptions.width(request.getInt("width", 5));
                polyLineOptions.dottedLine(request.getBoolean("isDot", false));
                // The tag goes into the polyline's extras so the polyline click listener can
                // report which trace was tapped.
                Bundle bundle = new Bundle();
                bundle.putString("tag", tag);
                polyLineOptions.extraInfo(bundle);
                HashMap<Overlay, ArrayList<LatLng>> lines = new HashMap<>();

                lines.put(baiduMap.addOverlay(polyLineOptions), line);
                traceList.put(tag, lines);
                // The camera is fitted to the whole trace, start and end included.
                spanMap(line);
            }
        });
        return tag;
    }

    /**
     * Removes a single overlay in an async block, and does nothing without a map or with a null
     * overlay.
     */
    private void removeOverlays(final Overlay overlay) {
        if (mapView != null && overlay != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    overlay.remove();
                }
            });
        }
    }

    /**
     * 删除轨迹
     *
     * @param request 请求信息<br>
     *                <pre>
     *                tag|string|""|轨迹标识,对应删除操作的轨迹标识|是,为空删除所有|
     *                </pre>
     */
    private void removeTrace(final PluginRequest request) {
        // A trace holds exactly one polyline, so its overlay is the first key. An empty tag
        // removes every trace and an absent tag does nothing.
        final String tag = request.getString("tag", null);
        if (mapView != null && tag != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    if (tag.length() < 1) {
                        for (String key : traceList.keySet()) {
                            traceList.get(key).keySet().iterator().next().remove();
                        }
                        traceList.clear();
                    } else {
                        if (traceList.containsKey(tag)) {
                            traceList.get(tag).keySet().iterator().next().remove();
                            traceList.remove(tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fits the camera to the bounding box of the given points. A null or empty list, or no open
     * map, leaves the camera alone.
     */
    private void spanMap(final ArrayList<LatLng> path) {
        if (mapView != null && path != null && path.size() > 0) {
            // The bounds are built on the calling thread from the list as it is now. Only the
            // camera update is posted to the UI thread.
            final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (int i = 0; i < path.size(); i++) {
                bounds.include(path.get(i));
            }
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
                }
            });
        }
    }

    /**
     * 计算两点之间的距离
     *
     * @param request 请求信息<br>
     *                <pre>
     *                startLatitude|double|0.0|开始点纬度位置|否|
     *                startLongitude|double|0.0|开始点经度位置|否|
     *                endLatitude|double|0.0|结束点纬度位置|否|
     *                endLongitude|double|0.0|结束点经度位置|否|
     *                </pre>
     */
    private String getDistance(final PluginRequest request) {
        // All four coordinates default to 0. The SDK's distance between the two points comes back
        // as a decimal string from String.valueOf.
        return sync(null, new SyncBlock() {
            @Override
            public String run() {
                return String.valueOf(DistanceUtil.getDistance(new LatLng(
                                request.getDouble("startLatitude", 0),
                                request.getDouble("startLongitude", 0)),
                        new LatLng(
                                request.getDouble("endLatitude", 0),
                                request.getDouble("endLongitude", 0))
                ));
            }
        });
    }

    /**
     * 获得点到折线的最短距离的点
     *
     * @param request 请求信息<br>
     *                <pre>
     *                latitude|double|0.0|目标点纬度位置|否|
     *                longitude|double|0.0|目标点经度位置|否|
     *                points|array||轨迹点的数组|否|格式见下
     *                </pre>
     *                数据格式<br>
     *                [{"latitude":1.0,"longitude":1.0},
     *                {"latitude":2.0,"longitude":2.0},
     *                {"latitude":3.0,"longitude":3.0},
     *                {"latitude":4.0,"longitude":4.0},
     *                {"latitude":5.0,"longitude":5.0}]
     */
    private String getNearestPointFromLine(final PluginRequest request) {
        return sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                // The target point defaults to 0,0. Each entry in "points" must have latitude and
                // longitude, or getDouble throws JSONException.
                LatLng latLng = new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0));
                ArrayList<LatLng> points = new ArrayList<>();
                JSONArray list = request.getJSONArray("points", new JSONArray());
                int length = list.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = list.getJSONObject(i);
                    LatLng point = new LatLng(object.getDouble("latitude"), object.getDouble("longitude"));
                    points.add(point);
                }
                // The SDK returns the point on the polyline that is closest to the target. The
                // result is sent back as a latitude and longitude object.
                LatLng nearest = SpatialRelationUtil.getNearestPointFromLine(points, latLng);
                return getJSONObject(new String[]{"latitude", "longitude"}, new Object[]{nearest.latitude, nearest.longitude}).toString();
            }
        });
    }

    /**
     * 绘制自定义线路
     *
     * @param request 请求信息<br>
     *                <pre>
     *                tag|string|'line_' + 毫秒数 + '_' + 序号|线路标识|否|
     *                points|array||轨迹点的数组|否|格式见下方数据格式
     *                color|string|#000000|线路的颜色|否|
     *                width|int|5|线路宽度|否|
     *                isDot|bool|false|是否点线|否|
     *                </pre>
     *                数据格式<br>
     *                [{"latitude":1.0,"longitude":1.0},
     *                {"latitude":2.0,"longitude":2.0},
     *                {"latitude":3.0,"longitude":3.0},
     *                {"latitude":4.0,"longitude":4.0},
     *                {"latitude":5.0,"longitude":5.0}]
     */
    private String drawLine(final PluginRequest request) {
        // Returns an empty tag when no map is open. A reused tag first removes its old polyline.
        if (mapView == null) return "";
        final String tag = request.getString("tag", newTag("line"));
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                if (userLines.containsKey(tag)) {
                    for (Overlay overlay : userLines.get(tag).keySet()) {
                        overlay.remove();
                    }
                }
                JSONArray points = request.getJSONArray("points", new JSONArray());
                ArrayList<LatLng> line = new ArrayList<>();
                for (int i = 0; i < points.length(); i++) {
                    JSONObject object = points.getJSONObject(i);
                    line.add(new LatLng(object.getDouble("latitude"), object.getDouble("longitude")));
                }
                HashMap<Overlay, ArrayList<LatLng>> lines = new HashMap<>();
                PolylineOptions option = new PolylineOptions();
                Bundle bundle = new Bundle();
                bundle.putString("tag", tag);
                // Yellow is set first and then replaced, since color defaults to "#000000" below.
                // A drawn line is therefore black unless a color is given.
                option.points(line).color(getColor("")).width(5).extraInfo(bundle);
                option.dottedLine(request.getBoolean("isDot", false));
                option.color(getColor(request.getString("color", "#000000")));
                option.width(request.getInt("width", 5));
                Overlay polyline = baiduMap.addOverlay(option);
                lines.put(polyline, line);
                userLines.put(tag, lines);
                // The camera is fitted to the new line.
                spanMap(line);
            }
        });
        return tag;
    }

    /**
     * 删除线路
     *
     * @param request 请求信息<br>
     *                <pre>
     *                tag|string|""|轨迹标识,对应删除操作的覆盖物线路|是,为空删除所有|
     *                </pre>
     */
    private void removeLine(final PluginRequest request) {
        // A line holds exactly one polyline, so its overlay is the first key. An empty tag removes
        // every line and an absent tag does nothing.
        final String tag = request.getString("tag", null);
        if (mapView != null && tag != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    if (tag.length() < 1) {
                        for (String key : userLines.keySet()) {
                            userLines.get(key).keySet().iterator().next().remove();
                        }
                        userLines.clear();
                    } else {
                        if (userLines.containsKey(tag)) {
                            userLines.get(tag).keySet().iterator().next().remove();
                            userLines.remove(tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * 获取当前地图的显示范围
     */
    private String getScreenBounds() {
        // Without a map the result is an empty JSON array. Otherwise it holds two objects,
        // southwest then northeast.
        if (baiduMap != null) {
            return sync(null, new SyncBlock() {
                @Override
                public String run() throws Throwable {
                    Projection projection = baiduMap.getProjection();
                    // Bottom-left and top-right of the map, in the map view's own coordinates, give
                    // the southwest and northeast corners, in that order in the array.
                    LatLng southwest = projection.fromScreenLocation(new Point(0, size.height()));
                    LatLng northeast = projection.fromScreenLocation(new Point(size.width(), 0));
                    JSONObject southwestObj = getJSONObject(
                            new String[]{"latitude", "longitude"},
                            new Object[]{southwest.latitude, southwest.longitude}
                    );
                    JSONObject northeastObj = getJSONObject(
                            new String[]{"latitude", "longitude"},
                            new Object[]{northeast.latitude, northeast.longitude}
                    );
                    JSONArray bounds = new JSONArray();
                    bounds.put(southwestObj);
                    bounds.put(northeastObj);
                    return bounds.toString();
                }
            });
        } else {
            return "[]";
        }
    }

    /**
     * 绘制poi搜索结果(10个)
     *
     * @param request 请求信息<br>
     *                <pre>
     *                tag|string|'poi_' + 毫秒数 + '_' + 序号|poi标识|否|
     *                data|array||Poi对象的数组|否|Poi对象的数组,结构见描述
     *                </pre>
     *                Poi对象结构<br>
     *                {'name':'','latitude':0.0,'longitude':0.0}
     */
    private String drawPoiSearch(final PluginRequest request) {
        // Unlike the other draw methods, this one does not check the map first. Without one,
        // addMarker adds nothing, but the tag is still stored with an empty map.
        final String tag = request.getString("tag", newTag("poi"));
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // The old overlays for a reused tag are removed here. The map entry is replaced
                // below.
                if (poiList.containsKey(tag)) {
                    for (Overlay overlay : poiList.get(tag).keySet()) {
                        overlay.remove();
                    }
                }
                HashMap<Overlay, LatLng> pois = new HashMap<>();
                JSONArray data = request.getJSONArray("data", new JSONArray());
                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    // At most ten POIs are drawn: indexes 0 to 9.
                    if (i > 9) {
                        break;
                    }
                    String title = object.getString("name");
                    double x = object.getDouble("latitude");
                    double y = object.getDouble("longitude");
                    // Icons come from the app's assets and are numbered from 1. The first POI uses
                    // "Icon_mark1.png" and the tenth "Icon_mark10.png", so the assets must include
                    // all ten.
                    Bitmap iconBitmap = BitmapDescriptorFactory.fromAsset("Icon_mark" + (i + 1) + ".png").getBitmap();
                    // POI markers are fixed and centered, with no extra text. isShowTitle is true,
                    // so tapping one opens an info window with its name, and isSpan is true, so
                    // the camera fits them.
                    addMarker(new LatLng(x, y), iconBitmap, title, false,
                            0.5f, 0.5f, 0, true, "", 20, "#000000", true,
                            0, null, pois);
                }
                // The map is stored now and filled in as each UI-thread marker is added.
                poiList.put(tag, pois);
            }
        });
        return tag;
    }

    private void removePoiSearch(final PluginRequest request) {
        // An absent tag does nothing, an empty tag removes every POI group and any other tag
        // removes only that group's markers.
        final String tag = request.getString("tag", null);
        if (mapView != null && tag != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    if (tag.length() < 1) {
                        for (String key : poiList.keySet()) {
                            for (Overlay overlay : poiList.get(key).keySet()) {
                                overlay.remove();
                            }
                        }
                        poiList.clear();
                    } else {
                        if (poiList.containsKey(tag)) {
                            for (Overlay overlay : poiList.get(tag).keySet()) {
                                overlay.remove();
                            }
                            poiList.remove(tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * 删除路线
     *
     * @param request 请求信息<br>
     *                <pre>
     *                tag|string|""|路线标识,用于删除标识|是,为空删除所有|
     *                </pre>
     */
    private void removeRouteLine(final PluginRequest request) {
        // Each route is a list of one-entry maps, one for each waypoint marker, step marker and
        // the final polyline. All of them are removed before the entry is dropped.
        final String tag = request.getString("tag", null);
        if (mapView != null && tag != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    if (tag.length() < 1) {
                        for (String key : routePlans.keySet()) {
                            for (int i = 0; i < routePlans.get(key).size(); i++) {
                                for (Overlay overlay : routePlans.get(key).get(i).keySet()) {
                                    overlay.remove();
                                }
                            }
                        }
                        routePlans.clear();
                    } else {
                        if (routePlans.containsKey(tag)) {
                            for (int i = 0; i < routePlans.get(tag).size(); i++) {
                                for (Overlay overlay : routePlans.get(tag).get(i).keySet()) {
                                    overlay.remove();
                                }
                            }
                            routePlans.remove(tag);
                        }
                    }
                }
            });
        }
    }

    /**
     * 绘制路线规划返回的路线
     *
     * @param request 请求信息<br>
     *                <pre>
     *                tag|string|'route_' + 毫秒数 + '_' + 序号|路线标识，用于删除时定位|否|
     *                starting|object||起点信息|否|结构为{latitude,longitude}
     *                terminal|object||终点信息|否|结构为{latitude,longitude}
     *                wayPoints|array||途经点信息|否|其中一个item结构为{name,latitude,longitude}
     *                steps|array||路段信息|否|结构见下
     *                duration|int||全程时间，单位：秒|否|
     *                distance|int||全程距离，单位：米|否|
     *                </pre>
     *                steps中的step结构<br>
     *                {"stepType":"1","instruction":"指令",
     *                "entrance":{latitude,longitude}
     *                ,"points":[{"latitude":1.0,"longitude":1.0},
     *                {"latitude":2.0,"longitude":2.0},
     *                {"latitude":3.0,"longitude":3.0},
     *                {"latitude":4.0,"longitude":4.0},
     *                {"latitude":5.0,"longitude":5.0}]}<br>
     *                其中stepType对应图片 <br>
     *                0：Icon_bus_station.png <br>
     *                1: Icon_subway_station.png<br>
     *                2：Icon_walk_route.png<br>
     *                其他Icon_line_node.png<br>
     */
    private String drawRouteLine(final PluginRequest request) {
        // Returns an empty tag when no map is open. The old overlays of a reused tag are removed
        // first, and the routePlans entry is replaced at the end.
        if (mapView == null) return "";
        final String tag = request.getString("tag", newTag("route"));
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                if (routePlans.containsKey(tag)) {
                    for (int i = 0; i < routePlans.get(tag).size(); i++) {
                        for (Overlay overlay : routePlans.get(tag).get(i).keySet()) {
                            overlay.remove();
                        }
                    }
                }
                // starting and terminal default to empty objects, which only throw when the first
                // or last step reads them.
                JSONObject starting = request.getJSONObject("starting", new JSONObject());
                JSONObject terminal = request.getJSONObject("terminal", new JSONObject());
                int distance = request.getInt("distance", 0);
                int duration = request.getInt("duration", 0);

                ArrayList<LatLng> latLngs = new ArrayList<>();
                ArrayList<ArrayList<LatLng>> allPoints = new ArrayList<>();
                ArrayList<OverlayOptions> options = new ArrayList<>();

                JSONArray wayPoints = request.getJSONArray("wayPoints", new JSONArray());
                // Each waypoint becomes a centered pass marker. It has no extras, so tapping it
                // always shows its name in an info window.
                for (int i = 0; i < wayPoints.length(); i++) {
                    JSONObject object = wayPoints.getJSONObject(i);
                    String title = object.getString("name");
                    final LatLng latLng = new LatLng(object.getDouble("latitude"), object.getDouble("longitude"));
                    MarkerOptions markerOptions = new MarkerOptions()
                            .title(title)
                            .icon(BitmapDescriptorFactory.fromAssetWithDpi("Icon_pass.png")).zIndex(10)
                            .anchor(0.5f, 0.5f)  //设置标记的锚点
                            .position(latLng);
                    options.add(markerOptions);
                    allPoints.add(new ArrayList<LatLng>() {
                        {
                            add(latLng);
                        }
                    });
                }

                JSONArray steps = request.getJSONArray("steps", new JSONArray());

                // Every step must have an "entrance" object, an "instruction" and a "points"
                // array, even the first and last steps, which do not use the first two. A missing
                // one throws JSONException and the route is not drawn.
                for (int i = 0; i < steps.length(); i++) {
                    JSONObject step = steps.getJSONObject(i);
                    JSONObject entrance = step.getJSONObject("entrance");
                    String instruction = step.getString("instruction");

                    MarkerOptions markerOptions = new MarkerOptions().zIndex(10);
                    ArrayList<LatLng> points = new ArrayList<>();
                    // Step 0 gets the start marker at starting, the last step gets the end marker
                    // at terminal, and the steps between get one at their entrance. With three
                    // steps, 0 is the start, 1 an entrance and 2 the end. With a single step only
                    // the start marker is drawn.
                    if (i < 1) {
                        LatLng latLng = new LatLng(starting.getDouble("latitude"), starting.getDouble("longitude"));
                        points.add(latLng);
                        // The title combines the total length and duration. For example, distance
                        // 12500 and duration 1800 give "12.50Km" and 30 minutes.
                        markerOptions.position(latLng)
                                .icon(BitmapDescriptorFactory.fromAssetWithDpi("Icon_start.png"))
                                .title(String.format(Locale.CHINA, "开始出发,全程%s,大约需要%.0f分钟", formatLength(distance + ""), duration / 60f));
                    } else if (i > steps.length() - 2) {
                        LatLng latLng = new LatLng(terminal.getDouble("latitude"), terminal.getDouble("longitude"));
                        points.add(latLng);
                        markerOptions.position(latLng)
                                .icon(BitmapDescriptorFactory.fromAssetWithDpi("Icon_end.png"))
                                .title("到达终点");
                    } else {
                        LatLng latLng = new LatLng(entrance.getDouble("latitude"), entrance.getDouble("longitude"));
                        points.add(latLng);
                        String icon = "Icon_line_node.png";
                        if (step.has("stepType")) {
                            // stepType 0, 1 and 2 pick the bus, subway and walking icons. Any
                            // other value, or a missing stepType, keeps the line-node icon.
                            switch (step.getInt("stepType")) {
                                case 0:
                                    icon = "Icon_bus_station.png";
                                    break;
                                case 1:
                                    icon = "Icon_subway_station.png";
                                    break;
                                case 2:
                                    icon = "Icon_walk_route.png";
                                    break;
                            }
                        }
                        markerOptions.title(instruction).position(latLng)
                                .icon(BitmapDescriptorFactory.fromAssetWithDpi(icon));
                    }
                    options.add(markerOptions);
                    allPoints.add(points);
                    // The points of every step are appended to one list, so the whole route is
                    // drawn as a single polyline in step order.
                    JSONArray stepPoints = step.getJSONArray("points");
                    for (int j = 0; j < stepPoints.length(); j++) {
                        JSONObject pointXY = stepPoints.getJSONObject(j);
                        latLngs.add(new LatLng(pointXY.getDouble("latitude"), pointXY.getDouble("longitude")));
                    }
                }

                // The polyline is added last, so it pairs with the latLngs list appended just
                // below. Keep options and allPoints appended in the same order: the loop below
                // pairs overlays.get(i) with allPoints.get(i) by index.
                PolylineOptions polylineOptions = new PolylineOptions().color(Color.YELLOW).zIndex(10).width(8).points(latLngs);
                allPoints.add(latLngs);
                options.add(polylineOptions);
                // The camera is fitted to the route polyline's points only, not to the waypoints.
                spanMap(latLngs);
                // The SDK returns the overlays in the order of the options list. That order is
                // what lets index i pair each overlay with allPoints.get(i).
                ArrayList<Overlay> overlays = (ArrayList<Overlay>) baiduMap.addOverlays(options);
                ArrayList<HashMap<Overlay, ArrayList<LatLng>>> maps = new ArrayList<>();
                for (int i = 0; i < overlays.size(); i++) {
                    HashMap<Overlay, ArrayList<LatLng>> over = new HashMap<>();
                    over.put(overlays.get(i), allPoints.get(i));
                    maps.add(over);
                }
                routePlans.put(tag, maps);
            }
        });
        return tag;
    }

    /**
     * Scales by powers of 1000 when the value is strictly greater than each threshold, with two
     * decimals. For example, 12500 gives "12.50Km", while exactly 1000 stays as "1000.00m". The
     * string must parse as a number, or Double.valueOf throws NumberFormatException.
     */
    private String formatLength(String meters) {
        DecimalFormat df = new DecimalFormat("0.00");
        String symbol = "m";
        double length = Double.valueOf(meters);
        if (length > 1e12) {
            length /= 1e12;
            symbol = "Tm";
        } else if (length > 1e9) {
            length /= 1e9;
            symbol = "Gm";
        } else if (length > 1e6) {
            length /= 1e6;
            symbol = "Mm";
        } else if (length > 1e3) {
            length /= 1e3;
            symbol = "Km";
        }
        return df.format(length) + symbol;
    }

    /**
     * Turns the SDK's polyline points into the same latitude and longitude objects used elsewhere,
     * for the polyline click event.
     */
    private JSONArray listToJson(List<LatLng> points) {
        JSONArray array = new JSONArray();
        for (LatLng point : points) {
            array.put(getJSONObject(
                    new String[]{"latitude", "longitude"},
                    new Object[]{point.latitude, point.longitude}));
        }
        return array;
    }

    /**
     * GPS坐标转百度坐标
     *
     * @param request 请求信息<br>
     *                <pre>
     *                latitude|double|0.0||否|
     *                longitude|double|0.0||否|
     *                </pre>
     */
    private String convertGPS2Baidu(final PluginRequest request) {
        return sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                // The input is taken as a raw GPS coordinate, with both values defaulting to 0,
                // and the converter returns it in the map SDK's own coordinate system.
                CoordinateConverter converter = new CoordinateConverter()
                        .from(CoordinateConverter.CoordType.GPS)
                        .coord(new LatLng(request.getDouble("latitude", 0), request.getDouble("longitude", 0)));
                LatLng latLng = converter.convert();
                return getJSONObject(
                        new String[]{"latitude", "longitude"},
                        new Double[]{latLng.latitude, latLng.longitude}).toString();
            }
        });
    }

    /**
     * Called from open. State changes reported by the listener are ignored, so download progress
     * is only seen by polling getOfflinedMap or getOfflinedMapByCity.
     */
    private void initOfflineMap() {
        offlineMap = new MKOfflineMap();
        offlineMap.init(new MKOfflineMapListener() {
            @Override
            public void onGetOfflineMapState(int type, int state) {
                // 离线地图状态变化不做处理
            }
        });
    }

    /**
     * 根据城市名检索离线地图
     *
     * @param request 请求信息<br>
     *                <pre>
     *                city|string||城市名称|否|
     *                </pre>
     */
    private String getMapListByCity(final PluginRequest request) {
        // Returns an empty string before the first open. Otherwise it returns a JSON array of
        // matching cities, empty when the search finds none.
        return offlineMap == null ? "" : sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                return dealOfflineMapRecords(
                        offlineMap.searchCity(request.getString("city", ""))).toString();
            }
        });
    }

    /**
     * 获取所有支持离线地图的城市
     */
    private String getMapListCities() {
        // The array is filled with one object per city the SDK supports offline. Groups with
        // cityType 1 also get their children under "childCities", one level deep, since
        // dealOfflineMapRecords does not descend further.
        if (offlineMap == null) return "";
        final JSONArray cities = new JSONArray();
        return sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                for (MKOLSearchRecord record : offlineMap.getOfflineCityList()) {
                    JSONObject object = getJSONObject(
                            new String[]{"cityID", "cityName", "size"},
                            new Object[]{
                                    record.cityID,
                                    record.cityName,
                                    formatSize(String.valueOf(record.size))
                            });
                    if (record.cityType == 1) {//有子项城市
                        if (record.childCities != null && record.childCities.size() > 0) {
                            object.put("childCities", dealOfflineMapRecords(record.childCities));
                        }
                    }
                    cities.put(object);
                }
                return cities.toString();
            }
        });
    }

    /**
     * Turns one downloaded-city record into JSON. Sizes pass through formatSize, the state code
     * becomes a word under "states", and the city's position is included.
     */
    private JSONObject dealUpdateElement(MKOLUpdateElement element) {
        // The array index is the SDK status code; 5 to 9 are the SDK's error states, 10 installing.
        String[] status = new String[]{"undefined", "downloading", "waiting", "paused", "finished",
                "md5Error", "netError", "ioError", "wifiError", "formatError", "installing"};
        // The SDK status code indexes the table above directly, so the code must lie in 0..10.
        return getJSONObject(
                new String[]{"cityID", "cityName", "percent", "total", "downloaded", "states", "hasUpdate", "latitude", "longitude"},
                new Object[]{
                        element.cityID,//城市id
                        element.cityName,//城市名称
                        element.ratio,//百分比
                        formatSize(String.valueOf(element.serversize)),//总大小
                        formatSize(String.valueOf(element.size)),//已下载大小
                        status[element.status],//0:未定义;1:下载中;2:等待下载;3:暂停;4:下载完成;5-9:出错;10:导入中
                        element.update,//是否有更新
                        element.geoPt.latitude,
                        element.geoPt.longitude
                });
    }

    /**
     * 获取指定城市的离线地图信息
     *
     * @param request 请求信息<br>
     *                <pre>
     *                cityID|int||城市ID|否|
     *                </pre>
     */
    private String getOfflinedMapByCity(final PluginRequest request) {
        // Returns an empty string before the first open, or when the SDK has no download record
        // for the city.
        return offlineMap == null ? "" : sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                MKOLUpdateElement element = offlineMap.getUpdateInfo(request.getInt("cityID", 0));
                return element != null ? dealUpdateElement(element).toString() : "";
            }
        });
    }

    /**
     * 获取所有下载离线地图
     */
    private String getOfflinedMap() {
        // Returns an empty JSON array when nothing has been downloaded.
        return offlineMap == null ? "" : sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                ArrayList<MKOLUpdateElement> updateInfoList = offlineMap.getAllUpdateInfo();
                JSONArray array = new JSONArray();
                if (updateInfoList != null && updateInfoList.size() > 0) {
                    for (MKOLUpdateElement element : updateInfoList) {
                        array.put(dealUpdateElement(element));
                    }
                }
                return array.toString();
            }
        });
    }

    /**
     * 开始下载指定城市的离线
     *
     * @param request 请求信息<br>
     *                <pre>
     *                cityID|int|0|城市ID|否|
     *                </pre>
     */
    private void startDownload(final PluginRequest request) {
        // cityID defaults to 0. The pause, update and remove handlers below share the same shape,
        // and each does nothing before the first open.
        if (offlineMap != null) {
            async(new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    offlineMap.start(request.getInt("cityID", 0));
                }
            }, null);
        }
    }

    /**
     * 暂停下载指定城市的离线
     *
     * @param request 请求信息<br>
     *                <pre>
     *                cityID|int||城市ID|否|
     *                </pre>
     */
    private void pauseDownload(final PluginRequest request) {
        if (offlineMap != null) {
            async(new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    offlineMap.pause(request.getInt("cityID", 0));
                }
            }, null);
        }
    }

    /**
     * 更新指定城市的离线
     *
     * @param request 请求信息<br>
     *                <pre>
     *                cityID|int||城市ID|否|
     *                </pre>
     */
    private void updateOffline(final PluginRequest request) {
        if (offlineMap != null) {
            async(new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    offlineMap.update(request.getInt("cityID", 0));
                }
            }, null);
        }
    }

    /**
     * 删除指定城市的离线地图
     *
     * @param request 请求信息<br>
     *                <pre>
     *                cityID|int||城市ID|否|
     *                </pre>
     */
    private void removeOffline(final PluginRequest request) {
        if (offlineMap != null) {
            async(new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    offlineMap.remove(request.getInt("cityID", 0));
                }
            }, null);
        }
    }

    /**
     * Null or empty input gives an empty array. Each record becomes an object with its id, name
     * and formatted size, without children.
     */
    private JSONArray dealOfflineMapRecords(ArrayList<MKOLSearchRecord> records) {
        JSONArray result = new JSONArray();
        if (records != null && records.size() > 0) {
            for (MKOLSearchRecord record : records) {
                JSONObject object = getJSONObject(
                        new String[]{"cityID", "cityName", "size"},
                        new Object[]{
                                record.cityID,
                                record.cityName,
                                formatSize(String.valueOf(record.size))
                        });
                result.put(object);
            }
        }
        return result;
    }

    /**
     * Uses binary units and switches only when the size is strictly above each power of 1024. For
     * example, 1536 gives "1.50KB", while 1024 stays as "1024.00B". The input must parse as an
     * int, or Integer.valueOf throws NumberFormatException.
     */
    private String formatSize(String bytes) {
        int size = Integer.valueOf(bytes);
        String result = size + ".00B";
        if (size > Math.pow(2, 30)) {
            result = String.format(Locale.CHINA, "%.2fGB", size / Math.pow(2, 30));
        } else if (size > Math.pow(2, 20)) {
            result = String.format(Locale.CHINA, "%.2fMB", size / Math.pow(2, 20));
        } else if (size > Math.pow(2, 10)) {
            result = String.format(Locale.CHINA, "%.2fKB", size / Math.pow(2, 10));
        }
        return result;
    }

    /**
     * Reads the platform TextView's default text size, which is already in pixels. Applying the
     * pixel unit returns that value unchanged, so marker text matches the device's default size.
     */
    private float getDefaultTextSize() {
        TextView textView = new TextView(context);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize(), metrics);
    }

    /**
     * 打开百度地图
     */
    private boolean show() {
        // With an empty path the URI opens the external map app's main page, with only src and the
        // default coord_type.
        return start("", new PluginRequest());
    }

    /**
     * 打开标注点页面
     *
     * @param request 请求信息<br>
     *                <pre>
     *                title|string||地点名称|否| 数据类型是string。
     *                content|string||地点描述|否| （注：必须要有title或者content参数，用于地图上显示）
     *                latitude|double||纬度|否|
     *                longitude|double||经度|否|
     *                coord_type|string|bd09ll|坐标类型|是|bd09ll（百度经纬度坐标，默认）、bd09mc （百度墨卡托坐标）、 gcj02（经国测局加密的坐标）、 wgs84（gps获取的坐标）
     *                src|string||来源|否|
     *                </pre>
     */
    private boolean marker(final PluginRequest request) {
        // The request keys are passed straight through as query parameters, so their names must
        // match what the external app expects for this page.
        return start("marker", request);
    }

    /**
     * 打开地理编码页面
     *
     * @param request 请求信息<br>
     *                <pre>
     *                address|string||地址信息|否|
     *                city|string||所属城市名称|是|
     *                src|string||来源|否|
     *                </pre>
     */
    private boolean geocoder(final PluginRequest request) {
        return start("geocoder", request);
    }

    /**
     * 打开反地理编码页面
     *
     * @param request 请求信息<br>
     *                <pre>
     *                title|string||地点名称|否|数据类型是string。
     *                content|string||地点描述|否|（注：必须要有title或者content参数，用于地图上显示）
     *                location|object||位置信息|否|结构为{latitude:'0.0',longitude='0.0'}
     *                coord_type|string|bd09ll|坐标类型|是|bd09ll（百度经纬度坐标，默认）、bd09mc （百度墨卡托坐标）、 gcj02（经国测局加密的坐标）、 wgs84（gps获取的坐标）
     *                src|string||来源|否|
     *                </pre>
     */
    private boolean reGeocoder(final PluginRequest request) {
        // Uses the same geocoder path as geocoder, so only the request keys differ between the
        // two.
        return start("geocoder", request);
    }

    /**
     * 打开poi搜索页面
     *
     * @param request 请求信息<br>
     *                <pre>
     *                city|string||所属城市名称|否|
     *                region|string||限制搜索范围的区域名称|否|多个用英文逗号分割，，与city参数联合使用（注：与city_limit同时设置时，city_limit会自动失效）
     *                query|string||	检索关键字|否|
     *                latitude|double|0.0|纬度|是|必须在bd09ll坐标下，否则会出现错误（取值范围为：-90—90）
     *                longitude|double|0.0|	经度|是|必须在bd09ll坐标下，否则会出现错误（取值范围为：-180—180）
     *                radius|int|2000|检索半径，单位：米|是|
     *                filter|string||对检索数据的过滤器|否|用于过滤条件,格式为“&lt;type&gt;|&lt;tag&gt;,”竖线前标识检索类型，竖线后标识筛选特定字符（单个或多个）
     *                coord_type|string|bd09ll|坐标类型|是|bd09ll（百度经纬度坐标，默认）、bd09mc（百度墨卡托坐标）、gcj02（经国测局加密的坐标）、wgs84（gps获取的坐标）
     *                src|string||来源|否|
     *                </pre>
     */
    private boolean poiSearch(final PluginRequest request) {
        // All page openers go through start, which returns false when no activity could handle the
        // URI.
        return start("place/search", request);
    }

    /**
     * 打开多种公共交通出行方式路线规划页面
     *
     * @param request 请求信息<br>
     *                <pre>
     *                origin|string||起点| 否
     *                destination|string||终点| 否|
     *                origin_region|string||起点所属城市|否|
     *                destination_region|string||终点所属城市|否|
     *                mode|int|1|选择路线的方式|否|1：公共交通路线规划（默认）；2：驾车路线规划；3：步行路线规划；4：骑行路线规划
     *                mode=transit车辆出行策略<br>
     *                option|string||选择路线的策略|否|
     *                1：最少时间；2：最少换乘；3：最少步行；4：不乘地铁；5：地铁优先
     *                mode=driving车辆出行策略<br>
     *                option|string||选择路线的策略|否|
     *                1：最快捷；2：最经济；3：不走收费路线；4：最短距离；5：地铁优先
     *                coord_type|string|bd09ll|坐标类型|是|
     *                bd09ll（百度经纬度坐标，默认）、bd09mc（百度墨卡托坐标）、gcj02（经国测局加密的坐标）、wgs84（gps获取的坐标）
     *                src|string||来源|否|
     *                </pre>
     */
    private boolean direction(final PluginRequest request) {
        return start("direction", request);
    }

    /**
     * 打开公交路线详情页面
     *
     * @param request 请求信息<br>
     *                <pre>
     *                name|string||公交车信息|否|
     *                city|string||路线所在城市|是||不能为空
     *                src|string||来源|否|
     *                </pre>
     */
    private boolean line(final PluginRequest request) {
        return start("line", request);
    }

    /**
     * 打开周边地点检索页面
     *
     * @param request 请求信息<br>
     *                <pre>
     *                query|string|""|检索关键字|是|不能为空
     *                location|string||检索的中心点|否|
     *                radius|int|5000|检索半径|是|
     *                sort_type|string|list|排序方式|是|distance（距离排序），rating（评分排序）,weight（权重排序））默认为distance
     *                overlay|string|plate|覆盖物的显示效果|是|plate（块状），flat（同步点标注）默认为plate
     *                bound|string||格式用min lat,min lon;max lat,max lon 矩形的对角坐标，|是|不能为空;格式用min lat,min lon;max lat,max lon 矩形的对角坐标，表示搜索的范围
     *                coord_type|string|bd09ll|坐标类型|是|bd09ll（百度经纬度坐标，默认）、bd09mc （百度墨卡托坐标）、 gcj02（经国测局加密的坐标）、 wgs84（gps获取的坐标）
     *                filter|string||对检索数据的过滤器|否|用于过滤条件,格式为“&lt;type&gt;|&lt;tag&gt;,”竖线前标识检索类型，竖线后标识筛选特定字符（单个或多个）
     *                src|string||来源|否|
     *                </pre>
     */
    private boolean nearby(final PluginRequest request) {
        return start("place/nearby", request);
    }

    /**
     * 打开驾车导航页面
     *
     * @param request 请求信息<br>
     *                <pre>
     *                nav_type|string|realnavi|导航的类型|否|realnavi（真实导航）或者 simulation（模拟导航）。
     *                start_name|string||起点|否|
     *                start_lat|double||起点纬度|否|
     *                start_lng|double||起点经度|否|
     *                start_coord_type|string|wgs84|起点坐标|否|bd09ll（百度经纬度坐标，默认）、bd09mc （百度墨卡托坐标）、 gcj02（经国测局加密的坐标）、 wgs84（gps获取的坐标）
     *                start_poi_id|string||起点poiId|否|
     *                start_poi_type|string||检索类型type|否|先进行l地点检索，之后选择检索结果进行路线检索。检索类型，取值如下
     *                0：普通搜索结果1：公交线路搜索结果4：地铁线路搜索结果
     *                end_name|string||目的地|是|不能为空
     *                end_lat|double||目的地纬度|否|
     *                end_lng|double||目的地经度|否|
     *                end_coord_type|string|wgs84|目的地坐标|否|bd09ll（百度经纬度坐标，默认）、bd09mc （百度墨卡托坐标）、 gcj02（经国测局加密的坐标）、 wgs84（gps获取的坐标）
     *                end_poi_id|string||目的地poiId|否|
     *                end_poi_type|string||检索类型type|否|
     *                car_number|string||车牌尾号。车牌尾号为城市限行尾号，包括“北京”、“长沙”、“成都”、“贵阳”、“杭州”、“石家庄”、 “深圳”、“太原”、“苏州”、“无锡”、“银川”、“郑州”14个城市，如果不填或者填写错误，则会按照普通结果进行规划。该参数单PC端计算路线有效：pc端导航分享地 址URL中若包含车牌尾号字段，则直接使用，不会弹窗提示。详细车牌尾号规则请参 考《百度地图限行说明》
     *                te|string|0|算路优先原则|否|0（推荐路线）、2（较少收费）3（不走高速）、6（高速优先）8（江阴大桥优先）、9（润扬大桥优先） 注：除0外，其余取值仅路线规划可用，导航均为推荐路线。
     *                sy|string|0|路线偏好|是|0：默认（起个提示作用）。
     *                2：结果按照时间排序，由短至长。
     *                3：结果按照距离排序，由近至远。
     *                4：结果按照费用排序，由低至高。
     *                （注：sy不为0时，每条结果不返回路况信息。
     *                驾车出行策略<br>3：不走高速<br>2：较少收费<br>4：时间优先<br>
     *                </pre>
     */
    private boolean navi(final PluginRequest request) {
        return start("navi", request);
    }

    /**
     * 打开骑行导航页面
     *
     * @param request 请求信息<br>
     *                <pre>
     *                start_name|string||起点,如果存在起终点坐标则可不传|否|
     *                start_lat|double||起点纬度|否|
     *                start_lng|double||起点经度|否|
     *                start_coord_type|string||起点坐标类型|否|wgs84ll：GPS采集的原始的经纬度;  gcj02ll：国测局加密的经纬度（谷歌，高德）; bd09mc：百度加密的平面墨卡托坐标; bd09ll：百度加密的经纬度坐标
     *                end_name|string||终点|是|不能为空|
     *                end_lat|double||终点纬度|否|
     *                end_lng|double||终点经度|否|
     *                end_coord_type|string||终点坐标类型|否|wgs84ll：GPS采集的原始的经纬度; ; gcj02ll：国测局加密的经纬度（谷歌，高德）;  bd09mc：百度加密的平面墨卡托坐标;  bd09ll：百度加密的经纬度坐标
     *                </pre>
     */
    private boolean bikenavi(final PluginRequest request) {
        return start("bikenavi", request);
    }

    /**
     * 打开步行导航页面
     *
     * @param request 请求信息<br>
     *                <pre>
     *                start_name|string||起点,如果存在起终点坐标则可不传|否|
     *                start_lat|double||起点纬度|否|
     *                start_lng|double||起点经度|否|
     *                start_coord_type|string|wgs84|起点坐标类型|是|wgs84ll：GPS采集的原始的经纬度;  gcj02ll：国测局加密的经纬度（谷歌，高德）; bd09mc：百度加密的平面墨卡托坐标; bd09ll：百度加密的经纬度坐标
     *                end_name|string||目的地|是|不能为空|
     *                end_lat|double||目的地纬度|否|
     *                end_lng|double||目的地经度|否|
     *                end_coord_type|string|wgs84|目的地坐标类型|是|wgs84ll：GPS采集的原始的经纬度;  gcj02ll：国测局加密的经纬度（谷歌，高德） ;bd09mc：百度加密的平面墨卡托坐标;bd09ll：百度加密的经纬度坐标
     *                </pre>
     */
    private boolean walknavi(final PluginRequest request) {
        return start("walknavi", request);
    }

    /**
     * 打开导航达到目的地后触发通用功能
     *
     * @param request 请求信息<br>
     *                <pre>
     *                type|string||自定义对应else情况的后续处理，是哪一个，可使用CE,TRANSPORT,SHARE，HAPPY，DRIVING中任意一个的字符串。|否|CE--计算器；TRANSPORT--智能传感；SHARE--分享;HAPPY--猜价格;BIKING--单车骑行;WALKING--步行导航
     *                </pre>
     */
    private boolean naviCommon(final PluginRequest request) {
        return start("navi/common", request);
    }

    /**
     * Builds a map-app URI from the page path and the request keys and launches it with an
     * implicit VIEW-less intent. It returns whether startActivity succeeded. For example, "navi"
     * with end_name "A B" yields a path like
     * ".../map/navi?src=...|Label&end_name=A%20B&coord_type=bd09ll", with keys in the request's
     * iteration order.
     */
    private boolean start(String fun, PluginRequest args) {
        Intent intent = new Intent();
        PackageManager packageManager = context.getPackageManager();
        // src is a fixed prefix joined by "|" to this app's name, so the external app can see
        // which app called it.
        String path = "baidumap://map/" + fun + "?src=acme|";
        try {
            // The visible app label is used when its resource resolves. Any exception falls back
            // to the package name.
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            path += context.getResources().getString(info.applicationInfo.labelRes);
        } catch (Exception e) {
            path += context.getPackageName();
        }
        // coord_type is added to the request itself when absent, so the caller's request object is
        // modified.
        if (!args.has("coord_type")) {
            args.put("coord_type", "bd09ll");
        }
        // Each request key is appended as "&key=value", the value URL-encoded.
        Iterator<String> keys = args.getArgs().keys();
        while (keys.hasNext()) {
            String key = keys.next();
            path += ("&" + key + "=" + Uri.encode(args.getString(key, "")));
        }
        // The intent carries only the URI, so whichever app handles that scheme opens it.
        intent.setData(Uri.parse(path));
        boolean started = false;
        // If no app handles the URI, or startActivity throws for another reason, the error is
        // dropped and the method returns false.
        try {
            context.startActivity(intent);
            started = true;
        } catch (Throwable e) {
        }
        return started;
    }
}
