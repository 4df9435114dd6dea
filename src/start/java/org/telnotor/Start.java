package org.telnotor;

import android.app.AlertDialog;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start harness, not a test: starts the app on Robolectric as Android would, loads the page (-Durl), then
 * reads bridge messages from a file (-Dinput), one JSON a line, as the page passes them to fmhtml.runNative,
 * and prints what runNative returns and every JavaScript string the page receives, in order.
 * Run it with: mvn -q test -Dtest=Start -Dinput=example/core.jsonl
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Recorder.class, ContactsProvider.SimCard.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        String url = property("url", "http://localhost/index.html");
        if (!property("authority", "").isEmpty()) {
            Page.setMetaData("fmAuthorityUrl", property("authority", ""));
        }
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts;icc");
        Page page = Page.start(url, true);
        print("start", page);
        try (BufferedReader reader = new BufferedReader(new FileReader(property("input", "example/core.jsonl")))) {
            String line;
            while (null != (line = reader.readLine())) {
                if (!line.trim().isEmpty()) {
                    System.out.println(">> " + line);
                    System.out.println("<< " + page.runNative(line));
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
