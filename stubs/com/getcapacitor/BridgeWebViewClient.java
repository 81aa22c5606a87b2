// Stand-in for Capacitor's BridgeWebViewClient (com.capacitorjs:core is not served): the web client
// the bridge puts on its WebView.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    public BridgeWebViewClient(Bridge bridge) {}
}
