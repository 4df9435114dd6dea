// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: images from a bitmap, a view
// (drawn at its measured size) or the app's assets (read through the context given to SDKInitializer).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }

    /** The asset at its own size; null when there is none. */
    public static BitmapDescriptor fromAsset(String name) {
        return fromAsset(name, DisplayMetrics.DENSITY_DEFAULT);
    }

    /** The asset scaled from mdpi to the screen's density; null when there is none. */
    public static BitmapDescriptor fromAssetWithDpi(String name) {
        return fromAsset(name, SDKInitializer.context.getResources().getDisplayMetrics().densityDpi);
    }

    private static BitmapDescriptor fromAsset(String name, int density) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        options.inTargetDensity = density;
        try (InputStream in = SDKInitializer.context.getAssets().open(name)) {
            return new BitmapDescriptor(BitmapFactory.decodeStream(in, null, options));
        } catch (IOException e) {
            return null;
        }
    }
}
