/*
 * Hosts the app's web content in a Capacitor bridge activity and lays a full-screen web splash
 * over it at startup. The splash is removed after a minimum display time once the main page loads,
 * or at a hard timeout. onCreate registers native plugins, shows the splash and sends the back
 * button to a page-defined JavaScript hook, minimizing the task if the hook does not handle it.
 * load installs clients that grant web content only microphone capture and schedule splash
 * dismissal. Calls stored in the two pending fields are resolved by the permission-result
 * callback, or rejected in onDestroy if still unresolved.
 */
package com.syraren.offline;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public class MainActivity extends BridgeActivity {

    // Pending permission calls from plugins
    PluginCall pendingMicPermissionCall = null;
    /**
     * Both pending fields are package-visible, so other classes in this package can set them; each
     * is set back to null once resolved or rejected, so a stored call settles at most once.
     */
    PluginCall pendingNotificationPermissionCall = null;

    /**
     * Non-null only while the splash is on screen; dismissSplashOverlay nulls it, which turns
     * every later dismissal into a no-op.
     */
    private WebView splashView;
    /**
     * Epoch milliseconds set in showSplashOverlay; the main page's onPageFinished subtracts it
     * from the current time to find how long the splash has already shown.
     */
    private long splashShownAt = 0;
    /**
     * For example, if the main page finishes 400 ms after the splash appears, dismissal waits
     * another 1100 ms.
     */
    private static final int SPLASH_MIN_MS = 1500;
    /**
     * The splash is dismissed at this cap whether or not either page ever finishes loading.
     */
    private static final int SPLASH_TIMEOUT_MS = 6000;

    /**
     * Up to three timers call this (splash page loaded, main page loaded, timeout), and only the
     * first does any work: an in-page exit animation, then a 200 ms native fade, then removal and
     * destruction of the view.
     */
    private void dismissSplashOverlay() {
        WebView sv = splashView;
        if (sv == null) return;
        // Cleared before animating, so a second call returns early instead of starting another
        // fade or destroying the view twice.
        splashView = null;
        // Runs the exit animation inside the splash page: matched elements fade and slide outward
        // over 400 ms and the logo fades and shrinks over 350 ms; no result is needed, hence the
        // null callback.
        sv.evaluateJavascript(
                "(function(){" +
                "var o={duration:400,easing:'ease-in',fill:'forwards'};" +
                "var q=document.querySelectorAll('.bw');" +
                "var d=[['8%','-8%'],['-8%','-8%'],['-8%','8%']];" +
                "for(var i=0;i<q.length;i++){var b=q[i];b.style.animation='none';b.style.opacity=1;" +
                "b.animate([{opacity:1,transform:'translate(0,0)'},{opacity:0,transform:'translate('+d[i][0]+','+d[i][1]+')'}],o);}" +
                "var l=document.querySelector('.logo');if(l){l.style.animation='none';l.style.opacity=1;" +
                "l.animate([{opacity:1,transform:'scale(1)'},{opacity:0,transform:'scale(0.92)'}],{duration:350,easing:'ease-in',fill:'forwards'});}" +
                "})()",
                null
        );
        // The 450 ms delay lets the 400 ms in-page animation finish before the whole view starts
        // fading.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            sv.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> {
                        // The parent is looked up when the fade ends; the view is removed from the
                        // decor view before destroy releases the WebView.
                        ViewGroup parent = (ViewGroup) sv.getParent();
                        if (parent != null) parent.removeView(sv);
                        sv.destroy();
                    })
                    .start();
        }, 450); // wait for animation + buffer before fading
    }

    private void showSplashOverlay() {
        // Store time so we can compute the remaining minimum duration
        // after the page finishes loading.
        splashShownAt = System.currentTimeMillis();
        splashView = new WebView(this);
        // Renders the splash into a hardware layer, which the later alpha fade animates.
        splashView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
        WebSettings settings = splashView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        splashView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Show splash for a minimum duration after page load so the user
                // can see the animation.
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                // Whichever dismissal timer fires first removes the splash; the others then find
                // splashView null and do nothing.
                handler.postDelayed(() -> dismissSplashOverlay(), SPLASH_MIN_MS);
            }
        });
        splashView.loadUrl("file:///android_asset/splash.html");
        ((ViewGroup) getWindow().getDecorView()).addView(splashView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Fallback: always dismiss at the hard cap if something goes wrong.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> dismissSplashOverlay(), SPLASH_TIMEOUT_MS);
    }

    /**
     * super.load runs first so the bridge and its web view exist. Both clients then subclass the
     * bridge's own clients, keeping the bridge's behaviour while adding these overrides.
     */
    @Override
    public void load() {
        super.load();
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only grant audio-capture permission; deny everything else.
                java.util.List<String> allowed = new java.util.ArrayList<>();
                // For example, a request for audio and video capture is granted audio only, and a
                // request for video alone is denied outright.
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        allowed.add(resource);
                    }
                }
                if (!allowed.isEmpty()) {
                    request.grant(allowed.toArray(new String[0]));
                } else {
                    request.deny();
                }
            }
        });
        bridge.getWebView().setWebViewClient(new BridgeWebViewClient(bridge) {
            // Later navigations also fire onPageFinished, so this per-client flag makes only the
            // first finished load schedule a dismissal.
            private boolean dismissed = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!dismissed) {
                    dismissed = true;
                    long elapsed = System.currentTimeMillis() - splashShownAt;
                    // If the page took 2000 ms, remaining is -500 and Math.max turns it into 0, so
                    // dismissal is posted at once.
                    long remaining = SPLASH_MIN_MS - elapsed;
                    android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                    handler.postDelayed(() -> dismissSplashOverlay(), Math.max(0, remaining));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);

        // Register native plugins before super.onCreate so they are available immediately.
        registerPlugin(BackgroundAudioPlugin.class);
        registerPlugin(NearbyConnectionsPlugin.class);
        registerPlugin(NativeAudioPlugin.class);
        registerPlugin(LocalWifiPlugin.class);

        super.onCreate(savedInstanceState);

        // With true, content is laid out inside the system bars rather than drawn behind them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // Called after super.onCreate so the window's decor view exists to hold the overlay.
        showSplashOverlay();

        // The callback is enabled and tied to this activity's lifecycle, so it takes every back
        // press instead of the default navigation.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = bridge != null ? bridge.getWebView() : null;
                if (wv == null) {
                    // No web view, minimize instead of default navigation
                    moveTaskToBack(false);
                    return;
                }
                // The result arrives as a JSON string, so only the exact text true counts as
                // handled; a hook returning 1 gives "1" and the app is still minimized.
                wv.evaluateJavascript(
                        "(window.__appBack && window.__appBack()) || false",
                        (String result) -> {
                            // JS __appBack returns true if it handled the back
                            // If JS didn't handle it, minimize the app instead of default WebView history
                            if (!"true".equals(result)) {
                                runOnUiThread(() -> moveTaskToBack(false));
                            }
                        }
                );
            }
        });
    }

    /**
     * Rejecting here gives the JavaScript side an error instead of leaving its promise pending
     * once the activity is gone.
     */
    @Override
    public void onDestroy() {
        // Reject any plugin calls that were never resolved (e.g. permission dialog
        // that never received a result).
        if (pendingMicPermissionCall != null) {
            pendingMicPermissionCall.reject("Activity destroyed");
            pendingMicPermissionCall = null;
        }
        if (pendingNotificationPermissionCall != null) {
            pendingNotificationPermissionCall.reject("Activity destroyed");
            pendingNotificationPermissionCall = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handle microphone permission result.
        if (requestCode == 1002 && pendingMicPermissionCall != null) {
            // Only the first grant result is checked, and an empty array, as from a cancelled
            // dialog, counts as denied.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            JSObject ret = new JSObject();
            ret.put("status", granted ? "granted" : "denied");
            pendingMicPermissionCall.resolve(ret);
            pendingMicPermissionCall = null;
        }

        // Handle notification permission result.
        if (requestCode == 1004 && pendingNotificationPermissionCall != null) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            JSObject ret = new JSObject();
            ret.put("status", granted ? "granted" : "denied");
            pendingNotificationPermissionCall.resolve(ret);
            pendingNotificationPermissionCall = null;
        }
    }

}
