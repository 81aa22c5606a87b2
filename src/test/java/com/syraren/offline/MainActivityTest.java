package com.syraren.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals("file:///android_asset/public/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof BridgeWebViewClient);
        assertTrue(shadowOf(web).getWebChromeClient() instanceof BridgeWebChromeClient);
        assertSame(page.activity, web.getContext());
        WebView splash = splash();
        assertNotNull(splash);
        assertEquals("file:///android_asset/splash.html", shadowOf(splash).getLastLoadedUrl());
        assertTrue(page.activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }
}
