/*
 * Plays a second Nearby Connections endpoint against the app under Robolectric, using a client
 * built on its own ContextWrapper around the test application. advertise, discover, connect and
 * send drive the client. Every Nearby callback it receives becomes a JSObject of endpointId and
 * value, queued in one of five Page.Results so tests can wait on it with next(). The lifecycle
 * callback accepts each initiated connection with payloadCallback, which is why payloads sent by
 * the app land in the payloads queue.
 */
package com.syraren.offline;

import android.content.ContextWrapper;

import com.getcapacitor.JSObject;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionOptions;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** Another phone near the app: a Nearby client on its own Context that records what reaches it. */
final class OtherPhone {

    /**
     * advertise and discover both use this id, and Nearby only pairs endpoints that share a
     * service id.
     */
    static final String SERVICE_ID = "com.syraren.offline";

    final ConnectionsClient client = Nearby.getConnectionsClient(
            new ContextWrapper(RuntimeEnvironment.getApplication()));
    /**
     * Each queue is fed by one callback, and only its resolved side is filled: found holds
     * endpoint names, lost and disconnected hold true, results holds status codes, payloads holds
     * text.
     */
    final Page.Results found = new Page.Results();
    final Page.Results lost = new Page.Results();
    final Page.Results results = new Page.Results();
    final Page.Results disconnected = new Page.Results();
    final Page.Results payloads = new Page.Results();
    /** The endpoint id the app knows this phone by, once connected. */
    String idAtApp;

    /**
     * Every recorded event has the same shape, for example {"endpointId":"abc","value":true} for a
     * disconnect.
     */
    private static JSObject event(String endpointId, Object value) {
        return new JSObject().put("endpointId", endpointId).put("value", value);
    }

    final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            // ISO-8859-1 maps each byte to exactly one char from 0 to 255, so any bytes become a
            // comparable string; byte 0x41 gives "A". Only bytes payloads are read here.
            payloads.resolved.add(event(endpointId, new String(payload.asBytes(), StandardCharsets.ISO_8859_1)));
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {}
    };

    /** Accepts every connection that reaches it. */
    final ConnectionLifecycleCallback lifecycle = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
            // Nearby needs each side to accept; passing payloadCallback here decides where this
            // endpoint's payloads are delivered.
            client.acceptConnection(endpointId, payloadCallback);
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            Status status = resolution.getStatus();
            // The code is queued as a number; a successful connection gives 0, the success status
            // code.
            results.resolved.add(event(endpointId, status.getStatusCode()));
        }

        @Override
        public void onDisconnected(String endpointId) {
            disconnected.resolved.add(event(endpointId, true));
        }
    };

    void advertise(String name) {
        // Discovery only finds advertisers using the same strategy, so advertise and discover both
        // use P2P_CLUSTER.
        client.startAdvertising(name, SERVICE_ID, lifecycle,
                new AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build());
    }

    void discover() {
        client.startDiscovery(SERVICE_ID, new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                // The value is the name the remote side advertised with.
                found.resolved.add(event(endpointId, info.getEndpointName()));
            }

            @Override
            public void onEndpointLost(String endpointId) {
                lost.resolved.add(event(endpointId, true));
            }
        }, new DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build());
    }

    void connect(String name, String endpointId) {
        // name is what the remote side sees in its ConnectionInfo; lifecycle then accepts on this
        // side too.
        client.requestConnection(name, endpointId, lifecycle, new ConnectionOptions.Builder().build());
    }

    void send(String endpointId, byte[] bytes) {
        client.sendPayload(endpointId, Payload.fromBytes(bytes));
    }
}
