package com.garvalio.fm.plugins.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push plugin (fm.push): hands Notification's broadcasts to the page as events, and the page asks it for the
 * start message and the client id.
 */
public final class PushApi extends PluginBase {
    /** Huawei's token, set by HuaweiPushReceiver.onToken. */
    public static String huaweiClientId;
    /** True while the app is in the foreground: messages then reach the page without a notification. */
    public static boolean foreground;

    /**
     * A tapped notification carries fromNotify with its title, description, data and index. Any
     * other broadcast gives the event name in key and its payload in value.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("fromNotify", false)) {
                // A tap on the overlay.
                onResult("notificationClicked", getJSONObject(new String[]{"title", "description", "data", "index"},
                    new Object[]{intent.getStringExtra("title"), intent.getStringExtra("description"),
                        intent.getStringExtra("data"), intent.getIntExtra("index", 0)}));
            } else {
                onResult(intent.getStringExtra("key"), intent.getStringExtra("value"));
            }
        }
    };

    public PushApi() {
        // Registers the receiver on create and unregisters it on destroy, so both calls must stay
        // in these two hooks.
        new ActivityEvent() {
            @Override
            public void onCreate() {
                super.onCreate();
                context.registerReceiver(pushReceiver, new IntentFilter(Notification.PUSH_ACTION));
                // Started from a tapped notification: its message is the start message.
                String startMsg = context.getIntent().getStringExtra("startMsg");
                if (null != startMsg) {
                    setStartMsg(new PluginRequest(startMsg), context);
                }
            }

            @Override
            public void onResume() {
                super.onResume();
                // True only between resume and pause.
                foreground = true;
                Notification.resetIndex(context);
            }

            @Override
            public void onPause() {
                super.onPause();
                foreground = false;
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                context.unregisterReceiver(pushReceiver);
            }
        };
    }

    @Override
    public String name() {
        return "fm.push";
    }

    /**
     * Keeps the start message (an opened notification's data) for the page to read through getStartMsg.
     */
    static void setStartMsg(PluginRequest request, Context context) {
        // Kept in the fm_push preferences, so it outlives the process. A new start message
        // replaces it. This class never removes it, so until then the page reads the same one
        // again.
        context.getSharedPreferences("fm_push", Context.MODE_PRIVATE).edit()
            .putString("startMsg", request.toString()).apply();
    }

    /**
     * @param response the start message, {data: …}; an empty object while there is none
     */
    private void getStartMsg(PluginResponse response) throws JSONException {
        // An empty object when none was kept; a stored value that isn't a JSON object throws
        // JSONException to the caller.
        String startMsg = context.getSharedPreferences("fm_push", Context.MODE_PRIVATE).getString("startMsg", "{}");
        response.onSuccess(new JSONObject(startMsg));
    }

    /**
     * @param response the client id (Huawei's token); empty while there is none
     */
    private void getClientId(PluginResponse response) {
        // Null until HuaweiPushReceiver has a token; the page gets an empty string until then.
        response.onSuccess(null == huaweiClientId ? "" : huaweiClientId);
    }
}
