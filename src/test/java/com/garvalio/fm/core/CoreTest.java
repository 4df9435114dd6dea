/*
 * Robolectric tests of the core that each start the app through Page.start, with or without the
 * manifest's permissions, and then drive it as the page and Android would: bridge calls through
 * runNative, key events, log calls, permission results and a local HTTP server at the authority
 * URL. Results are read from the JavaScript strings that Page recorded, from the web view's
 * shadow, from shared preferences, from dialogs and from the activity's state. A test drains the
 * start's scripts before it acts, so that index 0 is its own first answer, and settles after a
 * step whose effect may come on the app's threads.
 */
package com.garvalio.fm.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telnotor.Page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class CoreTest {
    private static final String URL = "http://localhost/index.html";

    @Test
    public void startLoadsEveryPluginOfTheManifestAndTheLifecycleReachesThem() throws Exception {
        Page page = Page.start(URL, true);
        ApplicationInfo info = page.activity.getPackageManager()
            .getApplicationInfo(page.activity.getPackageName(), PackageManager.GET_META_DATA);
        // A TreeSet makes the comparison ignore order, and only keys starting with "fm." count as
        // plugins, so a meta-data key such as fmAuthorityUrl is left out.
        Set<String> named = new TreeSet<>();
        for (String key : info.metaData.keySet()) {
            if (key.startsWith("fm.")) {
                named.add(key);
            }
        }
        // pluginManager is a static field of Model, so it is read with get(null).
        Field field = Model.class.getDeclaredField("pluginManager");
        field.setAccessible(true);
        assertEquals(named, new TreeSet<>(((PluginManager) field.get(null)).getPlugins().keySet()));
        // fm.web builds its view only after ActivityEvent.onCreate reached it
        assertNotNull(page.webView());
    }

    @Test
    public void loadWebShowsThePageAndTheSearchBoxAndKeepsTheUrl() throws Exception {
        Page page = Page.start(URL, true);
        // The URL is kept in three places: the web view's last load, the first EditText found
        // depth first in the window, and the "web_url" preferences under "url".
        assertEquals(URL, shadowOf(page.webView()).getLastLoadedUrl());
        EditText searchBox = Page.find(page.activity.getWindow().getDecorView(), EditText.class);
        assertEquals(URL, searchBox.getText().toString());
        assertEquals(URL, page.activity.getSharedPreferences("web_url", 0).getString("url", ""));
    }

    @Test
    public void theBridgeAnswersTheCallbackOrSaysThePluginIsMissing() throws Exception {
        Page page = Page.start(URL, true);
        page.drain();
        page.runNative("{\"class\":\"fm.file\",\"method\":\"exists\",\"args\":{\"path\":\"/\"},\"callback\":\"jsCallback_1\"}");
        page.runNative("{\"class\":\"fm.none\",\"method\":\"read\",\"args\":{},\"callback\":\"jsCallback_2\"}");
        List<String> js = page.drain();
        // Each answer is its {status, data} JSON passed as a single-quoted string to fmhtml's
        // callback inside try/catch: status 1 with the result, or -1 with the error text.
        assertEquals("try{fmhtml['jsCallback_1']('{\\\"status\\\":1,\\\"data\\\":true}')}catch(e){}", js.get(0));
        assertEquals("try{fmhtml['jsCallback_2']('{\\\"status\\\":-1,\\\"data\\\":\\\"plugin fm.none not found\\\"}')}catch(e){}", js.get(1));
    }

    @Test
    public void keysThatModelListsGoToThePluginsAndOthersToTheActivity() throws Exception {
        Page page = Page.start(URL, true);
        final List<Integer> keys = new ArrayList<>();
        // The event object is never stored, so the test expects its construction alone to register
        // it with Model.
        new ActivityEvent() {
            @Override
            public void onKeyDown(KeyEvent event) {
                keys.add(event.getKeyCode());
            }
        };
        // BACK is consumed (true) and reaches the event, while A returns false and is not
        // delivered, so exactly one key is recorded.
        assertTrue(page.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(page.activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        page.settle();
        assertEquals(1, keys.size());
        assertEquals(KeyEvent.KEYCODE_BACK, (int) keys.get(0));
        // Destroy unregisters every event, also one that does not declare onDestroy itself.
        page.finish();
        // After finish, a direct Model.onKeyDown must no longer reach the event, so the count
        // stays at 1.
        Model.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.settle();
        assertEquals(1, keys.size());
    }

    @Test
    public void logsReachThePage() throws Exception {
        Page page = Page.start(URL, true);
        page.drain();
        // A warning reaches the page as a 'logged' event whose tag is WARN.
        FmLog.w("disk low");
        page.settle();
        assertEquals("try{fm.dispatchEvent('logged','{\\\"tag\\\":\\\"WARN\\\",\\\"message\\\":\\\"disk low\\\"}')}catch(e){}",
            page.drain().get(0));
    }

    @Test
    public void aRefusedPermissionAnswersPermissionDenied() throws Exception {
        // With permissions refused, the isFile call makes the app request storage permission
        // through an activity started for a result, whose extra lists the names asked for.
        Page page = Page.start(URL, false);
        page.drain();
        page.runNative("{\"class\":\"fm.file\",\"method\":\"isFile\",\"args\":{\"path\":\"/\"},\"callback\":\"jsCallback_1\"}");
        String[] asked = shadowOf(page.activity).getNextStartedActivityForResult().intent
            .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Permission.STORAGE[0], asked[0]);
        // The denial is handed to the LifeFragment found by its tag, with request code 0x11, as
        // Android returns a permission result.
        page.activity.getFragmentManager().findFragmentByTag(Model.LifeFragment.TAG)
            .onRequestPermissionsResult(0x11, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        page.settle();
        assertTrue(page.drain().get(0).contains("permission denied"));
    }

    @Test
    public void authorityShowsTheServersMessageAndItsButtonFinishesTheActivity() throws Exception {
        Page page = authority("{\"err\":false,\"msg\":\"trial over\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("trial over", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        page.settle();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void anAuthorityErrorLeavesTheAppRunning() throws Exception {
        Page page = authority("{\"err\":true}");
        // An error answer shows no dialog and leaves the activity running.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(page.activity.isFinishing());
    }

    /**
     * Serves answer at /check on a free port (port 0), records every posted body, and points
     * fmAuthorityUrl at it before the start, so the app's check reaches this server.
     */
    private Page authority(String answer) throws Exception {
        final List<String> posted = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        try {
            Page.setMetaData("fmAuthorityUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/check");
            Page page = Page.start(URL, true);
            // The longer quiet period of 1000 ms leaves time for the HTTP round trip and the
            // dialog it causes.
            page.settle(1000);
            // The posted form body must end with the app's package name as its last field.
            assertTrue(posted.get(0).endsWith("&packageName=" + RuntimeEnvironment.getApplication().getPackageName()));
            return page;
        } finally {
            // Stopping in finally frees the port even when the assertion fails, and the returned
            // page has already handled the answer.
            server.stop(0);
        }
    }
}
