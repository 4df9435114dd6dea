/*
 * Robolectric tests that drive the push plugin by broadcasting intents in the form the push
 * services send. They then check four things: notifications posted through the shadow
 * NotificationManager, the vibration pattern, overlay windows, and the JavaScript handed to the
 * page. Each test starts a page and drains its start-up output. Most tests then pause the
 * activity, because messages are only shown as notifications while the app is in the background.
 * The push, message and event helpers build the input and the expected JavaScript. assertShown
 * inflates a posted notification's RemoteViews to read its three text fields.
 */
package com.garvalio.fm.plugins.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.telnotor.Page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class PushApiTest {
    /**
     * Actions that push() broadcasts. In these tests HW_TOKEN carries device_token, HW_MSG carries
     * msg_data, HW_CLICK carries pushMsg, and MI_MSG carries content (plus messageId once).
     */
    private static final String HW_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    private static final String HW_MSG = "com.huawei.android.push.intent.RECEIVE";
    private static final String HW_CLICK = "com.huawei.android.push.intent.CLICK";
    private static final String MI_MSG = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    private Page page;
    /**
     * Shadow of the activity's NotificationManager, read for posted notifications and switched off
     * in the overlay tests.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void start() throws Exception {
        page = Page.start("http://localhost/index.html", true);
        // Drained once here so that whatever the page got while starting does not show up in a
        // test's first drain.
        page.drain();
        notifications = shadowOf((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Ends the app as Android would, so that no plugin of this test stays listening in the next one. */
    @After
    public void end() {
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(page.activity);
        page.settle();
    }

    /** What a push service sends: action with String extras (and passThrough 1 for Xiaomi's pass-through). */
    private List<String> push(String action, String... extras) {
        // setPackage limits delivery to this app's own receivers, and passThrough 1 goes on every
        // intent whatever its action.
        Intent intent = new Intent(action).setPackage(page.activity.getPackageName()).putExtra("passThrough", 1);
        // Extras are read as key, value pairs, so push(HW_MSG, "msg_data", json) runs the loop
        // once with i = 0. An odd count makes extras[i + 1] throw.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        page.activity.sendBroadcast(intent);
        // settle comes before drain so that what the receivers sent to the page is in the returned
        // list.
        page.settle();
        return page.drain();
    }

    private static String message(String title, String description, String text) {
        // Values go in unescaped, so they must hold no quote or backslash. message("News",
        // "Today", "Rain") gives {"title":"News","description":"Today","text":"Rain"}.
        return "{\"title\":\"" + title + "\",\"description\":\"" + description + "\",\"text\":\"" + text + "\"}";
    }

    private static List<String> event(String name, String value) {
        // A one-item list, to compare with drain(), holding the line the page gets for an event.
        // event("receiveMessage", "Sun") gives
        // try{fm.dispatchEvent('receiveMessage','Sun')}catch(e){}.
        return Arrays.asList("try{fm.dispatchEvent('" + name + "','" + value + "')}catch(e){}");
    }

    private void background() {
        // Pausing the activity puts the app in the background, which the plugin needs before it
        // posts notifications (compare the foreground test).
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(page.activity);
        page.settle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void assertShown(int id, String title, String description, String data) {
        // contentView is the notification's RemoteViews. Applying it against the activity with no
        // parent inflates a view whose fields can be read. A missing id makes getNotification
        // return null and this line throw.
        View view = notifications.getNotification(id).contentView.apply(page.activity, null);
        assertEquals(title, text(view, R.id.fm_push_title));
        assertEquals(description, text(view, R.id.fm_push_content));
        assertEquals(data, text(view, R.id.fm_push_data));
    }

    @Test
    public void messagesFromBothVendorsNotifyVibrateAndReachThePage() {
        background();
        assertEquals(event("receiveMessage", "Rain at noon"),
            push(MI_MSG, "messageId", "mi-1", "content", message("News", "Today", "Rain at noon")));
        // The title carries the running count in parentheses, here 1 for the first message.
        assertShown(1, "News(1条消息)", "Today", "Rain at noon");
        Vibrator vibrator = (Vibrator) page.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Standard Vibrator pattern of alternating off and on times: start at once, vibrate 350
        // ms, pause 300 ms, vibrate 350 ms.
        assertArrayEquals(new long[]{0, 350, 300, 350}, shadowOf(vibrator).getPattern());

        assertEquals(event("receiveMessage", "Parcel 42"),
            push(HW_MSG, "msg_data", message("Order", "Shipped", "Parcel 42")));
        // Only the newest stays, counting both.
        assertEquals(1, notifications.size());
        // The id rises with the count, so the second message is read under id 2. Its title counts
        // 2 even though the two messages came through different actions.
        assertShown(2, "Order(2条消息)", "Shipped", "Parcel 42");
    }

    @Test
    public void withNotificationsOffTheOverlayShowsAndATapSendsIt() {
        background();
        notifications.setNotificationsEnabled(false);
        // With notifications disabled and overlay permission granted, the plugin shows the message
        // in an overlay window instead.
        ShadowSettings.setCanDrawOverlays(true);
        // Windows already present are counted first, so the new overlay is the one at index
        // before.
        int before = overlays().size();
        push(HW_MSG, "msg_data", message("Order", "Shipped", "Parcel 42"));
        assertEquals(0, notifications.size());
        View overlay = overlays().get(before);
        assertEquals("Order(1条消息)", text(overlay, R.id.fm_push_title));
        // Down and up both at y 10 with no movement count as a tap, which removes the overlay
        // (next line).
        touch(overlay, 10, 10, 10);
        assertEquals(before, overlays().size());
        // The click payload adds index 1 to title, description and data. Its quotes appear as \"
        // because the JSON sits inside a single-quoted JavaScript string; each \\\" in the Java
        // literal is a backslash and a quote.
        assertEquals(event("notificationClicked",
            "{\\\"title\\\":\\\"Order\\\",\\\"description\\\":\\\"Shipped\\\",\\\"data\\\":\\\"Parcel 42\\\",\\\"index\\\":1}"),
            page.drain());

        // A swipe removes the overlay and sends nothing.
        push(HW_MSG, "msg_data", message("Order", "Delivered", "Parcel 43"));
        // Up at y 60 after down at y 10 is a 50-pixel drag, taken as a swipe rather than a tap.
        touch(overlays().get(before), 10, 10, 60);
        assertEquals(before, overlays().size());
        assertTrue(page.drain().isEmpty());
    }

    @Test
    public void withNotificationsOffTheOverlayIsAnAppOverlayWindow() {
        background();
        notifications.setNotificationsEnabled(false);
        ShadowSettings.setCanDrawOverlays(true);
        push(HW_MSG, "msg_data", message("Order", "Shipped", "Parcel 42"));
        View overlay = overlays().get(overlays().size() - 1);
        // TYPE_APPLICATION_OVERLAY is the window type Android requires for app overlays from API
        // 26 on.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
    }

    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) page.activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Views that ShadowWindowManagerImpl records as added to the application's WindowManager,
        // in the order added.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private void touch(View view, float x, float y, float upY) {
        long now = SystemClock.uptimeMillis();
        // Both events share downTime now, and the up comes 50 ms later. They are dispatched to the
        // view directly, not through a window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, upY, 0));
        page.settle();
    }

    @Test
    public void aTokenReachesThePageAndTheClientIdCall() {
        assertEquals(event("clientIdArrivied", "hw-7"), push(HW_TOKEN, "device_token", "hw-7"));
        // Asks the plugin for the token it kept from the broadcast above. The answer comes back
        // through the named callback with status 1.
        page.runNative("{\"class\":\"fm.push\",\"method\":\"getClientId\",\"callback\":\"jsCallback_1\"}");
        assertEquals(Arrays.asList("try{fmhtml['jsCallback_1']('{\\\"status\\\":1,\\\"data\\\":\\\"hw-7\\\"}')}catch(e){}"),
            page.drain());
    }

    @Test
    public void anOpenedHuaweiNotificationIsTheStartMessage() {
        // One HW_CLICK both dispatches receiveMessage and is kept, so getStartMsg then returns it
        // wrapped as {"data":"open 42"}.
        assertEquals(event("receiveMessage", "open 42"), push(HW_CLICK, "pushMsg", "open 42"));
        page.runNative("{\"class\":\"fm.push\",\"method\":\"getStartMsg\",\"callback\":\"jsCallback_2\"}");
        assertEquals(Arrays.asList("try{fmhtml['jsCallback_2']('{\\\"status\\\":1,\\\"data\\\":{\\\"data\\\":\\\"open 42\\\"}}')}catch(e){}"),
            page.drain());
    }

    @Test
    public void shownNotificationsAreNoStartMessageUntilOneIsOpened() {
        background();
        push(MI_MSG, "content", message("News", "Today", "Rain"));
        push(MI_MSG, "content", message("News", "Later", "Sun"));
        // Two shown but unopened messages leave the start message empty, answered as data {}.
        page.runNative("{\"class\":\"fm.push\",\"method\":\"getStartMsg\",\"callback\":\"jsCallback_2\"}");
        assertEquals(Arrays.asList("try{fmhtml['jsCallback_2']('{\\\"status\\\":1,\\\"data\\\":{}}')}catch(e){}"),
            page.drain());
    }

    @Test
    public void inTheForegroundNoNotificationShowsAndTheCountStartsAgain() {
        background();
        push(MI_MSG, "content", message("News", "Today", "Rain"));
        // Back to the foreground, as Instrumentation has no call for (callActivityOnResume skips the fragments).
        ReflectionHelpers.callInstanceMethod(Activity.class, page.activity, "performResume",
            ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        page.settle();
        // While resumed, the message only reaches the page. Notification 1 still shows the earlier
        // Today/Rain message.
        assertEquals(event("receiveMessage", "Sun"), push(MI_MSG, "content", message("News", "Later", "Sun")));
        assertShown(1, "News(1条消息)", "Today", "Rain");

        background();
        push(MI_MSG, "content", message("News", "Evening", "Wind"));
        // Going to the background again restarts the count, so the next message is posted as id 1
        // with a count of 1.
        assertShown(1, "News(1条消息)", "Evening", "Wind");
    }

    @Test
    public void aPayloadThatIsNotTheExpectedJsonIsDropped() {
        background();
        // Non-JSON content is dropped, and so is JSON that lacks text (the next line). The page
        // gets nothing, nothing is posted, and the vibrator never gets a pattern.
        assertTrue(push(MI_MSG, "content", "not json").isEmpty());
        assertTrue(push(HW_MSG, "msg_data", "{\"title\":\"Order\",\"description\":\"Shipped\"}").isEmpty());
        assertEquals(0, notifications.size());
        assertNull(shadowOf((Vibrator) page.activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }
}
