// Stand-in for Capacitor's BridgeWebChromeClient (com.capacitorjs:core is not served): the chrome
// client the bridge puts on its WebView.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {

    public BridgeWebChromeClient(Bridge bridge) {}
}
