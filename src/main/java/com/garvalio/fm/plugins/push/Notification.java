/*
 * Shows push messages and relays them inside the app. sendBroadcast sends a key and value under
 * PUSH_ACTION to this package only. notification() posts to the main thread and does nothing while
 * PushApi.foreground is set. Otherwise it shows a system notification built from a custom layout,
 * or an overlay window when notifications are disabled, and then vibrates. A counter kept in the
 * "index" preferences numbers each message, and resetIndex sets it back to 0. Tapping the system
 * notification launches the app with the data as start message; tapping the overlay broadcasts
 * getIntent instead.
 */
package com.garvalio.fm.plugins.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garvalio.fm.core.PluginRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Notification {
  /**
   * The class's full name is the action for both broadcast kinds. Receivers tell them apart by
   * "fromNotify": false from sendBroadcast, true from getIntent.
   */
  public static final String PUSH_ACTION = Notification.class.getName();
  /**
   * Bound to the main looper, so notification work and delayed overlay removal run on the UI
   * thread, whatever thread the push callback arrived on.
   */
  private static Handler handler = new Handler(Looper.getMainLooper());

  public static void sendBroadcast(Context context, String key, String value) {
    Intent intent = new Intent(PUSH_ACTION);
    // Setting the package limits delivery to this app's own receivers.
    intent.setPackage(context.getPackageName());
    intent.putExtra("key", key);
    intent.putExtra("value", value);
    intent.putExtra("fromNotify", false);
    context.sendBroadcast(intent);
  }

  public static void notification(@NonNull final Context context, @NonNull final String title, @NonNull final String description, @Nullable final String data, @Nullable Bitmap iconBitmap) {
    final Bitmap bitmap;
    // A null icon falls back to the app icon, decoded on the calling thread before the work is
    // posted.
    if (iconBitmap == null) {
      bitmap = BitmapFactory.decodeResource(context.getResources(), getPackageIcon(context));
    } else {
      bitmap = iconBitmap;
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        // Nothing is shown or vibrated while PushApi.foreground is set.
        if (!PushApi.foreground) {
          NotificationManagerCompat manager = NotificationManagerCompat.from(context);
          // getIndex advances and stores the counter before the branch, so the overlay path also
          // counts. If 2 was stored, this message becomes 3.
          int index = getIndex(context);
          if (manager.areNotificationsEnabled()) {
            android.app.Notification notification = getNotification(context, title, description, data, bitmap, index);
            // Cancelling id index-1 before posting id index keeps one notification in view: with
            // 3, id 2 is removed and id 3 shown.
            manager.cancel(index - 1);
            manager.notify(index, notification);
          } else {
            // 系统通知被关闭时，改用悬浮窗显示
            customNotification(index);
          }

          // Vibration runs in both branches, even when the overlay is not added for lack of
          // overlay permission.
          vibrate(context);
        }
      }

      // Overlay shown when notifications are off (from Android O only if the user lets the app
      // draw over other apps); it removes itself after 5000 ms unless already gone.
      private void customNotification(final int index) {
        final View view = LayoutInflater.from(context).inflate(R.layout.layout_fm_push_notification, null, false);
        ImageView icon = ((ImageView) view.findViewById(R.id.fm_push_icon));
        icon.setImageBitmap(bitmap);
        TextView titleView = ((TextView) view.findViewById(R.id.fm_push_title));
        // The title carries the running count, e.g. "News(3条消息)".
        titleView.setText(title + "(" + index + "条消息)");
        TextView time = ((TextView) view.findViewById(R.id.fm_push_time));
        // Times are formatted as hours and minutes, e.g. "14:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
        time.setText(sdf.format(new Date(System.currentTimeMillis())));
        TextView descriptionView = ((TextView) view.findViewById(R.id.fm_push_content));
        descriptionView.setText(description);
        TextView dataView = ((TextView) view.findViewById(R.id.fm_push_data));
        // With null data the view keeps the text it was inflated with.
        if (data != null) {
          dataView.setText(data);
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        params.format = PixelFormat.TRANSLUCENT;
        // Not touch-modal, so touches outside the overlay go to the windows beneath it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
          params.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else { // < KITKAT
          params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Overrides the branch above with TYPE_TOAST, except from Android O, which refuses toast
        // windows to apps and takes the overlay type instead.
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          if (!Settings.canDrawOverlays(context)) {
            return;
          }
          params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        params.windowAnimations = R.style.style_fm_push_notification;

        final WindowManager windowManager = (WindowManager) context.getSystemService(
          Context.WINDOW_SERVICE);

        windowManager.addView(view, params);
        // The parent check covers the case where a touch already removed the view before the 5000
        // ms elapse.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (view.getParent() != null) {
              windowManager.removeViewImmediate(view);
            }
          }
        }, 5000);

        view.setOnTouchListener(new View.OnTouchListener() {
          // One dip converted to pixels, e.g. 3.0 on a density-3 screen.
          float tapSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
          float downX;
          float downY;

          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Deltas from the down point to where the finger lifts.
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
              case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
              // Lifting the finger removes the overlay; under one dip of movement it was a tap,
              // which also broadcasts the message.
              case MotionEvent.ACTION_UP:
                if (view.getParent() != null) {
                  windowManager.removeViewImmediate(view);
                }
                // E.g. dx 0.6 and dy 0.8 give a distance of 1.0. On a density-1 screen that is not
                // below tapSlop, so it is not a tap and nothing is broadcast.
                double distance = Math.sqrt(dx * dx + dy * dy);
                if (distance < tapSlop) {
                  Intent intent = getIntent(title, description, data, index);
                  intent.setPackage(context.getPackageName());
                  context.sendBroadcast(intent);
                }
                break;
              default:
                break;
            }
            // Consuming every event keeps ACTION_UP coming to this listener after ACTION_DOWN.
            return true;
          }
        });

      }
    });
  }

  private static void vibrate(Context context) {
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    // Wait 0 ms, vibrate 350, pause 300, vibrate 350; -1 means the pattern does not repeat.
    long[] pattern = {0, 350, 300, 350};
    vibrator.vibrate(pattern, -1);
  }

  @SuppressWarnings("deprecation")
  private static android.app.Notification getNotification(Context context, String title, String description, String data, Bitmap bitmap, int index) {
    android.app.Notification notification;
    // From Android O a notification needs a channel. Creating "channel_id" again on later calls
    // does not duplicate it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel = new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_HIGH);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
      // The builder only ties the notification to the channel; every visible field is set directly
      // below.
      notification = new android.app.Notification.Builder(context, "channel_id").build();
    } else {
      notification = new android.app.Notification();
    }

    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_fm_push_notification);
    remoteViews.setImageViewBitmap(R.id.fm_push_icon, bitmap);
    remoteViews.setTextViewText(R.id.fm_push_title, title + "(" + index + "条消息)");
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
    remoteViews.setTextViewText(R.id.fm_push_time, sdf.format(new Date(System.currentTimeMillis())));
    remoteViews.setTextViewText(R.id.fm_push_content, description);
    remoteViews.setTextViewText(R.id.fm_push_data, data);
    notification.contentView = remoteViews;
    // Using index as the request code keeps each notification's PendingIntent distinct, and
    // FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
    notification.contentIntent = PendingIntent.getActivity(context, index, getStartIntent(context, data), PendingIntent.FLAG_UPDATE_CURRENT);
    // Auto-cancel removes the notification when tapped; DEFAULT_ALL adds the default sound,
    // vibration and lights.
    notification.flags = android.app.Notification.FLAG_AUTO_CANCEL | android.app.Notification.FLAG_SHOW_LIGHTS;
    notification.defaults = android.app.Notification.DEFAULT_ALL;
    notification.tickerText = description;
    notification.icon = getPackageIcon(context);
    return notification;
  }

  static Intent getIntent(String title, String description, String data, int index) {
    Intent intent = new Intent(PUSH_ACTION);
    intent.putExtra("title", title);
    intent.putExtra("description", description);
    intent.putExtra("data", data);
    intent.putExtra("index", index);
    // fromNotify true marks this as a message broadcast, as opposed to the key/value broadcasts
    // from sendBroadcast.
    intent.putExtra("fromNotify", true);
    return intent;
  }

  /**
   * Builds the app launch intent; it carries data as the start message, which PushApi keeps when
   * the app starts from it.
   */
  static Intent getStartIntent(Context context, String data) {
    // This requires the app to have a launcher activity; without one the call returns null.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    intent.setPackage(context.getPackageName());
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    // NEW_TASK lets the intent start from a PendingIntent outside any activity;
    // RESET_TASK_IF_NEEDED brings an existing task to the front in its launch state.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    PluginRequest pluginRequest = new PluginRequest();
    pluginRequest.put("data", data);
    // The start message is the serialized PluginRequest with the data under "data", the same shape
    // HuaweiPushReceiver hands to PushApi.setStartMsg.
    intent.putExtra("startMsg", pluginRequest.toString());

    return intent;
  }

  static void resetIndex(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("index", Context.MODE_PRIVATE);
    // After a reset, the next getIndex returns 1, and that message cancels id 0.
    sharedPreferences.edit().putInt("index", 0).apply();
  }

  private static int getIndex(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("index", Context.MODE_PRIVATE);
    int index = sharedPreferences.getInt("index", 0);
    // Pre-increment stores and returns the same new value. Callers run in posted runnables on the
    // main thread, so successive messages get successive numbers.
    sharedPreferences.edit().putInt("index", ++index).apply();
    return index;
  }

  private static int getPackageIcon(Context context) {
    // The icon stays 0 when the package lookup fails.
    int icon = 0;
    try {
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      icon = applicationInfo.icon;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return icon;
  }
}
