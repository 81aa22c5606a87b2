package com.syraren.offline;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The started app as the page sees it: plugin calls through the bridge, and their results. */
final class Page {

    /** What a plugin call (or a listener) was given: each resolve's data, or a reject's message. */
    static final class Results {
        final BlockingQueue<JSObject> resolved = new LinkedBlockingQueue<>();
        final BlockingQueue<String> rejected = new LinkedBlockingQueue<>();

        /** The next resolve, waiting up to the given time while the main looper runs. */
        JSObject next(long millis) {
            return take(resolved, millis);
        }

        JSObject next() {
            JSObject r = next(5000);
            assertNotNull("no result", r);
            return r;
        }

        String error() {
            return take(rejected, 5000);
        }
    }

    /** The queue's next item, waiting up to the given time while the main looper runs. */
    static <T> T take(BlockingQueue<T> queue, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll();
            if (item != null) return item;
            sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    static final String START = "file:///android_asset/public/index.html";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Page() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    Results call(String plugin, String method, String json) {
        Results results = new Results();
        JSObject data;
        try {
            data = new JSObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(data, (result, error) -> {
            if (error != null) results.rejected.add(error);
            else results.resolved.add(result);
        }));
        return results;
    }

    Results listen(String plugin, String event) {
        return call(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The permission screen's answer to the activity's request, delivered as the system does. */
    void answerPermissions(int requestCode, String[] permissions, int[] results) {
        for (int i = 0; i < permissions.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
            }
        }
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    private boolean closed;

    void close() {
        if (closed) return;
        closed = true;
        controller.pause().stop().destroy();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
