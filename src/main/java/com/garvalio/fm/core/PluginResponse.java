package com.garvalio.fm.core;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginResponse {

    public interface ResultCallback {
        void onResult(Object result, Object... args);
    }

    private ResultCallback resultCallback;

    private PluginBase request;
    private String callback;

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public PluginResponse(PluginBase request, Object... args) {
        this.request = request;
        if (args != null && args.length > 0) {
            this.callback = args[0].toString();
        }
    }

    private void onResult(Object result, Object... args) {
        if (resultCallback != null) {
            resultCallback.onResult(result, args);
        } else if (callback != null && !callback.isEmpty()) {
            request.onResult(callback, result);
        }
    }

    private void format(Object data, int status, Object... args) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            result.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onResult(result, args);
    }

    public void onError(Object data, Object... args) {
        format(data, -1, args);
    }

    public void onSuccess(Object data, Object... args) {
        format(data, 1, args);
    }

    public void onProgress(Object data, Object... args) {
        format(data, 2, args);
    }

    public PluginBase getRequest() {
        return request;
    }

    public String getCallback() {
        return callback;
    }
}
