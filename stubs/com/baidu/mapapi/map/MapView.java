// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves. The real MapView renders the
// map; this one is a plain FrameLayout in the map's ground colour holding the views that the app adds, a zoom
// control (zooms the map by one level) and a scale label (metres across 100 pixels at the centre). Once attached
// it tells the map's loaded and rendered callbacks.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.util.Locale;

public class MapView extends FrameLayout {
    private final BaiduMap map;
    private final ZoomControls zoomControls;
    private final TextView scale;

    /**
     * With only this constructor the view cannot be inflated from a layout file, unlike the SDK's
     * MapView, which can be declared in XML.
     */
    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        map = new BaiduMap(this);
        zoomControls = new ZoomControls(context);
        zoomControls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(1);
            }
        });
        zoomControls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(-1);
            }
        });
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
        scale = new TextView(context);
        scale.setTextColor(Color.BLACK);
        addView(scale, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT));
        updateScale();
    }

    public BaiduMap getMap() {
        return map;
    }

    private void zoomBy(int levels) {
        float zoom = Math.max(1, Math.min(21, map.getMapStatus().zoom + levels));
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(zoom).build()));
    }

    void updateScale() {
        MapStatus status = map.getMapStatus();
        double metres = 100 * Projection.degreesPerPixel(status.zoom) * 111320
                * Math.cos(Math.toRadians(status.target.latitude));
        scale.setText(metres < 1000 ? String.format(Locale.US, "%.0f m", metres)
                : String.format(Locale.US, "%.0f km", metres / 1000));
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        if (params instanceof MapViewLayoutParams) {
            child.setX(((MapViewLayoutParams) params).point.x);
            child.setY(((MapViewLayoutParams) params).point.y);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                map.loaded();
            }
        });
    }

    public void showZoomControls(boolean show) {
        zoomControls.setVisibility(show ? VISIBLE : GONE);
    }

    public void showScaleControl(boolean show) {
        scale.setVisibility(show ? VISIBLE : GONE);
    }

    /** Nothing renders here, so there is nothing to start, stop or free. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
