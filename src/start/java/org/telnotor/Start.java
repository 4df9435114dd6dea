package org.telnotor;

import android.app.AlertDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start harness, not a test: starts the app on Robolectric as Android would, loads the page (-Durl), then
 * reads bridge messages from a file (-Dinput), one JSON a line, as the page passes them to fmhtml.runNative,
 * and prints what runNative returns and every JavaScript string the page receives, in order. Two lines are no
 * messages: "restart" closes the app and starts it again; "network wifi", "network mobile" or "network none"
 * changes the device's connection.
 * Run it with: mvn -q test -Dtest=Start -Dinput=example/core.jsonl
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class Start {
    @Test
    public void run() throws Exception {
        String url = property("url", "http://localhost/index.html");
        if (!property("authority", "").isEmpty()) {
            Page.setMetaData("fmAuthorityUrl", property("authority", ""));
        }
        Page page = Page.start(url, true);
        print("start", page);
        try (BufferedReader reader = new BufferedReader(new FileReader(property("input", "example/core.jsonl")))) {
            String line;
            while (null != (line = reader.readLine())) {
                if (!line.trim().isEmpty()) {
                    System.out.println(">> " + line);
                    if ("restart".equals(line.trim())) {
                        page.finish();
                        page = Page.start(url, true);
                        print("start", page);
                        continue;
                    } else if (line.startsWith("network ")) {
                        // mobile is ConnectivityManager.TYPE_MOBILE (0), wifi TYPE_WIFI (1), anything else none
                        page.setNetwork(Arrays.asList("mobile", "wifi").indexOf(line.substring(8).trim()));
                    } else {
                        System.out.println("<< " + page.runNative(line));
                    }
                    print("page", page);
                }
            }
        }
    }

    private static AlertDialog dialog;

    private static void print(String what, Page page) {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (null != shown && shown != dialog && shown.isShowing()) {
            dialog = shown;
            ShadowAlertDialog shadow = shadowOf(shown);
            System.out.println("dialog: " + shadow.getTitle() + ": " + shadow.getMessage());
        }
        for (String script : page.drain()) {
            System.out.println(what + ": " + script);
        }
    }

    private static String property(String name, String defValue) {
        String value = System.getProperty(name);
        return null == value || value.isEmpty() || value.startsWith("${") ? defValue : value;
    }
}
