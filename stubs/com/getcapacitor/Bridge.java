// Stand-in for Capacitor's Bridge (com.capacitorjs:core is not served): holds the WebView and the
// registered plugins, runs a plugin's @PluginMethod when the page calls it by the plugin's
// @CapacitorPlugin name, and hands permission results to the plugin that asked.
package com.getcapacitor;

import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    static final String START_PAGE = "file:///android_asset/public/index.html";
    private static final int FIRST_PERMISSION_REQUEST_CODE = 9000;

    private final BridgeActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private int nextPermissionRequestCode = FIRST_PERMISSION_REQUEST_CODE;

    Bridge(BridgeActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient(this));
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
        // Loads the asset as a file URL; Capacitor itself serves app assets from a local server at
        // a localhost address.
        webView.loadUrl(START_PAGE);
    }

    public WebView getWebView() {
        return webView;
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /** The page's call of a plugin method: runs the plugin's @PluginMethod of that name. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return;
        }
        // Runs the method synchronously on the caller's thread; Capacitor itself posts plugin
        // calls to a background handler thread.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                invoke(plugin, method, call);
                return;
            }
        }
        call.reject("Method " + methodName + " is not a method of " + pluginName);
    }

    void requestPermissions(Plugin plugin, PluginCall call, String callbackName, String[] permissions) {
        int requestCode = nextPermissionRequestCode++;
        permissionCallbacks.put(requestCode, () -> {
            try {
                Method method = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class);
                method.setAccessible(true);
                invoke(plugin, method, call);
            } catch (NoSuchMethodException e) {
                call.reject("No permission callback " + callbackName);
            }
        });
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback != null) callback.run();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage());
        }
    }
}
