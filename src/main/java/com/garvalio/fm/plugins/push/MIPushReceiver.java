/*
 * Handles Xiaomi pass-through messages the same way as the Huawei receiver: the content is parsed
 * as JSON with title, description and text, then shown as a notification and broadcast as
 * "receiveMessage". The clicked and arrived callbacks do nothing.
 */
package com.garvalio.fm.plugins.push;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public final class MIPushReceiver extends PushMessageReceiver {
  @Override
  public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
    String data = miPushMessage.getContent();
    try {
      // Invalid JSON or a missing key lands in the catch, so nothing is shown or broadcast.
      JSONObject msgObject = new JSONObject(data);
      Notification.notification(context, msgObject.getString("title"), msgObject.getString("description"), msgObject.getString("text"), null);
      Notification.sendBroadcast(context, "receiveMessage", msgObject.getString("text"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
  }

  @Override
  public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
  }
}
