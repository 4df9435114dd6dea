/*
 * Listens for connectivity broadcasts between registerReceiver and unRegisterReceiver, and reduces
 * each one to NONE, WIFI or MOBILE for the listener set with setNetStatusResult. The listener
 * hears every broadcast, so it may get the same status twice in a row.
 */
package com.garvalio.fm.plugins.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 监听系统网络变化，把新的状态（无网络、Wi-Fi、移动网络）交给 NetStatusResult
 */
public class NetStatus extends BroadcastReceiver {
    public static final int NONE = 0;
    public static final int WIFI = 1;
    public static final int MOBILE = 2;

    private NetStatusResult netStatusResult;

    public void setNetStatusResult(NetStatusResult netStatusResult) {
        this.netStatusResult = netStatusResult;
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregistering a receiver that isn't registered throws, so this call must pair with
     * registerReceiver.
     */
    public void unRegisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener the broadcast is dropped.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && null != netStatusResult) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network, or one not yet connected, reports NONE.
            NetworkInfo info = manager.getActiveNetworkInfo();
            int status = NONE;
            if (null != info && info.isConnected()) {
                // Any connected type other than Wi-Fi, such as Ethernet, is reported as MOBILE.
                status = info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
            }
            netStatusResult.statusChanged(status);
        }
    }

    public interface NetStatusResult {
        void statusChanged(int status);
    }
}
