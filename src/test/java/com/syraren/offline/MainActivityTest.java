package com.syraren.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    @After
    public void stop() {
        page.close();
    }

    private WebView splash() {
        ViewGroup decor = (ViewGroup) page.activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof WebView) return (WebView) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void startLoadsPluginsPageAndSplash() {
        for (String name : new String[] {"BackgroundAudio", "NearbyConnections", "NativeAudio", "LocalWifi"}) {
            assertNotNull(name, page.activity.getBridge().getPlugin(name));
        }
        WebView web = page.activity.getBridge().getWebView();
        assertEquals(Page.START, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof BridgeWebViewClient);
        assertTrue(shadowOf(web).getWebChromeClient() instanceof BridgeWebChromeClient);
        assertSame(MainActivity.class, shadowOf(web).getWebViewClient().getClass().getEnclosingClass());
        assertSame(MainActivity.class, shadowOf(web).getWebChromeClient().getClass().getEnclosingClass());
        assertSame(page.activity, web.getContext());
        WebView splash = splash();
        assertNotNull(splash);
        assertEquals("file:///android_asset/splash.html", shadowOf(splash).getLastLoadedUrl());
        assertTrue(page.activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    private static void idleFor(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < millis; t += 50) looper.idleFor(Duration.ofMillis(50));
    }

    @Test
    public void splashGoesOnceAfterThePageLoadsAndTheMinimumTime() {
        WebView splash = splash();
        WebView web = page.activity.getBridge().getWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, Page.START);
        idleFor(1000);
        assertSame(splash, splash());
        idleFor(1500);
        assertNull(splash());
        assertEquals(0f, splash.getAlpha(), 0f);
        assertTrue(shadowOf(splash).wasDestroyCalled());
        shadowOf(web).getWebViewClient().onPageFinished(web, Page.START);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void splashGoesAtTheCapWithoutAPageLoad() {
        WebView splash = splash();
        idleFor(5900);
        assertSame(splash, splash());
        idleFor(1000);
        assertNull(splash());
        assertTrue(shadowOf(splash).wasDestroyCalled());
    }

    @Test
    public void backAsksThePageAndMovesTheTaskBackUnlessHandled() {
        WebView web = page.activity.getBridge().getWebView();
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("(window.__appBack && window.__appBack()) || false",
                shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }

    /** A page's request for the given resources, remembering what was granted or denied. */
    private static final class Request extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/public/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void pageGetsOnlyAudioCapture() {
        WebView web = page.activity.getBridge().getWebView();
        Request both = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(both);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);
        Request video = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(video);
        assertTrue(video.denied);
        assertNull(video.granted);
    }

    @Test
    public void permissionResultsSettleParkedCallsAndDestroyRejectsTheRest() throws Exception {
        Page.Results mic = page.call("BackgroundAudio", "requestMicPermission", "{}");
        page.answerPermissions(1002, new String[0], new int[0]);
        assertEquals("denied", mic.next().getString("status"));
        Page.Results notification = page.call("BackgroundAudio", "requestNotificationPermission", "{}");
        page.answerPermissions(1004, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", notification.next().getString("status"));
        Page.Results parked = page.call("BackgroundAudio", "requestMicPermission", "{}");
        page.close();
        assertEquals("Activity destroyed", parked.error());
    }
}
