// Stand-in for Google Nearby Connections' entry point (play-services-nearby is not served): one
// ConnectionsClient per Context, all on one in-process medium.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

import java.util.Map;
import java.util.WeakHashMap;

public final class Nearby {

    private static final Map<Context, ConnectionsClient> CLIENTS = new WeakHashMap<>();

    private Nearby() {}

    public static ConnectionsClient getConnectionsClient(Context context) {
        synchronized (CLIENTS) {
            return CLIENTS.computeIfAbsent(context, c -> new ConnectionsClient());
        }
    }
}
