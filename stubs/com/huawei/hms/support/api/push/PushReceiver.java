// Stand-in for the PushReceiver of Huawei's push SDK (HMS), which no registry here serves. Written from
// HuaweiPushReceiver's calls: a BroadcastReceiver that turns the intents of the push service into callbacks.
// Intents it takes: REGISTRATION (String extra "device_token") to onToken; RECEIVE (String extra "msg_data",
// handed on as UTF-8 bytes, and "device_token") to onPushMsg; CLICK (its extras as they are) to onEvent with
// Event.NOTIFICATION_OPENED; PUSH_STATE (boolean extra "push_state") to onPushState.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
    public static final String ACTION_STATE = "com.huawei.intent.action.PUSH_STATE";

    public enum Event {
        NOTIFICATION_OPENED
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, intent.getStringExtra("device_token"));
        } else if (ACTION_MESSAGE.equals(action)) {
            String msg = intent.getStringExtra("msg_data");
            onPushMsg(context, null == msg ? new byte[0] : msg.getBytes(StandardCharsets.UTF_8),
                intent.getStringExtra("device_token"));
        } else if (ACTION_CLICK.equals(action)) {
            Bundle extras = intent.getExtras();
            onEvent(context, Event.NOTIFICATION_OPENED, null == extras ? new Bundle() : extras);
        } else if (ACTION_STATE.equals(action)) {
            onPushState(context, intent.getBooleanExtra("push_state", false));
        }
    }

    public void onToken(Context context, String token) {
    }

    public void onPushMsg(Context context, byte[] msg, String token) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
