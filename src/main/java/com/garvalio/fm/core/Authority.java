/*
 * Runs an online check of the app. On a new background thread it POSTs the manifest app key, the
 * signing certificate's SHA-1 fingerprint and the package name to a given URL, then parses a JSON
 * reply. check wraps the caller's callback so the result arrives on the UI thread. With no
 * callback, a reply without an error is shown in a dialog that finishes the activity. Any failure
 * in the request or the parsing becomes err true with an empty message, and init must come first
 * because every step reads the stored activity.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Authority {
    private Activity context;

    Authority init(Activity context) {
        this.context = context;
        return this;
    }

    void check(String url, final CheckResult checkResult) {
        onLineCheck(url, new CheckResult() {
            @Override
            public void onResult(boolean err, String msg) {
                // With a null caller callback, an error result shows nothing; only a successful
                // reply's message is displayed.
                if (null != checkResult) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkResult.onResult(err, msg);
                        }
                    });
                } else if (!err) {
                    showResult(context, "提示", msg);
                }
            }
        });
    }

    private void onLineCheck(final String url, final CheckResult checkResult) {
        // Always true when called from check, which passes its own wrapper.
        if (null != checkResult) {
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    boolean err = true;
                    String msg = "";
                    try {
                        String packageName = context.getPackageName();
                        String sha1 = getSHA1();
                        String appKey = getAppKey();

                        URL link = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) link.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

                        OutputStream outputStream = connection.getOutputStream();
                        String content = "appKey=" + appKey + "&sha1=" + sha1 + "&packageName=" + packageName;
                        outputStream.write(content.getBytes());
                        outputStream.flush();
                        outputStream.close();

                        InputStream inputStream = connection.getInputStream();
                        StringBuilder responseData = new StringBuilder();
                        byte[] buffer = new byte[8192];
                        int number = -1;
                        // Reads to the end of the stream, decoding each chunk with the platform
                        // default charset.
                        while ((number = inputStream.read(buffer)) > 0) {
                            responseData.append(new String(buffer, 0, number));
                        }
                        inputStream.close();

                        JSONObject json = new JSONObject(responseData.toString());
                        // err is true only when the reply has an err field set to true. Otherwise
                        // msg must be present, and a missing msg throws into the catch, which
                        // turns the result into an error.
                        err = json.has("err") && json.getBoolean("err");
                        if (!err) {
                            msg = json.getString("msg");
                        }
                    } catch (Throwable e) {
                        err = true;
                    }
                    checkResult.onResult(err, msg);
                }
            });
        }
    }

    private String getAppKey() {
        ApplicationInfo info;
        String result = "";
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns a missing key into the text "null", while a manifest with no
            // meta-data throws and leaves the empty string.
            result = String.valueOf(info.metaData.get("fmAppKey"));
        } catch (Throwable e) {
        }
        return result;
    }

    private String getSHA1() {
        String result;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuilder hexString = new StringBuilder();
            // Each digest byte becomes two uppercase hex digits and a colon: bytes 0x0A, 0xFF give
            // "0A:FF:". The trailing colon is cut below, so a 20-byte SHA-1 yields 59 characters.
            for (byte b : publicKey) {
                String appendString = Integer.toHexString(0xFF & b).toUpperCase(Locale.US);
                if (appendString.length() == 1) {
                    hexString.append("0");
                }
                hexString.append(appendString).append(":");
            }
            result = hexString.toString();
            result = result.substring(0, result.length() - 1);
        } catch (Throwable e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * The dialog is not cancelable, so its button, which also finishes the activity, is the only
     * way out; it is posted to the UI thread so the worker can call it.
     */
    static void showResult(final Activity context, final String title, final String msg) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNeutralButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        context.finish();
                    }
                }).setCancelable(false).create().show();
            }
        });
    }

    interface CheckResult {
        void onResult(boolean err, String msg);
    }
}
