package org.telnotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.PluginBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The page's side of the app on Robolectric: starts PhoneQActivity as Android would, hands bridge messages to
 * fmhtml.runNative and records every JavaScript string that the page receives. Used by Start and the tests.
 */
public final class Page {
    /**
     * Static so the shadow, which has no reference to a Page, can reach it. Every access locks on
     * the list because the app's threads may evaluate scripts while the test thread reads or
     * clears it.
     */
    static final List<String> received = new ArrayList<>();

    /** Records the JavaScript that the web view evaluates: what the page receives. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before the engine runs it, so it counts even if evaluation
            // has no effect.
            synchronized (received) {
                received.add(script);
            }
            super.evaluateJavascript(script, callback);
        }

        /** The engine's part: each page that the web view loads enters its history (goBack/goForward add none). */
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            super.loadUrl(url, additionalHttpHeaders);
            pushEntryToHistory(url);
        }
    }

    public final PhoneQActivity activity;
    private final ActivityController<PhoneQActivity> controller;
    /** The web view found at start: the page lives on in it while setVisible "gone" takes it out of the window. */
    private WebView web;

    private Page(ActivityController<PhoneQActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Grants (or not) the manifest's permissions, starts the activity and loads the url into fm.web. */
    public static Page start(String url, boolean grant) throws Exception {
        synchronized (received) {
            received.clear();
        }
        // A new process in Android's terms: the support library's bus forgets the last run's receivers.
        Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        // The field is static, so the target object is null; the next getInstance builds a fresh
        // bus.
        bus.set(null, null);
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
            .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest requests none, and granting is then
        // skipped.
        if (grant && null != info.requestedPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        }
        // setup() takes the activity through create, start and resume.
        Page page = new Page(Robolectric.buildActivity(PhoneQActivity.class).setup());
        // fm.web builds its view only once onCreate has reached it, so the app must settle before
        // loadWeb.
        page.settle();
        Model.loadWeb(url, true);
        page.settle();
        // Captured after the load, not looked up later, so runNative still works while the view is
        // out of the window.
        page.web = page.webView();
        return page;
    }

    /** Closes the app as Android does: the activity is paused, stopped and destroyed. */
    public void finish() {
        // Settling lets the plugins' destroy handlers and any unregistering finish before a new
        // start.
        controller.pause().stop().destroy();
        settle();
    }

    /** The device's connection changes, as Android tells the app: type is ConnectivityManager.TYPE_*, -1 none. */
    public void setNetwork(int type) {
        // A negative type leaves no active network (null info), which the app reads as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
            type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
        // Changing the shadow alone tells nobody; the app learns of the change only through this
        // broadcast.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** Sets a manifest meta-data value, as a build of the app with another manifest would have it. */
    public static void setMetaData(String key, String value) {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName)
            .applicationInfo.metaData.putString(key, value);
    }

    /** The system web view inside fm.web's view, or null while there is none. */
    public WebView webView() {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Depth first, in child order, with the view itself checked first; returns the first match or
     * null.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the page does: fmhtml.runNative(json). Returns its answer after the app's threads have run. */
    public String runNative(String json) {
        PluginBase fmhtml = (PluginBase) shadowOf(web).getJavascriptInterface("fmhtml");
        // The synchronous answer; callbacks reach the page later as scripts, collected by settle.
        String result = fmhtml.runNative(json);
        settle();
        return result;
    }

    /** Lets the app's threads and the main looper run until nothing has happened for a while. */
    public void settle() {
        settle(300);
    }

    public void settle(long quietMillis) {
        // Returns once quietMillis pass with no new script and an idle main looper, but never
        // later than 30 s after the call. With the default 300, that is at least 300 ms in steps
        // of about 10 ms.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30000;
        int seen = size();
        while (System.currentTimeMillis() - quietSince < quietMillis && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, quiet or not.
                return;
            }
            // Any new script, or a task still pending on the main looper, restarts the quiet
            // window.
            if (size() != seen || !shadowOf(Looper.getMainLooper()).isIdle()) {
                seen = size();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private static int size() {
        synchronized (received) {
            return received.size();
        }
    }

    /** The JavaScript strings the page has received since the last call. */
    public List<String> drain() {
        synchronized (received) {
            // Copying and clearing under one lock means no script can land in between and be lost.
            List<String> result = new ArrayList<>(received);
            received.clear();
            return result;
        }
    }

    public Activity getActivity() {
        return activity;
    }
}
