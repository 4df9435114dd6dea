// Stand-in for Qt's QtActivity (Qt for Android), which no registry here serves. The real one hosts the Qt
// runtime; this one is a plain Activity so that PhoneQActivity and its plugins can run on Robolectric.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
