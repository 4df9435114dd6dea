/*
 * Checks the "fm.map" page plugin on a Baidu MapView. Before each test a map 480 wide and 640
 * high, centred on 31.2, 121.5, is opened, and the MapView and its BaiduMap are found in the
 * activity's view tree. call() sends requests through runNative and returns the plugin's direct
 * string result, and events() settles the page and gives the scripts it received. Tests read the
 * map's status, overlay list and info window directly, and fire the map's listeners by hand to see
 * which events reach the page. Overlays are addressed by tag: a reused tag replaces its overlay,
 * and an empty tag removes every overlay of a kind.
 */
package com.garvalio.fm.plugins.mapview;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.model.LatLng;
import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telnotor.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class MapApiTest {
    private Page page;
    private MapView view;
    private BaiduMap map;

    @Before
    public void open() throws Exception {
        page = Page.start("http://localhost/index.html", true);
        // The status tests rely on what open leaves: zoom 12, overlook 0 and rotation 0.
        call("open", "{'width':480,'height':640,'latitude':31.2,'longitude':121.5}");
        // all() walks the decor view parent first, so the first MapView found is the outermost
        // one.
        view = all(page.activity.getWindow().getDecorView(), MapView.class).get(0);
        map = view.getMap();
    }

    /** fmhtml.runNative for fm.map; args in single quotes, null for none. */
    private String call(String method, String args) {
        // Every single quote becomes a double quote, so values in these tests cannot contain an
        // apostrophe. Null leaves out the "args" key.
        return page.runNative("{\"class\":\"fm.map\",\"method\":\"" + method + "\""
                + (null == args ? "" : ",\"args\":" + args.replace('\'', '"')) + "}");
    }

    /** The JavaScript the page received, with \" shown as '. */
    private String events() {
        page.settle();
        // Event data reaches the page as an escaped JSON string. Showing \" as ' lets the asserts
        // read like ('zoomed','{'before':12,'after':15}').
        return String.join("\n", page.drain()).replace("\\\"", "'");
    }

    private static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        // Depth first, parent before children: a ViewGroup is checked itself, then each child
        // subtree in order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private <T extends Overlay> List<T> overlays(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Overlays are filtered in the order of the map's list, so get(0) is the earliest of that
        // type still present.
        for (Overlay overlay : map.overlays) if (type.isInstance(overlay)) found.add(type.cast(overlay));
        return found;
    }

    private static double lat(Polyline line, int i) {
        return line.getPoints().get(i).latitude;
    }

    @Test
    public void opensResizesShowsHidesAndSetsControlsLayersAndType() {
        // The view's top offset plus its height comes to the 640 that open asked for.
        assertEquals(640, (int) view.getY() + view.getLayoutParams().height);
        assertEquals(480, view.getLayoutParams().width);
        // Right after open, the location data's accuracy reads 500.
        assertEquals(500, map.getLocationData().accuracy, 0);
        call("resize", "{'height':600}");
        assertEquals(600, view.getLayoutParams().height);
        // "invisible" only sets alpha to 0, "gone" detaches the view, and empty args attach it
        // again with alpha 1.
        call("setMapVisible", "{'visible':'invisible'}");
        assertEquals(0, view.getAlpha(), 0);
        call("setMapVisible", "{'visible':'gone'}");
        assertNull(view.getParent());
        call("setMapVisible", "{}");
        assertNotNull(view.getParent());
        assertEquals(1, view.getAlpha(), 0);
        call("showZoomControls", "{'isShow':false}");
        call("showScaleControl", "{'isShow':false}");
        assertEquals(View.GONE, all(view, ZoomControls.class).get(0).getVisibility());
        // The first TextView under the map view is taken as the scale control.
        assertEquals(View.GONE, all(view, TextView.class).get(0).getVisibility());
        call("setTrafficEnabled", "{'enable':true}");
        call("setBuildingsEnabled", "{'enable':false}");
        call("setBaiduHeatMapEnabled", "{'enable':true}");
        call("setType", "{'type':1}");
        assertTrue(map.isTrafficEnabled() && map.isBaiduHeatMapEnabled() && !map.isBuildingsEnabled());
        // The page's type 1 reads back as map type 2, so the plugin translates type numbers rather
        // than passing them through.
        assertEquals(2, map.getMapType());
    }

    @Test
    public void setsCentreZoomOverlookRotationAndZoomCentre() {
        call("setCenter", "{'latitude':39.9,'longitude':116.4}");
        call("setZoom", "{'level':15}");
        call("setOverlook", "{'angle':-30}");
        call("setRotation", "{'angle':90}");
        call("setCenterScreen", "{'x':100,'y':100}");
        MapStatus status = map.getMapStatus();
        assertEquals(39.9, status.target.latitude, 0);
        assertEquals(116.4, status.target.longitude, 0);
        assertEquals(15, status.zoom, 0);
        assertEquals(-30, status.overlook, 0);
        assertEquals(90, status.rotate, 0);
        assertEquals(100, status.targetScreen.y);
        String js = events();
        // Each change is reported with its old and new value: zoom 12 to 15, overlook 0 to -30,
        // rotation 0 to 90.
        assertTrue(js.contains("('zoomed','{'before':12,'after':15}')"));
        assertTrue(js.contains("('overlooked','{'before':0,'after':-30}')"));
        assertTrue(js.contains("('rotated','{'before':0,'after':90}')"));
    }

    @Test
    public void ignoresStatusValuesOutOfRange() {
        // Zoom 22, overlook 1 (above 0) and rotation 181 (above 180) are each refused, which
        // leaves the values open set.
        call("setZoom", "{'level':22}");
        call("setOverlook", "{'angle':1}");
        call("setRotation", "{'angle':181}");
        MapStatus status = map.getMapStatus();
        assertEquals(12, status.zoom, 0);
        assertEquals(0, status.overlook, 0);
        assertEquals(0, status.rotate, 0);
    }

    @Test
    public void updatesMyLocation() {
        call("updateLocation", "{'latitude':31.3,'longitude':121.4,'direction':45,'radius':100}");
        MyLocationData data = map.getLocationData();
        assertEquals(31.3, data.latitude, 0);
        assertEquals(121.4, data.longitude, 0);
        assertEquals(45, data.direction, 0);
        assertEquals(100, data.accuracy, 0);
    }

    @Test
    public void addsChangesAndRemovesButtons() {
        // addButton answers the button's tag, and a click dispatches buttonClicked with that tag.
        assertEquals("b1", call("addButton", "{'tag':'b1','text':'Go','x':10,'y':10}"));
        Button button = all(view, Button.class).get(0);
        assertEquals(10, button.getX(), 0);
        button.performClick();
        assertTrue(events().contains("('buttonClicked','b1')"));
        // Only the given fields change: the text and x move while the rest of the button stays.
        call("changeButton", "{'tag':'b1','text':'Stop','x':20}");
        assertEquals("Stop", button.getText().toString());
        assertEquals(20, button.getX(), 0);
        call("removeButton", "{'tag':'b1'}");
        assertTrue(all(view, Button.class).isEmpty());
    }

    @Test
    public void addsChangesAndRemovesMarkersAndShowsTheirInfoWindow() {
        assertEquals("m1", call("addMarker",
                "{'tag':'m1','latitude':31.2,'longitude':121.5,'title':'Bund','icon':'ic_launcher.png','rotate':30}"));
        Marker marker = overlays(Marker.class).get(0);
        assertEquals(-30, marker.getRotate(), 0);
        call("changeMarker", "{'tag':'m1','title':'Square','latitude':31.3,'longitude':121.4,'draggable':true}");
        assertEquals(-30, marker.getRotate(), 0);
        assertEquals("Square", marker.getTitle());
        assertEquals(31.3, marker.getPosition().latitude, 0);
        assertTrue(marker.isDraggable());
        call("changeMarker", "{'tag':'m1','rotate':10}");
        assertEquals(-10, marker.getRotate(), 0);
        call("showInfoWindow", "{'tag':'m1'}");
        assertEquals(31.3, map.infoWindow.position.latitude, 0);
        // hideInfoWindow takes no arguments and leaves the map with no info window.
        call("hideInfoWindow", null);
        assertNull(map.infoWindow);
        call("removeMarker", "{'tag':'m1'}");
        assertTrue(map.overlays.isEmpty());
    }

    @Test
    public void addsAndRemovesTexts() {
        assertEquals("t1", call("addText", "{'tag':'t1','text':'Bund','latitude':31.2,'longitude':121.5}"));
        // A text with no coordinates is still added as an overlay.
        call("addText", "{'tag':'t2','text':'Square'}");
        assertEquals(2, map.overlays.size());
        call("removeText", "{'tag':'t1'}");
        assertEquals(1, map.overlays.size());
    }

    @Test
    public void reusedTagReplaces() {
        // The second round reuses every tag, so the three overlays left are round 1's, with title
        // "1" and latitude 1.
        for (int i = 0; i < 2; i++) {
            call("addText", "{'tag':'t','text':'" + i + "'}");
            // The icon is named without ".png" here, while another test names it with ".png".
            call("addMarker", "{'tag':'m','title':'" + i + "','icon':'ic_launcher'}");
            call("drawLine", "{'tag':'l','points':[{'latitude':" + i + ",'longitude':0}]}");
        }
        assertEquals(3, map.overlays.size());
        assertEquals("1", overlays(Marker.class).get(0).getTitle());
        assertEquals(1, lat(overlays(Polyline.class).get(0), 0), 0);
    }

    @Test
    public void emptyTagRemovesAllOfAKind() {
        call("addText", "{'tag':'t1'}");
        call("addText", "{'tag':'t2'}");
        call("drawLine", "{'tag':'l1'}");
        call("drawLine", "{'tag':'l2'}");
        call("addMarker", "{'tag':'m','icon':'ic_launcher'}");
        // An empty tag removes both lines, 5 overlays down to 3. Doing the same for texts leaves
        // only the marker.
        call("removeLine", "{'tag':''}");
        assertEquals(3, map.overlays.size());
        call("removeText", "{'tag':''}");
        assertEquals(1, overlays(Marker.class).size());
        assertEquals(1, map.overlays.size());
    }

    @Test
    public void drawsABatchSkippingBadItems() {
        // Five items give four entries in order. The button item has no data and answers null, the
        // circle item adds no entry, and only the marker, text and line become overlays.
        assertEquals("[\"dm\",\"dt\",null,\"dl\"]", call("draw", "{'data':[{'type':'marker','data':{'tag':'dm','icon':"
                + "'ic_launcher'}},{'type':'text','data':{'tag':'dt'}},{'type':'button'},{'type':'line','data':"
                + "{'tag':'dl'}},{'type':'circle','data':{}}]}"));
        assertEquals(3, map.overlays.size());
    }

    @Test
    public void drawGivesEachUntaggedMarkerATagOfItsOwn() throws Exception {
        String marker = "{'type':'marker','data':{'icon':'ic_launcher'}}";
        String json = "{'class':'fm.map','method':'draw','args':{'data':[" + marker + "," + marker + "," + marker + "]}}";
        // The bridge object the web view exposes to the page as "fmhtml".
        PluginBase fmhtml = (PluginBase) shadowOf(page.webView()).getJavascriptInterface("fmhtml");
        // On the bridge's own thread, as a web view calls it: the markers are drawn afterwards on the main thread.
        Thread bridge = new Thread(() -> fmhtml.runNative(json.replace('\'', '"')));
        bridge.start();
        bridge.join();
        page.settle();
        // Three untagged markers must each get a tag of their own, so none replaces another.
        assertEquals(3, overlays(Marker.class).size());
    }

    @Test
    public void drawsATraceStartBodyEndAndRemovesIt() {
        // The trace joins the start point, the body points and the end point in that order, giving
        // latitudes 1, 2, 3, 4, drawn in yellow.
        assertEquals("tr", call("drawTrace", "{'tag':'tr','start_point':{'latitude':1,'longitude':1},'end_point':"
                + "{'latitude':4,'longitude':4},'points':[{'latitude':2,'longitude':2},{'latitude':3,'longitude':3}]}"));
        Polyline trace = overlays(Polyline.class).get(0);
        for (int i = 0; i < 4; i++) assertEquals(i + 1, lat(trace, i), 0);
        assertEquals(Color.YELLOW, trace.getColor());
        call("removeTrace", "{'tag':'tr'}");
        assertTrue(map.overlays.isEmpty());
    }

    @Test
    public void drawsAndRemovesALine() {
        // "#FF0000" parses to Color.RED and isDot gives a dotted line of width 3.
        call("drawLine", "{'tag':'l','color':'#FF0000','isDot':true,'width':3,'points':[{'latitude':1,'longitude':1}"
                + ",{'latitude':2,'longitude':2}]}");
        Polyline line = overlays(Polyline.class).get(0);
        assertEquals(2, line.getPoints().size());
        assertTrue(line.isDottedLine());
        assertEquals(Color.RED, line.getColor());
        assertEquals(3, line.getWidth());
        call("removeLine", "{'tag':'l'}");
        assertTrue(map.overlays.isEmpty());
    }

    @Test
    public void drawsTenPoiResultsThatShowTheirTitle() throws Exception {
        JSONArray data = new JSONArray();
        // Eleven results are sent, but only the first ten are drawn, each with a 24-pixel-wide
        // icon.
        for (int i = 0; i < 11; i++) data.put(new JSONObject().put("name", "p" + i).put("latitude", i).put("longitude", i));
        call("drawPoiSearch", "{'tag':'p','data':" + data + "}");
        List<Marker> markers = overlays(Marker.class);
        assertEquals(10, markers.size());
        assertEquals(24, markers.get(0).getIcon().getBitmap().getWidth());
        // Clicking a result's marker opens the info window at that marker's position.
        map.onMarkerClickListener.onMarkerClick(markers.get(0));
        assertEquals(markers.get(0).getPosition(), map.infoWindow.position);
        call("removePoiSearch", "{'tag':'p'}");
        assertTrue(map.overlays.isEmpty());
    }

    @Test
    public void drawsAndRemovesARoutePlan() {
        String point = "'entrance':{'latitude':2,'longitude':2},'points':[{'latitude':2,'longitude':2}]";
        // Four markers are drawn: the way point, a start marker whose title gives 1500 m as 1.50Km
        // and 600 s as 10 minutes, one for the step with stepType 1, and an end marker. The plain
        // steps get no marker. The line joins the steps' points, one from each of three steps.
        call("drawRouteLine", "{'tag':'r','starting':{'latitude':1,'longitude':1},'terminal':{'latitude':3,'longitude'"
                + ":3},'distance':1500,'duration':600,'wayPoints':[{'name':'via','latitude':2,'longitude':2}],'steps':"
                + "[{'instruction':'walk'," + point + "},{'instruction':'metro','stepType':1," + point + "},"
                + "{'instruction':'end'," + point + "}]}");
        List<Marker> markers = overlays(Marker.class);
        assertEquals(4, markers.size());
        assertEquals("via", markers.get(0).getTitle());
        assertEquals("开始出发,全程1.50Km,大约需要10分钟", markers.get(1).getTitle());
        assertEquals(1, markers.get(1).getPosition().latitude, 0);
        assertEquals("metro", markers.get(2).getTitle());
        assertEquals("到达终点", markers.get(3).getTitle());
        assertEquals(3, overlays(Polyline.class).get(0).getPoints().size());
        call("removeRouteLine", "{'tag':'r'}");
        assertTrue(map.overlays.isEmpty());
    }

    @Test
    public void clearsOverlaysButKeepsButtons() {
        call("addMarker", "{'tag':'m','icon':'ic_launcher'}");
        call("drawLine", "{'tag':'l'}");
        call("addButton", "{'tag':'b'}");
        // clear removes map overlays only. The button is a view, so it stays.
        call("clear", null);
        assertTrue(map.overlays.isEmpty());
        assertEquals(1, all(view, Button.class).size());
    }

    @Test
    public void measuresDistance() {
        // Omitted coordinates count as 0, so this measures one degree of longitude along the
        // equator: 6371000 × π / 180 ≈ 111195 m.
        assertEquals(111195, Double.parseDouble(call("getDistance", "{'endLongitude':1}")), 1);
    }

    @Test
    public void findsTheNearestPointOfALine() throws Exception {
        String line = ",'points':[{'latitude':0,'longitude':0},{'latitude':0,'longitude':1}]}";
        // (1, 0.5) projects onto the segment from (0,0) to (0,1) at (0, 0.5). (0, 3) lies beyond
        // the end and is clamped to longitude 1. No arguments at all answer an empty string.
        JSONObject inside = new JSONObject(call("getNearestPointFromLine", "{'latitude':1,'longitude':0.5" + line));
        assertEquals(0, inside.getDouble("latitude"), 1e-9);
        assertEquals(0.5, inside.getDouble("longitude"), 1e-9);
        JSONObject beyond = new JSONObject(call("getNearestPointFromLine", "{'latitude':0,'longitude':3" + line));
        assertEquals(1, beyond.getDouble("longitude"), 0);
        assertEquals("", call("getNearestPointFromLine", "{}"));
    }

    @Test
    public void givesTheScreenBounds() throws Exception {
        JSONArray bounds = new JSONArray(call("getScreenBounds", null));
        // At zoom 12 the world is 256 × 2^12 pixels wide, so one pixel spans 360 / (256 × 2^12)
        // degrees of longitude, and 480 pixels span 480 times that.
        double degrees = 360 / (256 * Math.pow(2, 12));
        JSONObject southwest = bounds.getJSONObject(0);
        JSONObject northeast = bounds.getJSONObject(1);
        assertEquals(480 * degrees, northeast.getDouble("longitude") - southwest.getDouble("longitude"), 1e-9);
        assertEquals(31.2, (northeast.getDouble("latitude") + southwest.getDouble("latitude")) / 2, 1e-9);
    }

    @Test
    public void givesTheBoundsOfAMapLowerDown() throws Exception {
        // Moving the map down by 100 must not shift its bounds: the centre latitude stays midway
        // between south and north.
        call("resize", "{'y':100}");
        JSONArray bounds = new JSONArray(call("getScreenBounds", null));
        double sum = bounds.getJSONObject(0).getDouble("latitude") + bounds.getJSONObject(1).getDouble("latitude");
        assertEquals(31.2, sum / 2, 1e-9);
    }

    @Test
    public void convertsGpsToMapCoordinates() throws Exception {
        // Converting the GPS point 39.915, 116.404 to map coordinates shifts it to about 39.9227,
        // 116.4166.
        JSONObject point = new JSONObject(call("convertGPS2Baidu", "{'latitude':39.915,'longitude':116.404}"));
        assertEquals(39.9227, point.getDouble("latitude"), 1e-4);
        assertEquals(116.4166, point.getDouble("longitude"), 1e-4);
    }

    @Test
    public void listsSearchesAndDownloadsOfflineMaps() throws Exception {
        // The offline list has six entries, the fifth with two child cities. Searching by city
        // name answers the one match, ID 257 at 35.00MB.
        JSONArray cities = new JSONArray(call("getMapListCities", null));
        assertEquals(6, cities.length());
        assertEquals(2, cities.getJSONObject(4).getJSONArray("childCities").length());
        assertEquals("[{\"cityID\":257,\"cityName\":\"广州市\",\"size\":\"35.00MB\"}]",
                call("getMapListByCity", "{'city':'广州'}"));
        call("startDownload", "{'cityID':131}");
        assertTrue(call("getOfflinedMapByCity", "{'cityID':131}").contains("\"percent\":0,\"total\":\"41.00MB\","
                + "\"downloaded\":\"0.00B\",\"states\":\"downloading\""));
        // Progress runs on the main looper's clock: one second brings 131 to 20%. The paused
        // second adds nothing, and five more seconds finish it at 41.00MB.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        call("pauseDownload", "{'cityID':131}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(call("getOfflinedMapByCity", "{'cityID':131}").contains("\"percent\":20,"));
        assertTrue(call("getOfflinedMap", null).contains("\"states\":\"paused\""));
        call("startDownload", "{'cityID':131}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(call("getOfflinedMap", null).contains("\"percent\":100,\"total\":\"41.00MB\",\"downloaded\":"
                + "\"41.00MB\",\"states\":\"finished\""));
        // updateOffline sets the finished map back to 0%. After removeOffline, an unknown city 999
        // starts nothing, so the list ends empty.
        call("updateOffline", "{'cityID':131}");
        assertTrue(call("getOfflinedMap", null).contains("\"percent\":0,"));
        call("removeOffline", "{'cityID':131}");
        call("startDownload", "{'cityID':999}");
        assertEquals("[]", call("getOfflinedMap", null));
    }

    @Test
    public void reportsAnOfflineDownloadInAnErrorState() throws Exception {
        call("startDownload", "{'cityID':131}");
        // Reflection reaches Model's static plugin manager and MapApi's private offline map, so
        // the update status can be set to 6 directly. getOfflinedMapByCity reports that status as
        // "netError".
        Field plugins = Model.class.getDeclaredField("pluginManager");
        Field offline = MapApi.class.getDeclaredField("offlineMap");
        plugins.setAccessible(true);
        offline.setAccessible(true);
        Object api = ((PluginManager) plugins.get(null)).getPlugin("fm.map");
        ((MKOfflineMap) offline.get(api)).getUpdateInfo(131).status = 6;
        assertTrue(call("getOfflinedMapByCity", "{'cityID':131}").contains("\"states\":\"netError\""));
    }

    @Test
    public void formatsLengthAndSize() {
        // 1000 m is shown as "1000.00m", while 1500 m was shown as "1.50Km". With no duration the
        // title says 0 minutes.
        call("drawRouteLine", "{'starting':{'latitude':1,'longitude':1},'distance':1000,'steps':[{'instruction':'go',"
                + "'entrance':{},'points':[]}]}");
        assertEquals("开始出发,全程1000.00m,大约需要0分钟", overlays(Marker.class).get(0).getTitle());
        call("startDownload", "{'cityID':1}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second gives 10% of 7.00MB: 0.7 × 1024 = 716.80KB, so sizes are in 1024-based
        // units.
        assertTrue(call("getOfflinedMap", null).contains("\"total\":\"7.00MB\",\"downloaded\":\"716.80KB\""));
    }

    @Test
    public void tellsThePageTheMapsEvents() {
        call("addMarker", "{'tag':'m','latitude':1,'longitude':2,'title':'T','icon':'ic_launcher'}");
        call("drawLine", "{'tag':'l','points':[{'latitude':1,'longitude':2}]}");
        Marker marker = overlays(Marker.class).get(0);
        LatLng point = new LatLng(1, 2);
        // Each listener is called by hand with the same point, and each must produce its own page
        // event.
        map.onMapClickListener.onMapClick(point);
        map.onMapClickListener.onMapPoiClick(new MapPoi("P", point));
        map.onMapLongClickListener.onMapLongClick(point);
        map.onMapDoubleClickListener.onMapDoubleClick(point);
        map.onMarkerDragListener.onMarkerDragStart(marker);
        map.onMarkerDragListener.onMarkerDrag(marker);
        map.onMarkerDragListener.onMarkerDragEnd(marker);
        map.onMyLocationClickListener.onMyLocationClick();
        map.onPolylineClickListener.onPolylineClick(overlays(Polyline.class).get(0));
        map.onMarkerClickListener.onMarkerClick(marker);
        // Clicking a marker dispatches markerClicked without opening its info window.
        assertNull(map.infoWindow);
        call("showInfoWindow", "{'tag':'m'}");
        // Clicking the info window opened by showInfoWindow dispatches markerTitleClicked with the
        // marker's position and title.
        map.infoWindow.listener.onInfoWindowClick();
        String js = events();
        // loaded and rendered come from the open in open(), since nothing was drained before this
        // call to events().
        for (String event : ("loaded rendered clicked poiClicked longClicked doubleClicked markerDragged markerDragging"
                + " markerDragEnd myLocationClicked polyLineClicked markerClicked markerTitleClicked").split(" ")) {
            assertTrue(event, js.contains("fm.dispatchEvent('" + event + "',"));
        }
        assertTrue(js.contains("('clicked','{'latitude':1,'longitude':2}')"));
        assertTrue(js.contains("('poiClicked','{'latitude':1,'longitude':2,'name':'P'}')"));
        assertTrue(js.contains("('markerTitleClicked','{'latitude':1,'longitude':2,'title':'T'}')"));
    }

    @Test
    public void opensTheMapAppsPages() {
        // marker answers "true" and starts an activity whose data URI carries the title and the
        // bd09ll coordinate type. show does the same without a title.
        assertEquals("true", call("marker", "{'title':'Bund'}"));
        assertEquals("baidumap://map/marker?src=acme|PhoneQ&title=Bund&coord_type=bd09ll",
                shadowOf(page.activity).getNextStartedActivity().getDataString());
        assertEquals("true", call("show", null));
        assertEquals("baidumap://map/?src=acme|PhoneQ&coord_type=bd09ll",
                shadowOf(page.activity).getNextStartedActivity().getDataString());
    }
}
