/*
 * Carries activity lifecycle calls to plugin objects over a local broadcast bus. Each sender puts
 * a method name and a Bundle of arguments on an intent with action TAG. Every registered
 * ActivityEvent then calls its own public method of that name by reflection. Argument types come
 * from the runtime classes of the bundle values, so hook signatures use boxed and object types.
 * init must set the static context before any instance is built, and ActivityReceiver is a
 * one-shot listener on the same action for one activity result.
 */
package com.garvalio.fm.core;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import java.lang.reflect.Method;

public class ActivityEvent extends BroadcastReceiver {
    public static final String TAG = ActivityEvent.class.getName();

    /**
     * Shared by every instance for registering and unregistering; it must be set by init before
     * any instance is constructed.
     */
    private static Context context;

    static void init(Context context) {
        ActivityEvent.context = context;
    }

    public ActivityEvent() {
        /// fm 事件总线
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(TAG));
    }

    /**
     * The receiver is registered before launching so it is already listening when the fragment
     * broadcasts the result; a null receiver starts nothing.
     */
    protected static void startActivityForResult(@NonNull Fragment fragment, ActivityReceiver receiver) {
        if (null != receiver) {
            LocalBroadcastManager.getInstance(fragment.getActivity()).registerReceiver(receiver, new IntentFilter(TAG));
            fragment.startActivityForResult(receiver.intent, receiver.requestCode);
        }
    }

    final public void onReceive(Context context, Intent intent) {
        if (TAG.equals(intent.getAction())) {
            String method = intent.getStringExtra("method");
            if (null != method && !method.isEmpty()) {
                invoke(method, intent.getBundleExtra("args"));
            }
        }
    }

    public void onCreate() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Subclasses that override this must call super, or the instance stays registered on the bus.
     */
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public void onActivityResult(Integer requestCode, Integer resultCode, Intent intent) {
    }

    public void onKeyDown(KeyEvent event) {
    }

    private void invoke(String name, Bundle args) {
        try {
            // Parameter order is the bundle's own key order, replaced by the "keys" array when the
            // bundle has entries and carries one. Example: keys requestCode, resultCode, intent
            // give types Integer, Integer, Intent, which resolves onActivityResult above, while an
            // empty bundle resolves the no-argument hooks. A null bundle throws into the catch.
            String[] keys = args.keySet().toArray(new String[0]);
            if (keys.length > 0) {
                String[] desc = args.getStringArray("keys");
                if (null != desc) {
                    keys = desc;
                }
            }
            Object[] params = new Object[keys.length];
            Class<?>[] paramsTypes = new Class[keys.length];
            for (int i = 0; i < keys.length; ++i) {
                params[i] = args.get(keys[i]);
                if (null != params[i] && params[i] instanceof Intent) {
                    ((Intent) params[i]).setExtrasClassLoader(getClass().getClassLoader());
                }
                // A null value is typed as Intent, so onActivityResult still resolves when no data
                // intent came back.
                paramsTypes[i] = null == params[i] ? Intent.class : params[i].getClass();
            }
            // getMethod sees public methods only, inherited ones included; an unmatched name or
            // signature ends in the catch below with no call made.
            Method method = getClass().getMethod(name, paramsTypes);
            method.setAccessible(true);
            method.invoke(this, params);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static abstract class ActivityReceiver extends BroadcastReceiver {
        private Intent intent;
        private int requestCode;

        public ActivityReceiver(@NonNull Intent intent, int requestCode) {
            this.intent = intent;
            this.requestCode = requestCode;
        }

        @Override
        final public void onReceive(Context context, Intent intent) {
            if (TAG.equals(intent.getAction())) {
                Bundle args = intent.getBundleExtra("args");
                // Every broadcast on TAG reaches this receiver, lifecycle ones included. Those
                // carry no requestCode, so the default -1 lets them pass by unless this receiver's
                // own code is -1.
                int requestCode = args.getInt("requestCode", 0xffffffff);
                if (this.requestCode == requestCode) {
                    int resultCode = args.getInt("resultCode", 0xffffffff);
                    Intent data = args.getParcelable("intent");
                    if (null != data) {
                        data.setExtrasClassLoader(getClass().getClassLoader());
                    }
                    onActivityResult(requestCode, resultCode, data);
                    // After the matching result is delivered, the receiver takes itself off the
                    // bus.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                }
            }
        }

        protected abstract void onActivityResult(Integer requestCode, Integer resultCode, Intent intent);
    }
}
