/*
 * Holds plugins by name. load scans every string meta-data value in the manifest and treats those
 * shaped like a dotted class name as plugin classes. Direct subclasses of PluginBase among them
 * are created and wired to this manager, the fragment and its activity.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.regex.Pattern;

public class PluginManager {
    private HashMap<String, PluginBase> plugins;

    public PluginManager() {
        plugins = new HashMap<>();
    }

    void load(Fragment fragment) {
        try {
            Activity context = fragment.getActivity();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            for (String key : metaData.keySet()) {
                String value = metaData.getString(key);
                // 非字符串的 meta-data 取到 null，跳过
                if (null != value && Pattern.matches("^[a-zA-Z]\\w+(\\.\\w+)+$", value)) {
                    createObject(value, fragment);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void createObject(String value, Fragment fragment) {
        try {
            Class<?> instanceClass = Class.forName(value);
            Class<?> superClass = instanceClass.getSuperclass();
            // Only direct subclasses are accepted, and newInstance needs an accessible no-argument
            // constructor; a later plugin with the same name() replaces the earlier one.
            if (superClass == PluginBase.class) {
                PluginBase instance = (PluginBase) instanceClass.newInstance();
                instance.setPluginManager(this);
                instance.setFragment(fragment);
                instance.init(fragment.getActivity());
                plugins.put(instance.name(), instance);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public PluginBase getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    public HashMap<String, PluginBase> getPlugins() {
        return plugins;
    }
}
