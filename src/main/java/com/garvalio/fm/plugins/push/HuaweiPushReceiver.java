/*
 * Receives Huawei push callbacks and hands them to the push plugin. A tapped notification's
 * "pushMsg" becomes the stored start message and a "receiveMessage" broadcast. A new token is kept
 * in PushApi.huaweiClientId and broadcast as "clientIdArrivied". A pass-through message is decoded
 * as UTF-8 JSON, shown through Notification.notification and broadcast.
 */
package com.garvalio.fm.plugins.push;

import android.content.Context;
import android.os.Bundle;

import com.garvalio.fm.core.PluginRequest;
import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONObject;

public class HuaweiPushReceiver extends PushReceiver {
  @Override
  public void onEvent(Context context, Event event, Bundle extras) {
    super.onEvent(context, event, extras);
    // Events other than NOTIFICATION_OPENED only reach the superclass.
    switch (event) {
      case NOTIFICATION_OPENED:
        try {
          // The opened notification's payload is the start message.
          PluginRequest pluginRequest = new PluginRequest();
          // The payload is wrapped under "data" in a PluginRequest, the same shape
          // Notification.getStartIntent builds.
          pluginRequest.put("data", extras.getString("pushMsg"));
          PushApi.setStartMsg(pluginRequest, context);

          Notification.sendBroadcast(context, "receiveMessage", extras.getString("pushMsg"));
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onToken(Context context, String token) {
    super.onToken(context, token);
    PushApi.huaweiClientId = token;
    Notification.sendBroadcast(context, "clientIdArrivied", token);
  }

  @Override
  public void onPushMsg(Context context, byte[] msg, String token) {
    super.onPushMsg(context, msg, token);
    try {
      // The bytes must be UTF-8 JSON with title, description and text keys. A missing key throws;
      // the catch then skips both the notification and the broadcast.
      String data = new String(msg, "UTF-8");

      JSONObject msgObject = new JSONObject(data);

      // text is passed as the data line, and the null icon makes Notification use the app icon.
      Notification.notification(context, msgObject.getString("title"), msgObject.getString("description"), msgObject.getString("text"), null);

      Notification.sendBroadcast(context, "receiveMessage", msgObject.getString("text"));

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onPushState(Context context, boolean pushState) {
    // Only delegates to the superclass.
    super.onPushState(context, pushState);
  }
}
