// Stand-in for Capacitor's PluginCall (com.capacitorjs:core is not served): the page's call of one
// plugin method, with its data, handing each resolve or reject to whoever made the call. A call
// kept by addListener is resolved once per event.
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {

    /** Receives a call's results: the data of a resolve, or the message of a reject. */
    public interface Callback {
        void onResult(JSObject result, String error);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data != null ? data : new JSObject();
        this.callback = callback;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String name) {
        JSONArray value = data.optJSONArray(name);
        if (value == null) return null;
        JSArray array = new JSArray();
        for (int i = 0; i < value.length(); i++) array.put(value.opt(i));
        return array;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        if (callback != null) callback.onResult(result, null);
    }

    public void reject(String message) {
        if (callback != null) callback.onResult(null, message);
    }
}
