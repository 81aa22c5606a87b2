// Stand-in for Capacitor's Plugin base class (com.capacitorjs:core is not served): a plugin's
// context and activity, its lifecycle hooks, event listeners added by the page's addListener call,
// and the permission request that ends in the plugin's @PermissionCallback method.
package com.getcapacitor;

import android.content.Context;

import androidx.activity.ComponentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {

    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

    public Context getContext() {
        return bridge.getActivity();
    }

    public ComponentActivity getActivity() {
        return bridge.getActivity();
    }

    /** Called once the bridge has created the plugin. */
    public void load() {}

    /** Called when the activity is destroyed. */
    protected void handleOnDestroy() {}

    /** The page's addListener({eventName}): the call is resolved with each such event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        if (eventName == null) {
            call.reject("Missing eventName");
            return;
        }
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls == null) return;
        for (PluginCall call : calls) call.resolve(data);
    }

    /** Asks for every permission the plugin declares; the named callback gets the call. */
    protected void requestAllPermissions(PluginCall call, String callbackName) {
        List<String> strings = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            for (String s : permission.strings()) strings.add(s);
        }
        bridge.requestPermissions(this, call, callbackName, strings.toArray(new String[0]));
    }
}
