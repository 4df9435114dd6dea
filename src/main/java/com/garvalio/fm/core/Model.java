/*
 * Wires the framework into a host activity. init stores the activity statically, sets up the event
 * bus and logger, hides the title bar outside Qt hosts, attaches a headless LifeFragment, loads
 * plugins, starts the online check and broadcasts onCreate last. LifeFragment turns the activity's
 * lifecycle callbacks and results into local broadcasts on ActivityEvent.TAG, and onKeyDown does
 * the same for key events. Each broadcast names the hook and packs its arguments with a "keys"
 * array that fixes their order, so ActivityEvent subclasses get matching calls.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;

public final class Model {
    private static Activity context;
    /**
     * One shared manager for the process: calling init again loads into the same map, and later
     * plugins replace earlier ones that have the same name.
     */
    private static PluginManager pluginManager = new PluginManager();

    private static PluginBase getQtApi() {
        return pluginManager.getPlugin("fm.qt");
    }

    public static PluginManager init(Activity context) {
        Model.context = context;

        // fm 事件总线
        ActivityEvent.init(Model.context);
        // fm 日志管理
        FmLog.init(Model.context);

        // 判断是否是来自 Qt
        boolean qtContext = isQtContext();

        // 非 Qt 上下文，隐藏标题栏
        if (!qtContext) {
            if (context instanceof AppCompatActivity) {
                ActionBar mActionBar = ((AppCompatActivity) context).getSupportActionBar();
                if (null != mActionBar) {
                    mActionBar.hide();
                }
            } else {
                // requestWindowFeature only works before the activity sets its content view, so
                // init must run before setContentView.
                context.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 重置为空的 VM 策略
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        FragmentManager fragmentManager = context.getFragmentManager();
        // Looking the fragment up by tag first keeps a single instance when the activity is
        // recreated and the fragment manager restores it.
        LifeFragment lifeFragment = (LifeFragment) fragmentManager.findFragmentByTag(LifeFragment.TAG);
        if (null == lifeFragment) {
            lifeFragment = new LifeFragment();
            fragmentManager.beginTransaction().add(lifeFragment, LifeFragment.TAG).commit();
            // The add runs at once so the fragment is attached before load. load reads
            // fragment.getActivity(), which would otherwise be null and leave no plugins loaded.
            fragmentManager.executePendingTransactions();
        }
        pluginManager.load(lifeFragment);
        // 在线授权校验，地址取自 manifest 的 meta-data fmAuthorityUrl
        new Authority().init(context).check(getAuthorityUrl(), null);
        // Sent after plugins are loaded, so the ActivityEvent instances they create are
        // registered; the empty bundle resolves the no-argument onCreate.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActivityEvent.TAG) {{
            putExtra("method", "onCreate");
            Bundle args = new Bundle();
            putExtra("args", args);
        }});

        return pluginManager;
    }

    public static boolean onKeyDown(KeyEvent event) {
        boolean result = false;
        // Only these six keys are forwarded and reported as handled; any other key returns false
        // so the host can handle it.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_MENU:
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActivityEvent.TAG) {{
                    putExtra("method", "onKeyDown");
                    Bundle args = new Bundle();
                    args.putParcelable("event", event);
                    // Fixes the single argument so receivers resolve onKeyDown(KeyEvent).
                    args.putStringArray("keys", new String[]{"event"});
                    putExtra("args", args);
                }});
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns false only when no plugin is registered as fm.web. Otherwise the call goes through
     * PluginBase.execute, which looks for loadFromCore(PluginRequest) on that plugin, and whatever
     * it returns or throws is not reported here.
     */
    public static boolean loadWeb(String url, boolean isShowSearchBox) {
        boolean result = true;
        PluginBase web = pluginManager.getPlugin("fm.web");
        if (null != web) {
            PluginRequest args = new PluginRequest();
            args.put("url", url);
            args.put("isShowSearchBox", isShowSearchBox);
            web.execute("loadFromCore", args);
        } else {
            result = false;
        }
        return result;
    }

    private static String getAuthorityUrl() {
        // Any failure, such as a manifest without meta-data, yields null, as does a missing key.
        // The online check then cannot build its URL and, having no callback, shows nothing.
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("fmAuthorityUrl");
        } catch (Throwable e) {
            return null;
        }
    }

    private static boolean isQtContext() {
        boolean result = false;
        try {
            // Qt hosts are recognized only by this class being loadable.
            Class.forName("org.qtproject.qt5.android.bindings.QtActivity");
            result = true;
        } catch (ClassNotFoundException ignored) {
        }
        return result;
    }

    /**
     * Headless fragment whose callbacks mirror the host activity's, so plugins hear the lifecycle
     * without subclassing the activity.
     */
    public static class LifeFragment extends Fragment {
        public static final String TAG = LifeFragment.class.getName();
        private Activity context;
        private boolean isStarted = false;
        /** The activity's intent at the last start: only another one is new. */
        private Intent startIntent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            context = getActivity();
            // A recreated fragment starts over, so its first onStart never reports a new intent.
            isStarted = false;
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onConfigurationChanged(final Configuration newConfig) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActivityEvent.TAG) {{
                putExtra("method", "onConfigurationChanged");
                Bundle args = new Bundle();
                args.putParcelable("config", newConfig);
                args.putStringArray("keys", new String[]{"config"});
                putExtra("args", args);
            }});
            super.onConfigurationChanged(newConfig);
        }

        private void onNewIntent(final Intent intent) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActivityEvent.TAG) {{
                putExtra("method", "onNewIntent");
                Bundle args = new Bundle();
                args.putParcelable("intent", intent);
                args.putStringArray("keys", new String[]{"intent"});
                putExtra("args", args);
            }});
        }

        @Override
        public void onStart() {
            Intent intent = getActivity().getIntent();
            // Only an intent object different from the one at the last start counts, so the first
            // start and restarts with the same intent report nothing.
            if (null != intent && isStarted && intent != startIntent) {
                onNewIntent(intent);
            }
            startIntent = intent;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActivityEvent.TAG) {{
                putExtra("method", "onStart");
                Bundle args = new Bundle();
                putExtra("args", args);
            }});
            super.onStart();

            // Set after the broadcast so the check above stays false on the very first start.
            isStarted = true;
        }

        @Override
        public void onResume() {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActivityEvent.TAG) {{
                putExtra("method", "onResume");
                Bundle args = new Bundle();
                putExtra("args", args);
            }});
            super.onResume();
        }

        @Override
        public void onPause() {
            // Teardown hooks call super first and broadcast after, the reverse of start and
            // resume.
            super.onPause();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActivityEvent.TAG) {{
                putExtra("method", "onPause");
                Bundle args = new Bundle();
                putExtra("args", args);
            }});
        }

        @Override
        public void onStop() {
            super.onStop();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActivityEvent.TAG) {{
                putExtra("method", "onStop");
                Bundle args = new Bundle();
                putExtra("args", args);
            }});
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Broadcasting onDestroy lets every ActivityEvent unregister itself through its base
            // onDestroy.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActivityEvent.TAG) {{
                putExtra("method", "onDestroy");
                Bundle args = new Bundle();
                putExtra("args", args);
            }});
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActivityEvent.TAG) {{
                putExtra("method", "onActivityResult");
                Bundle args = new Bundle();
                args.putInt("requestCode", requestCode);
                args.putInt("resultCode", resultCode);
                args.putParcelable("intent", intent);
                // This order yields Integer, Integer, Intent for ActivityEvent.onActivityResult;
                // ActivityReceiver reads the same three entries by name to match its request code.
                args.putStringArray("keys", new String[]{"requestCode", "resultCode", "intent"});
                putExtra("args", args);
            }});
        }

        @Override
        public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
            // Goes out as a regular context broadcast, not through the local manager, so listeners
            // for Permission.TAG must register with the context.
            context.sendBroadcast(new Intent(Permission.TAG) {{
                putExtra("requestCode", requestCode);
                putExtra("permissions", permissions);
                putExtra("grantResults", grantResults);
            }});
        }
    }
}
