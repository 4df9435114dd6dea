// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves. The real SDK starts its map
// engine here; this one keeps the application context, from which BitmapDescriptorFactory reads the app's assets.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    /** The application context given to initialize, for the stand-in's own classes. */
    public static Context context;

    public static void initialize(Context context) {
        SDKInitializer.context = context;
    }
}
