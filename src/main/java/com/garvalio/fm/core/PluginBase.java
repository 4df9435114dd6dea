/*
 * Base class for plugins. PluginManager builds each subclass, gives it the manager, the
 * LifeFragment and the activity, and registers it under name(). Calls arrive as a JSON message in
 * runNative, which picks the target plugin and goes through execute. execute uses reflection to
 * find a method declared on the plugin's own class whose parameter types equal the arguments'
 * runtime classes. Helpers start activities and permission requests through the shared fragment,
 * and the sync and async pairs run a block on the caller, a worker or the UI thread, reporting any
 * throwable to the PluginResponse.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PluginBase {
    protected Fragment fragment;
    protected PluginManager pluginManager;
    protected Activity context;

    public PluginBase() {
    }

    void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Passes a result to each other plugin whose own class declares onResult; plugins that rely on
     * this base version are skipped.
     */
    public void onResult(String method, Object result) {
        for (PluginBase entry : pluginManager.getPlugins().values()) {
            if (entry != this) {
                try {
                    entry.getClass().getDeclaredMethod("onResult", String.class, Object.class);
                    entry.onResult(method, result);
                } catch (NoSuchMethodException e) {
                    continue;
                }
            }
        }
    }

    /**
     * Final and package-private so only the manager sets the activity that the screen helpers and
     * the UI-thread async read.
     */
    final void init(Activity context) {
        this.context = context;
    }

    /**
     * The message holds class, method, an optional args object and an optional callback string.
     * Example: {"class":"fm.web","method":"m","args":{}} with no callback calls execute("m",
     * PluginRequest), so the target must declare m(PluginRequest); adding a callback requires
     * m(PluginRequest, PluginResponse). A missing class or method key prints a stack trace and
     * returns "".
     */
    public String runNative(String message) {
        String result = "";
        try {
            JSONObject json = new JSONObject(message);

            PluginRequest args = null;
            PluginResponse callback = null;

            if (json.has("args")) {
                args = new PluginRequest(json.getJSONObject("args"));
            }
            if (json.has("callback")) {
                callback = new PluginResponse(this, json.getString("callback"));
            }
            String pluginClassName = json.getString("class");
            String pluginMethodName = json.getString("method");

            PluginBase plugin = pluginManager.getPlugin(pluginClassName);
            // An unknown plugin returns "" and is reported only when a callback was given.
            if (null == plugin) {
                if (null != callback) {
                    callback.onError("plugin " + pluginClassName + " not found");
                }
            } else {
                if (null == args) {
                    if (null == callback) {
                        result = plugin.execute(pluginMethodName);
                    } else {
                        result = plugin.execute(pluginMethodName, callback);
                    }
                } else {
                    if (null == callback) {
                        result = plugin.execute(pluginMethodName, args);
                    } else {
                        result = plugin.execute(pluginMethodName, args, callback);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String execute(String method, Object... args) {
        String result = "";
        Method extensionMethod;
        try {
            Class extensionClass = getClass();
            // Exact runtime classes are used, so a parameter declared as a supertype, an interface
            // or a primitive does not match, and a null argument throws here into the catch.
            Class[] paramsTypes = new Class[args.length];
            Object[] params = new Object[args.length];
            for (int i = 0; i < args.length; ++i) {
                paramsTypes[i] = args[i].getClass();
                params[i] = args[i];
            }
            // getDeclaredMethod searches the concrete class only, so methods inherited from a
            // parent plugin class are not found; setAccessible lets private methods be called.
            extensionMethod = extensionClass.getDeclaredMethod(method, paramsTypes);
            extensionMethod.setAccessible(true);
            Object value = extensionMethod.invoke(PluginBase.this, params);
            if (null != value) {
                result = value.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An error reaches a PluginResponse only when it is the last argument, and a wrapped
            // invocation failure is unwrapped to what the method itself threw.
            if (args.length > 0 && args[args.length - 1] instanceof PluginResponse) {
                ((PluginResponse) args[args.length - 1]).onError(e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
        return result;
    }

    public abstract String name();

    protected void startActivityForResult(ActivityEvent.ActivityReceiver receiver) {
        ActivityEvent.startActivityForResult(fragment, receiver);
    }

    protected void startActivityForResult(Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    protected void requestPermissions(Permission.PermissionReceiver receiver) {
        if (null != receiver) {
            Permission.requestPermissions(fragment, receiver);
        }
    }

    protected void requestPermissions(String[] permissions, int requestCode, Permission.PermissionReceiver receiver) {
        if (null != receiver) {
            // Overwrites whatever permissions and request code the receiver held before the
            // request starts.
            receiver.permissions = permissions;
            receiver.requestCode = requestCode;
            Permission.requestPermissions(fragment, receiver);
        }
    }

    public void onPageStarted(String url, Bitmap favicon) {
    }

    final protected JSONObject getJSONObject(String[] keys, Object[] values) {
        JSONObject result = new JSONObject();
        // Pairs keys with values by index. Extra values are ignored, while fewer values than keys
        // gives an empty object: keys {a,b} with values {1} give {}.
        if (keys.length <= values.length) {
            try {
                for (int i = 0; i < keys.length; ++i) {
                    result.put(keys[i], values[i]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    protected int getStatusBarHeight() {
        Resources resources = context.getResources();
        int statusHeight = 0;
        // Looks up the platform's status bar dimension by name and returns 0 when the resource is
        // absent.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusHeight;
    }

    protected int getScreenWidth() {
        Resources resources = context.getResources();
        return resources.getDisplayMetrics().widthPixels;
    }

    protected int getScreenHeight() {
        Resources resources = context.getResources();
        return resources.getDisplayMetrics().heightPixels;
    }

    /**
     * Argument order picks the thread. Response first runs the block right here on the caller, and
     * block first runs it on a worker while the caller waits. In both, a throwable is logged and
     * passed to response if one is given, and "" is returned.
     */
    public String sync(final PluginResponse response, final SyncBlock block) {
        String result = "";
        try {
            result = block.run();
        } catch (Throwable error) {
            FmLog.e(error.toString());
            if (null != response) {
                response.onError(error);
            }
        }
        return result;
    }

    public String sync(final SyncBlock block, final PluginResponse response) {
        // A one-element array so the worker's anonymous class can write the result back.
        final String[] result = {""};
        final Object lock = new Object();
        final ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                // The worker holds the lock for the whole block and shuts the service down before
                // releasing it. The caller's isShutdown check runs under the same lock, so it
                // cannot miss completion.
                synchronized (lock) {
                    try {
                        result[0] = block.run();
                    } catch (Throwable error) {
                        FmLog.e(error.toString());
                        if (null != response) {
                            response.onError(error);
                        }
                    }
                    lock.notify();
                    service.shutdownNow();
                }
            }
        });
        synchronized (lock) {
            try {
                // The block may have run and notified before this wait: its thread shuts the service down when done.
                while (!service.isShutdown()) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // On interruption the flag is restored and the call returns whatever result[0]
                // holds, which is "" if the block has not finished.
                Thread.currentThread().interrupt();
            }
        }
        return result[0];
    }

    /**
     * Block first runs it on a new background thread without waiting; shutdown lets that thread
     * end once the task finishes.
     */
    public void async(final AsyncBlock block, final PluginResponse response) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    block.run();
                } catch (Throwable error) {
                    FmLog.e(error.toString());
                    if (null != response) {
                        response.onError(error);
                    }
                }
            }
        });
        service.shutdown();
    }

    /**
     * Response first posts the block to the UI thread; runOnUiThread runs it at once if already on
     * that thread, and queues it otherwise.
     */
    public void async(final PluginResponse response, final AsyncBlock block) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    block.run();
                } catch (Throwable error) {
                    FmLog.e(error.toString());
                    if (null != response) {
                        response.onError(error);
                    }
                }
            }
        });
    }

    public interface SyncBlock {
        String run() throws Throwable;
    }

    public interface AsyncBlock {
        void run() throws Throwable;
    }
}
