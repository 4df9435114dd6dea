package org.telnotor;

import android.app.AlertDialog;
import android.content.Intent;

import com.garvalio.fm.core.PluginRequest;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start harness, not a test: starts the app on Robolectric as Android would, loads the page (-Durl), then
 * reads bridge messages from a file (-Dinput), one JSON a line, as the page passes them to fmhtml.runNative,
 * and prints what runNative returns and every JavaScript string the page receives, in order. A line with "intent"
 * is sent as a broadcast to the app instead (see intent()), as a push service would send it. In a line,
 * ${jsCallback_N} stands for the number that the page got as data in answer to jsCallback_N (e.g. a database).
 * Two lines are no messages: "restart" closes the app and starts it again; "network wifi", "network mobile" or
 * "network none" changes the device's connection. Dialogs shown and activities started are printed too.
 * Run it with: mvn -q test -Dtest=Start -Dinput=example/core.jsonl
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Recorder.class, ContactsProvider.SimCard.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        String url = property("url", "http://localhost/index.html");
        // An unset or empty -Dauthority keeps the manifest's own value.
        if (!property("authority", "").isEmpty()) {
            Page.setMetaData("fmAuthorityUrl", property("authority", ""));
        }
        Robolectric.setupContentProvider(Media.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts;icc");
        Page page = Page.start(url, true);
        // Later loads call the web view's clients as an engine would (page started, page finished).
        shadowOf(page.webView()).performSuccessfulPageLoadClientCallbacks();
        print("start", page);
        try (BufferedReader reader = new BufferedReader(new FileReader(property("input", "example/core.jsonl")))) {
            String line;
            while (null != (line = reader.readLine())) {
                if (!line.trim().isEmpty()) {
                    // Substitution happens before the echo, so the printed line shows the real
                    // numbers. A ${…} with no recorded answer stays as text.
                    for (Map.Entry<String, String> answer : answers.entrySet()) {
                        line = line.replace("${" + answer.getKey() + "}", answer.getValue());
                    }
                    System.out.println(">> " + line);
                    // Trimmed, so a "restart" with spaces around it still counts.
                    if ("restart".equals(line.trim())) {
                        page.finish();
                        page = Page.start(url, true);
                        print("start", page);
                        continue;
                    } else if (line.startsWith("network ")) {
                        // mobile is ConnectivityManager.TYPE_MOBILE (0), wifi TYPE_WIFI (1), anything else none
                        page.setNetwork(Arrays.asList("mobile", "wifi").indexOf(line.substring(8).trim()));
                    } else if (new PluginRequest(line).has("intent")) {
                        // Not a bridge message: an intent that a service (e.g. a push service) sends to the app.
                        page.activity.sendBroadcast(intent(new PluginRequest(line).getArgs()));
                        // The receivers run on the main looper, and settling lets them act before
                        // their output is printed.
                        page.settle();
                    } else {
                        System.out.println("<< " + page.runNative(line));
                    }
                    print("page", page);
                }
            }
        }
    }

    // The last dialog printed, so one dialog is not printed again on every later print.
    private static AlertDialog dialog;
    private static final Map<String, String> answers = new HashMap<>();
    // Captures the callback name and an integer data from the escaped answer. For example,
    // fmhtml['jsCallback_3']('{\"status\":1,\"data\":42}') records jsCallback_3 → 42. Other data
    // types give no match.
    private static final Pattern ANSWER = Pattern.compile("fmhtml\\['(\\w+)'\\].*?data\\\\\":(-?\\d+)");

    private static void print(String what, Page page) {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is new and still showing is printed.
        if (null != shown && shown != dialog && shown.isShowing()) {
            dialog = shown;
            ShadowAlertDialog shadow = shadowOf(shown);
            System.out.println("dialog: " + shadow.getTitle() + ": " + shadow.getMessage());
        }
        // Empties Robolectric's queue of started activities, so each is printed once.
        for (Intent started; null != (started = shadowOf(page.activity).getNextStartedActivity()); ) {
            System.out.println("started: " + started);
        }
        for (String script : page.drain()) {
            System.out.println(what + ": " + script);
            Matcher matcher = ANSWER.matcher(script);
            if (matcher.find()) {
                // Only the first match in a script counts; a later answer to the same callback
                // replaces the earlier one.
                answers.put(matcher.group(1), matcher.group(2));
            }
        }
    }

    /** {"intent": action, "extras": {name: string, number or boolean; an object or array as its JSON text}}. */
    private static Intent intent(JSONObject json) throws Exception {
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(json.getString("intent")).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        JSONObject extras = json.has("extras") ? json.getJSONObject("extras") : new JSONObject();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            // Only int-sized JSON numbers become int extras. Longer or fractional numbers, objects
            // and arrays arrive as their text.
            if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else {
                intent.putExtra(key, value.toString());
            }
        }
        return intent;
    }

    private static String property(String name, String defValue) {
        String value = System.getProperty(name);
        // A value still starting with "${" is treated as unset, like an unresolved placeholder.
        return null == value || value.isEmpty() || value.startsWith("${") ? defValue : value;
    }
}
