/*
 * Tells a caller whether a group of Android permissions is held, asking the user only when needed.
 * requestPermissions checks each of the receiver's permissions and calls back at once when all are
 * held. Otherwise it registers the receiver for broadcasts under TAG and starts the fragment's
 * request, and onReceive turns the matching broadcast into a single yes or no. The receiver's
 * permissions and requestCode must be set before the call.
 */
package com.garvalio.fm.core;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;

public final class Permission {
    /**
     * The class name doubles as the broadcast action that carries the permission answers.
     */
    public static final String TAG = Permission.class.getName();

    public static final String[] STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] CONTACTS = {
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS
    };
    public static final String[] PHONE = {
        Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Joins the groups in order into one array and keeps duplicates, so merge(STORAGE, PHONE)
     * gives three names.
     */
    public static String[] merge(String[]... groups) {
        ArrayList<String> result = new ArrayList<>();
        for (String[] group : groups) {
            result.addAll(Arrays.asList(group));
        }
        return result.toArray(new String[0]);
    }

    static void requestPermissions(Fragment fragment, PermissionReceiver receiver) {
        Activity activity = fragment.getActivity();
        boolean granted = true;
        // Below Android M permissions are granted at install, so granted stays true; an empty
        // permissions array also gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : receiver.permissions) {
                granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (granted) {
            receiver.onRequestPermissionsResult(true);
        } else {
            // LifeFragment broadcasts the answer under TAG
            activity.registerReceiver(receiver, new IntentFilter(TAG));
            fragment.requestPermissions(receiver.permissions, receiver.requestCode);
        }
    }

    public static abstract class PermissionReceiver extends BroadcastReceiver {
        String[] permissions = new String[0];
        int requestCode;

        @Override
        final public void onReceive(Context context, Intent intent) {
            // Broadcasts for another request code are ignored and leave the receiver registered; a
            // missing extra reads as -1.
            if (TAG.equals(intent.getAction()) && intent.getIntExtra("requestCode", -1) == requestCode) {
                // Unregistering first means each registration yields one answer.
                context.unregisterReceiver(this);
                int[] grantResults = intent.getIntArrayExtra("grantResults");
                // A missing or empty result array counts as refused, and the loop stops at the
                // first denial.
                boolean granted = null != grantResults && grantResults.length > 0;
                for (int i = 0; granted && i < grantResults.length; ++i) {
                    granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
                onRequestPermissionsResult(granted);
            }
        }

        protected abstract void onRequestPermissionsResult(boolean isGranted);
    }
}
