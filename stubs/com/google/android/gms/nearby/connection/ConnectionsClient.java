// Stand-in for Google Nearby Connections' ConnectionsClient (play-services-nearby is not served).
// Every client is an endpoint of one in-process medium: advertising and discovery meet by service
// id, a connection request reaches both sides' ConnectionLifecycleCallback, both must accept before
// payloads flow, and payloads reach the peer's PayloadCallback. Callbacks run on the main looper,
// as on a phone; a call about an endpoint that is unknown or not connected gives a failed Task.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers each client in a static map under E and a zero-padded count, keeps both halves of
 * every connection as Links in the two peers' maps, and makes each change under one shared lock.
 */
public class ConnectionsClient {

    private static final Object MEDIUM = new Object();
    private static final Map<String, ConnectionsClient> ENDPOINTS = new HashMap<>();
    private static int endpointCount = 0;

    /** One side of a connection, pending until both sides accept. */
    private static final class Link {
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean connected;

        Link(ConnectionLifecycleCallback lifecycle) {
            this.lifecycle = lifecycle;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String endpointId;
    private final Map<String, Link> links = new HashMap<>();
    private String advertisedName;
    private String advertisedServiceId;
    private ConnectionLifecycleCallback advertisingCallback;
    private String discoveryServiceId;
    private EndpointDiscoveryCallback discoveryCallback;

    public ConnectionsClient() {
        synchronized (MEDIUM) {
            endpointId = String.format("E%03d", ++endpointCount);
            ENDPOINTS.put(endpointId, this);
        }
    }

    /**
     * A second call replaces the advertisement and succeeds, unlike Nearby, which fails with
     * STATUS_ALREADY_ADVERTISING.
     */
    public Task<Void> startAdvertising(String name, String serviceId,
                                       ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        synchronized (MEDIUM) {
            advertisedName = name;
            advertisedServiceId = serviceId;
            advertisingCallback = callback;
            for (ConnectionsClient other : ENDPOINTS.values()) {
                if (other != this && serviceId.equals(other.discoveryServiceId)) other.found(this);
            }
        }
        return Tasks.forResult(null);
    }

    public void stopAdvertising() {
        synchronized (MEDIUM) {
            if (advertisingCallback == null) return;
            for (ConnectionsClient other : ENDPOINTS.values()) {
                EndpointDiscoveryCallback cb = other.discoveryCallback;
                if (other != this && advertisedServiceId.equals(other.discoveryServiceId)) {
                    main.post(() -> cb.onEndpointLost(endpointId));
                }
            }
            advertisingCallback = null;
            advertisedServiceId = null;
        }
    }

    /**
     * A second call replaces the discovery and succeeds, unlike Nearby, which fails with
     * STATUS_ALREADY_DISCOVERING.
     */
    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback,
                                     DiscoveryOptions options) {
        synchronized (MEDIUM) {
            discoveryServiceId = serviceId;
            discoveryCallback = callback;
            for (ConnectionsClient other : ENDPOINTS.values()) {
                if (other != this && serviceId.equals(other.advertisedServiceId)) found(other);
            }
        }
        return Tasks.forResult(null);
    }

    public void stopDiscovery() {
        synchronized (MEDIUM) {
            discoveryServiceId = null;
            discoveryCallback = null;
        }
    }

    public Task<Void> requestConnection(String name, String endpointId,
                                        ConnectionLifecycleCallback callback, ConnectionOptions options) {
        synchronized (MEDIUM) {
            ConnectionsClient target = ENDPOINTS.get(endpointId);
            if (target == null || target.advertisingCallback == null || links.containsKey(endpointId)) {
                return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            }
            ConnectionLifecycleCallback targetCallback = target.advertisingCallback;
            String targetName = target.advertisedName;
            links.put(endpointId, new Link(callback));
            target.links.put(this.endpointId, new Link(targetCallback));
            main.post(() -> callback.onConnectionInitiated(endpointId, new ConnectionInfo(targetName, false)));
            target.main.post(() -> targetCallback.onConnectionInitiated(this.endpointId, new ConnectionInfo(name, true)));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        synchronized (MEDIUM) {
            Link link = links.get(endpointId);
            if (link == null || link.payloads != null) return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            link.payloads = callback;
            ConnectionsClient peer = ENDPOINTS.get(endpointId);
            Link peerLink = peer.links.get(this.endpointId);
            if (peerLink.payloads != null) {
                link.connected = true;
                peerLink.connected = true;
                resolve(link, endpointId, ConnectionsStatusCodes.STATUS_OK);
                peer.resolve(peerLink, this.endpointId, ConnectionsStatusCodes.STATUS_OK);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> rejectConnection(String endpointId) {
        synchronized (MEDIUM) {
            Link link = links.get(endpointId);
            if (link == null || link.connected) return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            links.remove(endpointId);
            ConnectionsClient peer = ENDPOINTS.get(endpointId);
            Link peerLink = peer.links.remove(this.endpointId);
            resolve(link, endpointId, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
            peer.resolve(peerLink, this.endpointId, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
        }
        return Tasks.forResult(null);
    }

    /** The peer hears onDisconnected; this side does not, as it asked. */
    public void disconnectFromEndpoint(String endpointId) {
        synchronized (MEDIUM) {
            if (links.remove(endpointId) == null) return;
            ConnectionsClient peer = ENDPOINTS.get(endpointId);
            Link peerLink = peer.links.remove(this.endpointId);
            peer.main.post(() -> peerLink.lifecycle.onDisconnected(this.endpointId));
        }
    }

    public void stopAllEndpoints() {
        synchronized (MEDIUM) {
            stopAdvertising();
            stopDiscovery();
            for (String peer : new ArrayList<>(links.keySet())) disconnectFromEndpoint(peer);
        }
    }

    /**
     * Only onPayloadReceived reaches the peer, and onPayloadTransferUpdate never fires on either
     * side, unlike Nearby, which reports transfer progress and success to both.
     */
    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (MEDIUM) {
            Link link = links.get(endpointId);
            if (link == null || !link.connected) return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            ConnectionsClient peer = ENDPOINTS.get(endpointId);
            PayloadCallback receiver = peer.links.get(this.endpointId).payloads;
            byte[] bytes = payload.asBytes().clone();
            peer.main.post(() -> receiver.onPayloadReceived(this.endpointId, Payload.fromBytes(bytes)));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
        Task<Void> result = Tasks.forResult(null);
        for (String endpointId : endpointIds) {
            Task<Void> sent = sendPayload(endpointId, payload);
            if (!sent.isSuccessful()) result = sent;
        }
        return result;
    }

    private void found(ConnectionsClient advertiser) {
        EndpointDiscoveryCallback cb = discoveryCallback;
        DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.advertisedName);
        main.post(() -> cb.onEndpointFound(advertiser.endpointId, info));
    }

    private void resolve(Link link, String peerId, int statusCode) {
        ConnectionResolution resolution = new ConnectionResolution(new Status(statusCode));
        main.post(() -> link.lifecycle.onConnectionResult(peerId, resolution));
    }

    private static Task<Void> failure(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
