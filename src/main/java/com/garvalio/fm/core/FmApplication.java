/*
 * Installs MultiDex as the base context attaches, so secondary dex classes load before onCreate.
 */
package com.garvalio.fm.core;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

final public class FmApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }
}
