/*
 * Capacitor plugin that lets the web layer start, stop and relabel the background foreground
 * service. It also queries and requests notification and microphone permissions, opens the app
 * settings and battery-exemption screens, and checks whether a package is installed. Permission
 * status combines the current grant, the rationale flag and a per-permission asked marker kept in
 * private shared preferences, which the request methods set before prompting. The request methods
 * store their pending call on MainActivity and return without settling it.
 */
package com.syraren.offline;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin exposing the foreground-service notification controls to
 * the web layer.
 */
@CapacitorPlugin(name = "BackgroundAudio")
public class BackgroundAudioPlugin extends Plugin {

    /**
     * Preferences file holding one asked_ plus permission boolean for each permission ever
     * requested through this plugin.
     */
    private static final String PREFS = "syraren_offline_perm_prefs";

    private void markPermAsked(String permission) {
        getContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("asked_" + permission, true)
            .apply();
    }

    private boolean wasPermAsked(String permission) {
        return getContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("asked_" + permission, false);
    }

    private String permStatus(String permission) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
            return "can-request";
        }
        // The permission is not granted and no rationale is offered. If it was asked before, only
        // the settings screen can grant it, so must-use-settings is returned; if it was never
        // asked, a request is still possible.
        return wasPermAsked(permission) ? "must-use-settings" : "can-request";
    }

    @PluginMethod
    public void start(PluginCall call) {
        String title = call.getString("title", "SyraRen Offline");
        String text  = call.getString("text",  "Sesja offline aktywna");

        Intent intent = new Intent(getContext(), BackgroundAudioService.class);
        intent.putExtra("title", title);
        intent.putExtra("text",  text);
        // The service must call startForeground soon after this, which BackgroundAudioService does
        // in onStartCommand using these extras.
        getContext().startForegroundService(intent);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), BackgroundAudioService.class);
        getContext().stopService(intent);
        call.resolve();
    }

    @PluginMethod
    public void updateNotification(PluginCall call) {
        String title = call.getString("title", "SyraRen Offline");
        String text  = call.getString("text",  "");
        // A null instance means the service is not running; the call still resolves, so the web
        // side sees no error.
        BackgroundAudioService svc = BackgroundAudioService.getInstance();
        if (svc != null) svc.updateNotification(title, text);
        call.resolve();
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
        );
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void checkNotificationPermission(PluginCall call) {
        JSObject ret = new JSObject();
        // Before Android 13 notifications need no runtime permission, so the status is reported as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ret.put("status", "granted");
        } else {
            ret.put("status", permStatus(Manifest.permission.POST_NOTIFICATIONS));
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall pendingNotificationPermissionCall) {
        // Below Android 13, or when the permission is already granted, the call resolves at once
        // with granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The marker is set before prompting, so a later denial with no rationale reads as
            // must-use-settings in permStatus.
            markPermAsked(Manifest.permission.POST_NOTIFICATIONS);
            if (!(getActivity() instanceof MainActivity)) {
                pendingNotificationPermissionCall.reject("Unexpected activity type");
                return;
            }
            ((MainActivity) getActivity()).pendingNotificationPermissionCall =
                    pendingNotificationPermissionCall;
            // Request code 1004 identifies this prompt in the activity's permission-result
            // callback; the stored call is not resolved in this method.
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    1004
            );
        } else {
            JSObject ret = new JSObject();
            ret.put("status", "granted");
            pendingNotificationPermissionCall.resolve(ret);
        }
    }

    @PluginMethod
    public void checkMicPermission(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("status",
            permStatus(Manifest.permission.RECORD_AUDIO));
        // Returns both a three-way status and a plain boolean; granted is false whenever status is
        // can-request or must-use-settings.
        ret.put("granted",
            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestMicPermission(PluginCall pendingMicPermissionCall) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            JSObject ret = new JSObject();
            ret.put("status", "granted");
            ret.put("granted", true);
            pendingMicPermissionCall.resolve(ret);
            return;
        }
        markPermAsked(Manifest.permission.RECORD_AUDIO);
        if (!(getActivity() instanceof MainActivity)) {
            pendingMicPermissionCall.reject("Unexpected activity type");
            return;
        }
        ((MainActivity) getActivity()).pendingMicPermissionCall = pendingMicPermissionCall;
        // Request code 1002 separates the microphone prompt from the notification prompt in the
        // activity's result callback.
        ActivityCompat.requestPermissions(
            getActivity(),
            new String[]{Manifest.permission.RECORD_AUDIO},
            1002
        );
    }

    @PluginMethod
    public void requestBatteryOptimizationExempt(PluginCall call) {
        // Opens the system dialog that asks to exempt this package from battery optimization. The
        // outcome is not reported back, so isBatteryOptimizationExempt must be called afterwards
        // to learn it.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void isBatteryOptimizationExempt(PluginCall call) {
        JSObject ret = new JSObject();
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as not exempt.
        ret.put("exempt", pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(ret);
    }

    @PluginMethod
    public void isPackageInstalled(PluginCall call) {
        String packageName = call.getString("packageName");
        if (packageName == null) {
            call.reject("Missing packageName");
            return;
        }
        JSObject ret = new JSObject();
        try {
            // getPackageInfo throws NameNotFoundException when the package cannot be found, and
            // that case maps to installed false.
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            ret.put("installed", true);
        } catch (PackageManager.NameNotFoundException e) {
            ret.put("installed", false);
        }
        call.resolve(ret);
    }
}
