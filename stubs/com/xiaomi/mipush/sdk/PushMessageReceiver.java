// Stand-in for the PushMessageReceiver of Xiaomi's push SDK (MiPush), which no registry here serves. Written
// from MIPushReceiver's calls: a BroadcastReceiver that turns the intents of the push service into callbacks.
// RECEIVE_MESSAGE with int extra "passThrough" 1 goes to onReceivePassThroughMessage, otherwise it is a tapped
// notification (onNotificationMessageClicked); MESSAGE_ARRIVED goes to onNotificationMessageArrived. The
// message is read from the String extras "content" and "messageId".
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("messageId"), intent.getStringExtra("content"));
        if (ACTION_MESSAGE.equals(intent.getAction())) {
            if (1 == intent.getIntExtra("passThrough", 0)) {
                onReceivePassThroughMessage(context, message);
            } else {
                onNotificationMessageClicked(context, message);
            }
        } else if (ACTION_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }
}
