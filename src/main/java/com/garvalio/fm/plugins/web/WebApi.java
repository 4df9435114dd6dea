/*
 * Hosts an X5 (Tencent TBS) WebView inside a vertical LinearLayout that is overlaid on the
 * activity's content, with an optional URL bar above the page, and exposes it to the core as the
 * "fm.web" plugin. An instance initializer ties the view to the activity lifecycle: on create it
 * prepares the X5 core and then drains the tasks queued by loadFromCore, and it forwards FmLog
 * broadcasts to the page. Page events, console output and load errors reach the page through
 * onResult, which escapes the value and injects a JavaScript call with runJavaScript. Page calls
 * come in through runNative, which is exposed as "fmhtml". View work is handed to async or
 * runOnUiThread.
 */
package com.garvalio.fm.plugins.web;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WebApi extends PluginBase {
    // <editor-fold desc="属性">
    // region 属性
    private Rect size = new Rect();
    /**
     * Tasks queued by loadFromCore (open, then optionally the search bar, then optionally load);
     * execute submits them in this order and empties the list.
     */
    private ArrayList<Runnable> pendingTasks = new ArrayList<>();
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;
    private LinearLayout parentView;
    private LinearLayout searchBox;
    private WebView webView;
    /**
     * Last script built by the layout listener, e.g.
     * "fmhtml.webSize={x:0,y:150,width:1080,height:1770}".
     */
    private String webSize = "";
    /**
     * Set once the X5 callback has drained the queue; while it is false, loadFromCore only queues
     * its tasks.
     */
    private boolean inited = false;
    /** The page in the view, which the bridge answers only on the kept url's host. */
    private volatile String pageUrl = "";

    // endregion
    // </editor-fold>
    // <editor-fold desc="窗口事件">
    // region 窗口事件
    {
        // Built in an instance initializer, so every WebApi gets one; its callbacks keep the
        // WebView timers, the log receiver and the view's lifetime in step with the activity.
        new ActivityEvent() {
            BroadcastReceiver logReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only FmLog.ACTION intents are forwarded: the tag and message extras are
                    // wrapped in a JSON object and dispatched to the page as the "logged" event.
                    if (FmLog.ACTION.equals(intent.getAction())) {
                        onResult("logged", getJSONObject(new String[]{"tag", "message"}, new Object[]{
                            intent.getStringExtra("tag"),
                            intent.getStringExtra("message")
                        }));
                    }
                }
            };

            @Override
            public void onCreate() {
                super.onCreate();
                // 初始化X5
                initSDK(new QbSdk.PreInitCallback() {
                    @Override
                    public void onViewInitFinished(boolean b) {
                    }

                    @Override
                    public void onCoreInitFinished() {
                        // The queued tasks run first; inited is raised afterwards, and from then
                        // on loadFromCore executes its tasks immediately instead of waiting.
                        execute();
                        inited = true;
                    }
                });
                // 注册广播
                LocalBroadcastManager.getInstance(context).registerReceiver(logReceiver, new IntentFilter(FmLog.ACTION));
            }

            @Override
            public void onConfigurationChanged(final Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // An empty request makes resize fall back to every stored value in size, so the
                // last geometry is re-applied after the configuration change.
                resize(new PluginRequest(new JSONObject()));
            }

            @Override
            public void onResume() {
                super.onResume();
                if (webView != null) {
                    // Paired with onPause below: timers and the view are resumed only when a view
                    // exists.
                    webView.resumeTimers();
                    webView.onResume();
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                if (webView != null) {
                    webView.pauseTimers();
                    webView.onPause();
                }
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                // Matches the registration made in onCreate.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(logReceiver);
                if (webView != null) {
                    // Only destroys the view; unlike close, the webView and parentView fields keep
                    // their references.
                    webView.destroy();
                }
            }
        };
    }

    // endregion
    // </editor-fold>
    // <editor-fold desc="WebViewClient">
    // region WebViewClient
    // WebViewClient主要帮助WebView处理各种通知、请求事件的

    {
        // Attached to the view in getParentView; it records the current page, reports page
        // lifecycle events and reports load errors.
        webViewClient = new WebViewClient() {
            // 重写加载URL的事件
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded in this same view through the overridden loadUrl,
                // which also records pageUrl; returning true stops the engine's default handling.
                view.loadUrl(url);
                return true;
            }

            // 页面开始加载时通知所有插件
            @Override
            public void onPageStarted(WebView view, final String url, final Bitmap favicon) {
                // Recorded before the plugins are notified, so runNative compares hosts against
                // the new page from the moment loading starts.
                pageUrl = url;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each registered plugin gets onPageStarted on the UI thread, with the
                        // started url and favicon.
                        for (PluginBase plugin : pluginManager.getPlugins().values()) {
                            plugin.onPageStarted(url, favicon);
                        }
                    }
                });
            }

            // 当WebView完成加载的时候回调
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The finished url goes both to the page as the "pageFinished" event and to the
                // "fm.qt" plugin through _runQml.
                onResult("pageFinished", url);
                _runQml("pageFinished", url);
            }

            // 报告错误信息
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Error details are sent as one JSON string, e.g.
                // {"errorCode":-2,"description":"...","failingUrl":"..."}, to the page and to
                // runQml under the same key.
                String strInfo = getJSONObject(new String[]{"errorCode", "description", "failingUrl"}, new Object[]{
                    errorCode,
                    description,
                    failingUrl
                }).toString();
                onResult("ReceivedError", strInfo);
                _runQml("ReceivedError", strInfo);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
                // Key events keep the default handling.
                return super.shouldOverrideKeyEvent(webView, keyEvent);
            }
        };
    }
    // endregion
    // </editor-fold>
    // <editor-fold desc="WebChromeClient">
    // region WebChromeClient
    // WebChromeClient主要处理解析，渲染网页等浏览器做的事情

    {
        // Attached in getParentView; console output becomes "logged" events and each JavaScript
        // dialog is shown as a native AlertDialog answered through its JsResult.
        webChromeClient = new WebChromeClient() {
            // 将网页控制台输出作为日志回调给H5

            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                super.onConsoleMessage(consoleMessage);
                // Formatting and dispatch are deferred to async, so the console callback returns
                // at once; returning true marks the message as handled.
                async(new PluginBase.AsyncBlock() {
                    public void run() throws Throwable {
                        String message = consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + "):"
                            + consoleMessage.message();
                        // The console level is mapped by ordinal: its ordinal indexes
                        // FmLog.Level.values(), so the two enums must list levels in the same
                        // order, and an ordinal past the end of FmLog.Level would throw.
                        String tag = FmLog.Level.values()[consoleMessage.messageLevel().ordinal()].name();
                        String result = getJSONObject(new String[]{"tag", "message"}, new Object[]{tag, message})
                            .toString();
                        onResult("logged", result);
                    }
                }, null);
                return true;
            }

            // 处理javascript中的alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // While the activity is finishing no dialog is built; the method still returns
                // true, so the engine shows no dialog of its own.
                if (context.isFinishing())
                    return true;
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()).setTitle("提示")
                    .setMessage(message).setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An alert has only an OK button and cannot be cancelled, so the
                            // page's alert() call waits until it is tapped.
                            result.cancel();
                            dialog.dismiss();
                        }
                    });
                builder.create().show();
                return true;
            }

            // 处理javascript中的confirm
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                if (context.isFinishing())
                    return true;
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()).setTitle("确认")
                    .setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirm makes the page's confirm() return true; the cancel button
                            // below makes it return false.
                            result.confirm();
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                            dialog.dismiss();
                        }
                    }).setCancelable(false);
                builder.create().show();
                return true;
            }

            // 处理javascript中的prompt
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                final JsPromptResult result) {
                if (context.isFinishing())
                    return true;
                // The prompt shows the page's message above an edit field pre-filled with
                // defaultValue.
                final EditText editText = new EditText(view.getContext());
                editText.setText(defaultValue);
                TextView txtNote = new TextView(view.getContext());
                txtNote.setText(message);
                LinearLayout linearLayout = new LinearLayout(view.getContext());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(txtNote, 0);
                linearLayout.addView(editText, 1);
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext()).setTitle("输入")
                    .setView(linearLayout).setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed text becomes the return value of the page's prompt(); the
                            // cancel button makes it return null.
                            result.confirm(editText.getText().toString());
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                            dialog.dismiss();
                        }
                    });
                builder.create().show();

                return true;
            }
        };
    }
    // endregion
    // </editor-fold>
    // <editor-fold desc="private">
    // region private
    private void execute() {
        // A fresh single-thread executor runs the queued tasks one after another, in queue order,
        // off the calling thread. Clearing the list stops a later drain from repeating them.
        // Shutdown lets the submitted tasks finish but accepts no new ones.
        if (pendingTasks.size() > 0) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            for (Runnable runnable : pendingTasks) {
                executorService.submit(runnable);
            }
            pendingTasks.clear();
            executorService.shutdown();
        }
    }

    // </editor-fold>
    // <editor-fold desc="Core 调用">
    // region Core 调用
    @Override
    public String name() {
        // Plugin name returned to the core.
        return "fm.web";
    }

    /**
     * Returns "{}" when there is no view. Otherwise, through sync, it returns the frame in window
     * coordinates: x and width come from parentView, y and height from webView. The y value is
     * offset by the top of the visible display frame, e.g. a 120 px search bar and a 72 px frame
     * top give y = 120 + 72 = 192.
     */
    public String getWebFrame() {
        return webView == null ? "{}" : sync(null, new SyncBlock() {
            public String run() throws Throwable {
                Rect frame = new Rect();
                context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                return getJSONObject(new String[]{"x", "y", "width", "height"}, new Object[]{
                        parentView.getX(),
                        webView.getY() + frame.top,
                        parentView.getWidth(),
                        webView.getHeight()
                }).toString();
            }
        });
    }

    /**
     * Always queues open. It also queues the search bar when isShowSearchBox is true, and a load
     * when the request has a "url" key; the queue order puts open before the other two.
     */
    private void loadFromCore(final PluginRequest request) {
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                // 请求打开
                open(request);
            }
        });
        if (request.getBoolean("isShowSearchBox", false)) {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    // 显示搜索框
                    showSearchBox();
                }
            });
        }
        if (request.has("url")) {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    // 到指定的网页
                    load(request);
                }
            });
        }
        // Before the X5 callback has fired, the tasks stay queued until onCoreInitFinished drains
        // them.
        if (inited) {
            execute();
        }
    }

    /**
     * Inserted at index 0 so the bar sits above the WebView in the vertical layout; the getParent
     * check keeps it from being added twice.
     */
    private void showSearchBox() {
        async(null, new AsyncBlock() {
            public void run() throws Throwable {
                if (parentView != null) {
                    if (searchBox.getParent() == null) {
                        parentView.addView(searchBox, 0);
                        parentView.invalidate();
                    }
                }
            }
        });
    }

    /**
     * The parent checks run on the calling thread, and only the removal itself is handed to async.
     */
    private void hideSearchBox() {
        if (parentView != null) {
            if (searchBox.getParent() != null) {
                async(null, new AsyncBlock() {
                    public void run() throws Throwable {
                        parentView.removeView(searchBox);
                        parentView.invalidate();
                    }
                });
            }
        }
    }

    /**
     * A throwaway TextView set to 1 dip gives the pixel size of one dip, and the bar is 50 of them
     * high. For example, at density 3 the bar is 150 px and its children are 150*48/50 = 144 px.
     */
    private void initSearchBox() {
        TextView examText = new TextView(context);
        examText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
        final int heightMax = (int) (examText.getTextSize() * 50);
        LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            heightMax);
        searchBox = new LinearLayout(context);
        searchBox.setBackgroundColor(Color.LTGRAY);
        searchBox.setOrientation(LinearLayout.HORIZONTAL);
        searchBox.setPadding(0, 0, 0, 0);
        searchBox.setLayoutParams(linParams);
        // 输入框
        final EditText editText = new EditText(context);
        // Width 0 with weight 8, against weight 1 for the Go button, gives the field 8/9 of the
        // bar's width.
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, heightMax * 48 / 50);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        editText.setHint("输入URL");
        editText.setBackgroundDrawable(null);
        editText.setBackgroundColor(Color.WHITE);
        editText.setTextColor(Color.BLACK);
        editText.setSingleLine(true);
        editParams.weight = 8;
        editParams.gravity = Gravity.CENTER_VERTICAL;
        searchBox.addView(editText, 0, editParams);
        // 刷新按钮
        final TextView refresh = new TextView(context);
        refresh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        refresh.setText("Go");
        refresh.setGravity(Gravity.CENTER);
        refresh.setBackgroundColor(Color.TRANSPARENT);
        refresh.setTextColor(Color.BLACK);
        // Only recolours the button while it is pressed; returning false lets the click listener
        // below still fire.
        refresh.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        refresh.setTextColor(Color.YELLOW);
                        break;
                    case MotionEvent.ACTION_UP:
                        refresh.setTextColor(Color.BLACK);
                        break;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(0, heightMax * 48 / 50);
        refreshParams.weight = 1;
        refreshParams.gravity = Gravity.CENTER_VERTICAL;
        searchBox.addView(refresh, 1, refreshParams);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-empty text is loaded and saved under "url" in "web_url", the same entry that
                // load falls back to and runNative compares page hosts against.
                String urlString = editText.getText().toString();
                if (urlString.length() > 0 && webView != null) {
                    webView.loadUrl(urlString);
                    context.getSharedPreferences("web_url", Context.MODE_PRIVATE)
                        .edit()
                        .putString("url", urlString)
                        .apply();
                }
            }
        });
    }

    /**
     * Builds the layout, search bar, WebView, settings and listeners on the first call, and
     * returns the same layout on later calls; after close sets parentView to null, the next call
     * builds everything anew.
     */
    private LinearLayout getParentView() {
        if (parentView == null) {
            parentView = new LinearLayout(context);
            parentView.setOrientation(LinearLayout.VERTICAL);
            initSearchBox();
            // Anonymous subclass whose loadUrl turns "javascript:" URLs into script evaluation in
            // the cases checked below.
            webView = new WebView(context) {
                // Message code used for the script message in the two reflective branches below.
                private static final int EXECUTE_JS = 194;

                @Override
                public void loadUrl(String url) {
                    try {
                        // A "javascript:" URL is evaluated rather than loaded when the X5 core is
                        // not initialized or the underlying view is a system WebView; every other
                        // URL goes through super.loadUrl.
                        if (url.startsWith("javascript:") && (!QbSdk.isTbsCoreInited() || getView() instanceof android.webkit.WebView)) {
                            final String script = url.substring("javascript:".length());
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                // From API 19, evaluateJavascript runs the script and its result
                                // is ignored.
                                evaluateJavascript(script, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {

                                    }
                                });
                            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                // On API 16 to 18, reflection reaches the system WebView's private
                                // mProvider, then its mWebViewCore, and calls sendMessage with a
                                // Message whose what is EXECUTE_JS and whose obj is the script.
                                Field f = android.webkit.WebView.class.getDeclaredField("mProvider");
                                f.setAccessible(true);
                                Object webViewProvider = f.get(getView());

                                Field f2 = webViewProvider.getClass().getDeclaredField("mWebViewCore");
                                f2.setAccessible(true);
                                Object webViewCore = f2.get(webViewProvider);

                                Method m = webViewCore.getClass().getDeclaredMethod("sendMessage", Message.class);
                                m.setAccessible(true);
                                Message execJSMessage = Message.obtain(null, EXECUTE_JS, script);
                                m.invoke(webViewCore, execJSMessage);
                            } else {
                                // Below API 16, mWebViewCore is read directly from the system
                                // WebView and the same message is sent.
                                Field f2 = android.webkit.WebView.class.getDeclaredField("mWebViewCore");
                                f2.setAccessible(true);
                                Object webViewCore = f2.get(getView());

                                Method m = webViewCore.getClass().getDeclaredMethod("sendMessage", Message.class);
                                m.setAccessible(true);
                                Message execJSMessage = Message.obtain(null, EXECUTE_JS, script);
                                m.invoke(webViewCore, execJSMessage);
                            }
                        } else {
                            // Recorded before loading, so runNative checks against this URL's
                            // host.
                            pageUrl = url;
                            super.loadUrl(url);
                        }
                    } catch (Throwable e) {
                        // Any failure, including a missing field or method in the reflective
                        // branches, is printed and swallowed, and that script or load is dropped.
                        e.printStackTrace();
                    }
                }
            };
            WebSettings webSetting = webView.getSettings();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            // --------------------------
            // region WebView核心引擎设置
            // --------------------------

            webSetting.setJavaScriptEnabled(true);                                                  // 支持App内部Javascript交互
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);                              // 允许JavaScript能够自动打开多窗口
            webSetting.setAllowFileAccess(true);                                                    // 于设置允许在WebView中访问文件 此为默认设置
            webSetting.setAllowContentAccess(true);                                                 // 允许ContentProvider的访问
            webSetting.setAllowFileAccessFromFileURLs(false);                                       // file url加载的javascript不能读取其他的本地文件
            webSetting.setAllowUniversalAccessFromFileURLs(false);                                  // file url加载的javascript不能访问任何来源

            // -------------------------
            // region WebView缩放设置
            // -------------------------
            webSetting.setSupportZoom(true);                                                        // 设置WebView是否支持浏览器缩放功能
            webSetting.setBuiltInZoomControls(true);                                                // 显示页面右下角缩放按钮，当setBuiltInZoomControls(true)方法才有效
            webSetting.setDisplayZoomControls(false);                                               // 不显示页面右下角缩放按钮
            // </editor-fold>

            // -------------------------
            // region WebView页面布局设置
            // -------------------------
            webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);              // 适应内容大小
            webSetting.setLoadWithOverviewMode(true);                                               // 根据内容的宽度进行缩放
            webSetting.setUseWideViewPort(true);                                                    // 将WebView视图设置一个较大的模型
            webSetting.setSupportMultipleWindows(true);

            // -------------------------
            // region WebView缓存设置
            // -------------------------
            webSetting.setAppCacheEnabled(true);                                                    // 开启应用缓存
            webSetting.setGeolocationEnabled(true);
            webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
            //</editor-fold>

            // 设置JS接口
            webView.addJavascriptInterface(WebApi.this, "fmhtml");
            // 添加webView
            webView.setWebChromeClient(webChromeClient);
            // Both clients are fields built in instance initializers, so they already exist when
            // the view is created here.
            webView.setWebViewClient(webViewClient);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
            // Only the WebView is added here; the search bar is added later, at index 0, by
            // showSearchBox.
            parentView.addView(webView, params);

            // Web大小发生改变
            webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                    // Only real bound changes push a new size to the page. For example, left 0,
                    // top 150, right 1080, bottom 1920 run
                    // "fmhtml.webSize={x:0,y:150,width:1080,height:1770}".
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        webSize = "fmhtml.webSize={x:" + left + ",y:" + top + ",width:" + (right - left) + ",height:"
                            + (bottom - top) + "}";
                        runJavaScript(new PluginRequest(
                            getJSONObject(new String[]{"url"}, new Object[]{webSize})));
                    }
                }
            });
        }
        return parentView;
    }
    // </editor-fold>

    @Override
    @JavascriptInterface
    public String runNative(final String json) {
        // Callable from the page as fmhtml.runNative. The host of the current page is compared
        // with the host of the URL last saved under "web_url"; when they differ, "" is returned
        // and the core is not called.
        String keptUrl = context.getSharedPreferences("web_url", Context.MODE_PRIVATE).getString("url", "");
        if (!TextUtils.equals(Uri.parse(pageUrl).getHost(), Uri.parse(keptUrl).getHost())) {
            return "";
        }
        return super.runNative(json);
    }

    // 回调H5
    @Override
    public void onResult(String strFunName, Object strResult) {
        // Removes a '*' before quotes, then doubles backslashes, then escapes double quotes,
        // single quotes and line breaks, so the value fits in a single-quoted JavaScript string;
        // e.g. it's becomes it\'s. Backslashes are doubled first so that the escapes added
        // afterwards are not doubled again.
        strResult = strResult.toString().replaceAll("\\*'", "'");
        strResult = strResult.toString().replaceAll("\\*\"", "\"");
        strResult = strResult.toString().replace("\\", "\\\\");
        strResult = strResult.toString().replaceAll("\"", "\\\\\"");
        strResult = strResult.toString().replaceAll("'", "\\\\'");
        strResult = strResult.toString().replace("\n", "\\n").replace("\r", "\\r");
        // A name such as jsCallback_12 calls the function stored on fmhtml under that name; any
        // other name is dispatched through fm.dispatchEvent(name, value). Errors thrown in the
        // page are caught there.
        if (strFunName.matches("^jsCallback_\\d+$")) {
            runJavaScript(new PluginRequest(
                    getJSONObject(new String[]{"url"}, new Object[]{"try{fmhtml['" + strFunName + "']('" + strResult + "')}catch(e){}"})));
        } else {
            runJavaScript(new PluginRequest(
                    getJSONObject(new String[]{"url"}, new Object[]{"try{fm.dispatchEvent('" + strFunName + "','" + strResult + "')}catch(e){}"})));
        }
    }

    /**
     * On the UI thread it sets a translucent window format and adjust-resize soft input. The
     * "isInit" flag is read and then set to true, so initX5Environment is tried only when the flag
     * was still unset, X5 can load and its core is not yet initialized. In every other case the
     * callback is called directly, core first and then view, which drains the queue at once.
     */
    private void initSDK(final QbSdk.PreInitCallback callback) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.getWindow().setFormat(PixelFormat.TRANSLUCENT);
                context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                SharedPreferences sharedPreferences = context.getSharedPreferences("TbsX5Init", Context.MODE_PRIVATE);
                boolean isInit = sharedPreferences.getBoolean("isInit", false);
                sharedPreferences.edit().putBoolean("isInit", true).apply();
                if (!isInit && QbSdk.canLoadX5(context) && !QbSdk.isTbsCoreInited()) {
                    QbSdk.initX5Environment(context, callback);
                } else {
                    if (callback != null) {
                        callback.onCoreInitFinished();
                        callback.onViewInitFinished(true);
                    }
                }
            }
        });
    }

    /**
     * Adds the view to the activity content at the given size, positioned by setX/setY; a null
     * view or one that already has a parent is left unchanged.
     */
    private void insertView(View view, int width, int height, int x, int y) {
        if (view != null && view.getParent() == null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            view.setX(x);
            view.setY(y);
            context.addContentView(view, layoutParams);
        }
    }

    /**
     * Runs only while no view exists. Missing x and y default to 0 and missing width and height to
     * the window's attribute values; e.g. x 0, y 100, width 1080, height 800 stores size
     * (0,100,1080,900) before the layout is built and inserted.
     */
    private void open(final PluginRequest request) {
        if (parentView == null) {
            async(null, new AsyncBlock() {
                public void run() throws Throwable {
                    int x = request.getInt("x", 0);
                    int y = request.getInt("y", 0);
                    int width = request.getInt("width", context.getWindow().getAttributes().width);
                    int height = request.getInt("height", context.getWindow().getAttributes().height);
                    size.set(x, y, x + width, y + height);
                    insertView(getParentView(), width, height, x, y);
                }
            });
        }
    }

    /**
     * Keys missing from the request keep the stored values; e.g. {"height":500} with size
     * (0,100,1080,900) gives size (0,100,1080,600) and moves and resizes parentView to match.
     */
    private void resize(final PluginRequest request) {
        if (parentView != null) {
            async(null, new AsyncBlock() {
                public void run() throws Throwable {
                    int x = request.getInt("x", size.left);
                    int y = request.getInt("y", size.top);
                    int width = request.getInt("width", size.width());
                    int height = request.getInt("height", size.height());
                    size.set(x, y, x + width, y + height);
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    layoutParams.width = width;
                    layoutParams.height = height;
                    parentView.setLayoutParams(layoutParams);
                    parentView.setX(x);
                    parentView.setY(y);
                }
            });
        }
    }

    /**
     * Detaches and destroys the view and then nulls both fields, so the view methods that check
     * for a view do nothing and the next open builds a new one.
     */
    private void close() {
        if (parentView != null) {
            async(null, new AsyncBlock() {
                public void run() throws Throwable {
                    removeView(parentView);
                    webView.destroy();
                    parentView = null;
                    webView = null;
                }
            });
        }
    }

    /**
     * "visible" (the default) reinserts the layout at the stored geometry with alpha 1, "gone"
     * detaches it while keeping the view alive, and any other value, e.g. "hidden", keeps it in
     * place at alpha 0.
     */
    private void setVisible(final PluginRequest request) {
        final String visible = request.getString("visible", "visible");
        if (parentView != null) {
            async(null, new PluginBase.AsyncBlock() {
                public void run() throws Throwable {
                    if ("visible".equals(visible)) {
                        insertView(parentView, size.width(), size.height(), size.left, size.top);
                        parentView.setAlpha(1);
                    } else {
                        if ("gone".equals(visible)) {
                            removeView(parentView);
                        } else {
                            parentView.setAlpha(0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Detaches the view from whatever parent holds it; a null or parentless view is ignored.
     */
    private void removeView(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The null check happens on the calling thread; zoomOut, reload, goBack, goForward and
     * goBackOrForward below follow the same pattern.
     */
    private void zoomIn() {
        if (webView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.zoomIn();
                }
            });
        }
    }

    private void zoomOut() {
        if (webView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.zoomOut();
                }
            });
        }
    }

    private void reload() {
        if (webView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }
    }

    /**
     * Returns "true" or "false" as a string, or "false" when there is no view; unlike the
     * navigation methods, it reads the view on the calling thread.
     */
    private String canGoBack() {
        return webView != null ? String.valueOf(webView.canGoBack()) : String.valueOf(false);
    }

    private String canGoForward() {
        return webView != null ? String.valueOf(webView.canGoForward()) : String.valueOf(false);
    }

    private void goBack() {
        if (webView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.goBack();
                }
            });
        }
    }

    private void goForward() {
        if (webView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.goForward();
                }
            });
        }
    }

    /**
     * A positive step moves forward and a negative one moves back through the history; a missing
     * step defaults to 0.
     */
    private void goBackOrForward(final PluginRequest request) {
        if (webView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.goBackOrForward(request.getInt("step", 0));
                }
            });
        }
    }

    /**
     * An empty "url" falls back to the saved URL. A non-empty result is loaded, copied into the
     * search field (child 0 of the search bar is the EditText from initSearchBox) and saved again
     * under "web_url".
     */
    private void load(final PluginRequest request) {
        async(null, new AsyncBlock() {
            public void run() throws Throwable {
                if (webView != null) {
                    String url = request.getString("url", "");
                    if (url == null || url.length() <= 0) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("web_url",
                            Context.MODE_PRIVATE);
                        url = sharedPreferences.getString("url", "");
                    }
                    if (!url.isEmpty()) {
                        webView.loadUrl(url);
                        View view = searchBox.getChildAt(0);
                        if (view instanceof EditText) {
                            EditText editText = (EditText) view;
                            editText.setText(url);
                        }
                        context.getSharedPreferences("web_url", Context.MODE_PRIVATE)
                            .edit()
                            .putString("url", url)
                            .apply();
                    }
                }
            }
        });
    }

    /**
     * The request's "url" holds a script body; the "javascript:" prefix sends it through the
     * overridden loadUrl, which evaluates it.
     */
    private void runJavaScript(final PluginRequest request) {
        if (webView != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + request.getString("url", ""));
                }
            });
        }
    }

    /**
     * Builds {"class":"fm.qt","method":"runQml","args":{"key":...,"value":...},"callback":""} and
     * passes it to super.runNative directly, so the host comparison in this class's runNative does
     * not apply.
     */
    private void _runQml(String strKey, String strValue)
    {
        JSONObject args = getJSONObject(new String[]{"key","value"},new Object[]{strKey,strValue});
        JSONObject objPara = getJSONObject(new String[]{"class","method","args","callback"},
                new Object[]{"fm.qt","runQml",args,""});
        super.runNative(objPara.toString());
    }
}
