package com.syraren.offline;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionOptions;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.syraren.offline.mesh.MeshPacket;
import com.syraren.offline.mesh.MeshPacketCodec;
import com.syraren.offline.mesh.MeshRelayManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Capacitor bridge for Google Nearby Connections.
 *
 * TS methods:
 *   Control  : startAdvertising, startDiscovery, stopAll, stopDiscovery,
 *              requestConnection, acceptConnection, rejectConnection, disconnect
 *   Data     : sendPayload, broadcastPayload
 *   Mesh     : initMesh, getMeshMetrics, getMeshTopology
 *
 * TS events:
 *   endpointFound, endpointLost, connectionInitiated, connectionResult,
 *   disconnected, payloadReceived, payloadStalled
 *
 * Audio fast-path:
 *   load()    : AudioRouter.setSender(this) and
 *                MeshRelayManager.setTransport(this)
 *   onPayloadReceived : on every payload received —
 *                      MeshPacket magic  → MeshRelayManager.onNetworkPacket
 *                      SMAU magic        → AudioRouter.receive() (decode + play);
 *                                          if >1 peer: rebroadcast to others
 *                      otherwise         → Base64 → JS `payloadReceived`
 *   sendAudioBytes / sendToEndpoint : raw send, no JS bridge overhead
 */
@CapacitorPlugin(
    name = "NearbyConnections",
    permissions = {
        @Permission(alias = "bluetoothScan",      strings = { Manifest.permission.BLUETOOTH_SCAN }),
        @Permission(alias = "bluetoothConnect",   strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "bluetoothAdvertise", strings = { Manifest.permission.BLUETOOTH_ADVERTISE }),
        @Permission(alias = "nearbyWifi",         strings = { Manifest.permission.NEARBY_WIFI_DEVICES }),
        @Permission(alias = "location",           strings = { Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public class NearbyConnectionsPlugin extends Plugin implements AudioRouter.Sender, MeshRelayManager.Transport {

    private static final String TAG        = "NearbyConn";
    private static final String SERVICE_ID = "com.syraren.offline";

    // ── Keepalive ────────────────────────────────────────────────────────────
    // "SMKA" (0x53 0x4D 0x4B 0x41) is the magic — receivers drop this immediately.
    private static final long   KEEPALIVE_INTERVAL_MS = 2_000L;
    private static final byte[] KEEPALIVE_PACKET      = { 0x53, 0x4D, 0x4B, 0x41 }; // "SMKA"

    // ── Stall watchdog ───────────────────────────────────────────────────────
    // Emits "payloadStalled" to JS if peers are connected but no packet arrives
    // for STALL_THRESHOLD_MS. Lets the UI show a reconnecting indicator.
    private static final long WATCHDOG_INTERVAL_MS = 4_000L;
    private static final long STALL_THRESHOLD_MS   = 8_000L;

    // Connected endpoint IDs — the peer target list for audio and mesh sends.
    // Synchronized to prevent duplicate entries / missed removals by concurrent callbacks.
    private final Set<String> connectedEndpoints = Collections.synchronizedSet(new HashSet<>());
    // Room code for the current call — used to reject cross-room discovery collisions
    private volatile String currentRoomCode = "";

    // Seen-set for flood deduplication across mesh nodes.
    // Key = senderHash*31 + sequence.
    // Bounded LRU to prevent OOM over a long call.
    private static final int SEEN_MAX = 500;
    // accessOrder=true makes this an LRU set. Every add, including a repeat, moves the key to the
    // young end. removeEldestEntry then drops the least recently touched key, so memory stays
    // bounded however long the call runs.
    private final Set<Long> seenSmauPackets = Collections.newSetFromMap(
        new LinkedHashMap<Long, Boolean>(128, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
                // Eviction starts when the 501st key goes in, so the set never holds more than
                // SEEN_MAX (500) keys after an add returns.
                return size() > SEEN_MAX;
            }
        }
    );

    private volatile boolean stopped = false;

    // ── Stall detection ───────────────────────────────────────────────────────
    // Updated on every packet receipt — keepalive bytes are counted so an otherwise
    // quiet link still proves liveness. Reset by any incoming payload.
    private volatile long lastAnyPacketReceivedMs = 0L;
    // Debounce so payloadStalled fires once per silence episode, not every tick.
    private volatile boolean stallEmitted = false;

    // Managed under synchronized(this) — fine, not on the send hot path.
    private ScheduledFuture<?> keepaliveFuture;
    private ScheduledFuture<?> stallWatchdogFuture;

    // Volatile reference so stopAll() can swap in a fresh executor before
    // shutting down the current one.
    private volatile ScheduledExecutorService keepaliveExecutor = newKeepaliveExecutor();

    // ── Audio fast-path ──────────────────────────────────────────────────────

    @Override
    public void load() {
        // Registers this plugin as the outbound path for audio and mesh packets, which call
        // sendAudioBytes/sendToEndpoint directly.
        AudioRouter.setSender(this);
        MeshRelayManager.setTransport(this);   // wire Mesh → Nearby transport
        MeshRelayManager.getInstance();        // eagerly create the singleton
    }

    @Override
    public void sendAudioBytes(byte[] data) {
        if (stopped) return;
        List<String> peers = connectedPeers();
        if (peers.isEmpty()) return;
        // The list overload sends one payload to all peers in a single call.
        Nearby.getConnectionsClient(getContext()).sendPayload(peers, Payload.fromBytes(data));
    }

    /** Send to a single endpoint, bypassing broadcast (mesh directed sends). */
    @Override
    public void sendToEndpoint(String endpointId, byte[] data) {
        if (stopped) return;
        Nearby.getConnectionsClient(getContext()).sendPayload(endpointId, Payload.fromBytes(data));
    }

    /** Thread-safe snapshot of connected endpoint IDs — used by MeshRelayManager for routing. */
    @Override
    public List<String> connectedPeers() {
        // Iterating a synchronizedSet requires holding its lock; the copy lets callers loop
        // without holding it.
        synchronized (connectedEndpoints) {
            return new ArrayList<>(connectedEndpoints);
        }
    }

    // ── Permissions ──────────────────────────────────────────────────────────

    @PluginMethod
    public void startAdvertising(PluginCall call) {
        if (!hasNearbyPermissions()) {
            requestAllPermissions(call, "advertisingPermissionsCallback");
        } else {
            doStartAdvertising(call);
        }
    }

    @PermissionCallback
    private void advertisingPermissionsCallback(PluginCall call) {
        if (!hasNearbyPermissions()) {
            call.reject("Bluetooth and location permissions are required. Please grant them in device Settings.");
        } else {
            doStartAdvertising(call);
        }
    }

    private void doStartAdvertising(PluginCall call) {
        // Clearing the flag here re-enables callbacks, sends and timers after an earlier
        // stopAll().
        stopped = false;
        String roomCode = call.getString("roomCode", "");
        currentRoomCode = roomCode;
        String roomName = call.getString("roomName", "");
        // Boolean.TRUE.equals turns a null from getBoolean into false instead of failing on
        // unboxing.
        boolean isOpen  = Boolean.TRUE.equals(call.getBoolean("isOpen", false));
        boolean isHost  = Boolean.TRUE.equals(call.getBoolean("isHost", false));
        // Advertise format adds isHost flag so the connector knows who the host is.
        // 'h' = this peer created the room, 'c' = this peer is joining it.
        String name = roomCode + "|" + (isOpen ? "1" : "0") + "|" + roomName + "|" + (isHost ? "h" : "c");

        AdvertisingOptions options = new AdvertisingOptions.Builder()
                .setStrategy(Strategy.P2P_CLUSTER)
                .setLowPower(false)   // full BLE interval for voice chat
                .build();

        Nearby.getConnectionsClient(getContext())
                .startAdvertising(name, SERVICE_ID, connectionLifecycleCallback, options)
                .addOnSuccessListener(v -> call.resolve())
                .addOnFailureListener(err -> call.reject(err.getMessage()));
    }

    @PluginMethod
    public void startDiscovery(PluginCall call) {
        if (!hasNearbyPermissions()) {
            requestAllPermissions(call, "discoveryPermissionsCallback");
        } else {
            doStartDiscovery(call);
        }
    }

    @PermissionCallback
    private void discoveryPermissionsCallback(PluginCall call) {
        if (!hasNearbyPermissions()) {
            call.reject("Bluetooth and location permissions are required. Please grant them in device Settings.");
        } else {
            doStartDiscovery(call);
        }
    }

    private void doStartDiscovery(PluginCall call) {
        stopped = false;
        DiscoveryOptions options = new DiscoveryOptions.Builder()
                .setStrategy(Strategy.P2P_CLUSTER)
                .setLowPower(false)
                .build();

        Nearby.getConnectionsClient(getContext())
                .startDiscovery(SERVICE_ID, new EndpointDiscoveryCallback() {
                    @Override
                    public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                        JSObject data = new JSObject();
                        data.put("endpointId", endpointId);
                        data.put("endpointName", info.getEndpointName());
                        notifyListeners("endpointFound", data);
                    }

                    @Override
                    public void onEndpointLost(String endpointId) {
                        JSObject data = new JSObject();
                        data.put("endpointId", endpointId);
                        notifyListeners("endpointLost", data);
                    }
                }, options)
                .addOnSuccessListener(v -> call.resolve())
                .addOnFailureListener(err -> call.reject(err.getMessage()));
    }

    @PluginMethod
    public void stopDiscovery(PluginCall call) {
        Nearby.getConnectionsClient(getContext()).stopDiscovery();
        call.resolve();
    }

    @PluginMethod
    public void stopAll(PluginCall call) {
        Log.i(TAG, "stopAll: was connected to " + connectedEndpoints.size() + " endpoints");
        stopped = true;
        currentRoomCode = "";
        lastAnyPacketReceivedMs = 0L;
        stallEmitted = false;
        // Cancel keepalive and watchdog before tearing down the connections.
        // cancel() only prevents future ticks; a tick already running finishes
        // and is stopped by the `stopped` flag.
        stopKeepalive();
        stopWatchdog();
        Nearby.getConnectionsClient(getContext()).stopAllEndpoints();
        Nearby.getConnectionsClient(getContext()).stopAdvertising();
        Nearby.getConnectionsClient(getContext()).stopDiscovery();
        // onDisconnected is ignored once stopped is true, so the set is emptied here by hand.
        connectedEndpoints.clear();
        // Without clearing, packets from the previous call could be taken as duplicates after
        // reconnecting.
        synchronized (seenSmauPackets) { seenSmauPackets.clear(); }
        // Leave the mesh channel.
        MeshRelayManager.getInstance().deactivate();
        // Replace the executor reference BEFORE shutdown, so a later
        // ensureKeepaliveRunning() schedules on a live executor instead of the
        // one being shut down. shutdownNow() discards ticks not yet started.
        ScheduledExecutorService expiringExecutor = keepaliveExecutor;
        // The executor is swapped before shutdown, so a connection arriving during teardown
        // schedules on a live executor. A future created on the old one would leave ensure*
        // thinking a task is running.
        keepaliveExecutor = newKeepaliveExecutor();
        // shutdownNow() drops queued ticks and interrupts a running one; the stopped flag covers
        // the rest.
        expiringExecutor.shutdownNow();
        call.resolve();
    }

    // ── Connection management ─────────────────────────────────────────────────

    @PluginMethod
    public void requestConnection(PluginCall call) {
        String endpointId = call.getString("endpointId", "");
        String name       = call.getString("nickname", "device");
        // Prepend room code so acceptor can match it
        String roomCode   = call.getString("roomCode", "");
        // Example: roomCode "123456", nickname "amy" gives "123456|amy". With an empty roomCode
        // only the nickname is sent.
        String sendName   = roomCode.isEmpty() ? name : (roomCode + "|" + name);
        // An empty roomCode leaves any room code already set by advertising in place.
        if (!roomCode.isEmpty()) currentRoomCode = roomCode;

        ConnectionOptions connOpts = new ConnectionOptions.Builder()
                .setLowPower(false)
                .build();

        Nearby.getConnectionsClient(getContext())
                .requestConnection(sendName, endpointId, connectionLifecycleCallback, connOpts)
                .addOnSuccessListener(v -> call.resolve())
                .addOnFailureListener(err -> call.reject(err.getMessage()));
    }

    private final ConnectionLifecycleCallback connectionLifecycleCallback = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
            if (stopped) return;
            String remoteName = info.getEndpointName();
            Log.i(TAG, "connectionInitiated: " + endpointId + " incoming=" + info.isIncomingConnection());
            // Room code mismatch guard: if the remote advertises "123456|nick" and we
            // have a different currentRoomCode set, reject the connection at the native level.
            String myRoom = currentRoomCode;
            // With no room code set, every incoming connection is passed to JS unchecked.
            if (!myRoom.isEmpty() && remoteName != null) {
                // Limit 2 keeps everything after the first '|' in one piece, so "123456|nick"
                // yields "123456". A name with no '|' is taken whole.
                String remoteRoom = remoteName.split("\\|", 2)[0];
                // Only six-digit prefixes are compared. Names whose first field is not six digits,
                // such as a plain nickname sent with no room code, pass on to JS.
                if (remoteRoom.matches("\\d{6}") && !remoteRoom.equals(myRoom)) {
                    Log.w(TAG, "rejecting connection from " + endpointId +
                          ": room code mismatch (peer=" + remoteRoom + ")");
                    // Exceptions are caught so a failed reject cannot escape the Nearby callback.
                    // The connection is not reported to JS either way.
                    try { Nearby.getConnectionsClient(getContext()).rejectConnection(endpointId); } catch (Exception e) { Log.w(TAG, "rejectConnection failed: " + e.getMessage()); }
                    return;
                }
            }
            JSObject data = new JSObject();
            data.put("endpointId", endpointId);
            data.put("endpointName", remoteName);
            data.put("isIncoming", info.isIncomingConnection());
            notifyListeners("connectionInitiated", data);
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            if (stopped) return;
            boolean ok = resolution.getStatus().getStatusCode() == ConnectionsStatusCodes.STATUS_OK;
            Log.i(TAG, "connectionResult: " + endpointId + " success=" + ok + " code=" + resolution.getStatus().getStatusCode());
            JSObject data = new JSObject();
            data.put("endpointId", endpointId);
            data.put("success", ok);
            if (ok) {
                // Only successful results join the peer set. Failures are still reported to JS
                // with success=false.
                connectedEndpoints.add(endpointId);
                // Reset stall clock so the watchdog doesn't fire immediately on
                // a fresh connection before keepalive has had a chance to tick.
                lastAnyPacketReceivedMs = System.currentTimeMillis();
                stallEmitted = false;
                // Keepalive and watchdog run only while connections are active.
                ensureKeepaliveRunning();
                ensureWatchdogRunning();
            }
            notifyListeners("connectionResult", data);
        }

        @Override
        public void onDisconnected(String endpointId) {
            if (stopped) return;
            // Keepalive and watchdog keep running with zero peers; their ticks return early on an
            // empty peer list.
            connectedEndpoints.remove(endpointId);
            Log.i(TAG, "disconnected: " + endpointId + " remaining=" + connectedEndpoints.size());
            JSObject data = new JSObject();
            data.put("endpointId", endpointId);
            notifyListeners("disconnected", data);
        }
    };

    @PluginMethod
    public void acceptConnection(PluginCall call) {
        String endpointId = call.getString("endpointId", "");
        Nearby.getConnectionsClient(getContext())
                .acceptConnection(endpointId, payloadCallback)
                .addOnSuccessListener(v -> call.resolve())
                .addOnFailureListener(err -> call.reject(err.getMessage()));
    }

    @PluginMethod
    public void rejectConnection(PluginCall call) {
        String endpointId = call.getString("endpointId", "");
        Nearby.getConnectionsClient(getContext())
                .rejectConnection(endpointId)
                .addOnSuccessListener(v -> call.resolve())
                .addOnFailureListener(err -> call.reject(err.getMessage()));
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        String endpointId = call.getString("endpointId", "");
        Nearby.getConnectionsClient(getContext()).disconnectFromEndpoint(endpointId);
        // The endpoint is removed locally right away, so later sends stop targeting it without
        // waiting for onDisconnected.
        connectedEndpoints.remove(endpointId);
        call.resolve();
    }

    // ── Payload handler ───────────────────────────────────────────────────────

    private final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            // After stopAll() or destroy, late callbacks are ignored until
            // doStartAdvertising/doStartDiscovery clear the flag.
            if (stopped) return;
            if (payload.getType() != Payload.Type.BYTES) return;
            byte[] data = payload.asBytes();
            if (data == null) return;

            // The timestamp is set before the keepalive check so that keepalives count as liveness
            // for the stall watchdog. Non-BYTES payloads returned above never refresh it.
            lastAnyPacketReceivedMs = System.currentTimeMillis();

            // Keepalive — drop immediately, no processing needed.
            if (data.length == 4 &&
                data[0] == 0x53 && data[1] == 0x4D && data[2] == 0x4B && data[3] == 0x41) return;

            // Mesh packets are checked first and handed over whole, with the sender id. Any dedup
            // or forwarding for them happens inside MeshRelayManager, not here.
            if (MeshPacket.isMagic(data)) {
                // SMMP mesh packet → seen-check, keep or consume, forward if needed
                MeshRelayManager.getInstance().onNetworkPacket(data, endpointId);

            } else if (AudioPacket.isMagic(data)) {
                // SMAU audio packet — dedup, play locally, and forward to all peers
                // except the sender. Dedup uses senderHash+sequence.
                // SMAU header layout read here: bytes 6..13 are the sender hash, read as a
                // big-endian long, and bytes 14..17 the big-endian int sequence. Packets shorter
                // than 28 bytes have no key; AudioPacket.parse rejects them too, so they are
                // neither played nor forwarded.
                // Example: senderHash=2, sequence=5 gives 2*31+5 = 67.
                if (data.length < AudioPacket.HEADER_SIZE) return;
                long senderHash = java.nio.ByteBuffer.wrap(data, 6, 8)
                    .order(java.nio.ByteOrder.BIG_ENDIAN).getLong();
                int sequence = java.nio.ByteBuffer.wrap(data, 14, 4)
                    .order(java.nio.ByteOrder.BIG_ENDIAN).getInt();
                long dedupKey = senderHash * 31L + sequence;
                // Every key goes through dedup, a real senderHash=0/sequence=0 (key 0) included.
                synchronized (seenSmauPackets) {
                    // This must return before forwarding and playback, so a packet that
                    // reaches us over two bridges is replayed and re-forwarded only once. The
                    // lock is needed because the backing LinkedHashMap is not thread-safe, and
                    // in access order even a lookup reorders it.
                    if (!seenSmauPackets.add(dedupKey)) return; // already processed
                }

                // Forward to peers OTHER than the sender so that in a 3-node mesh
                // (A↔B↔C, B bridges A and C) audio from A reaches C through B.
                List<String> peers = connectedPeers();
                // With a single peer that peer is the sender, so nothing is forwarded.
                if (peers.size() > 1) {
                    for (String p : peers) {
                        if (!p.equals(endpointId)) {
                            Nearby.getConnectionsClient(getContext())
                                  .sendPayload(p, Payload.fromBytes(data));
                        }
                    }
                }

                AudioRouter.receive(data, endpointId);

            } else if (data.length >= 4 &&
                       data[0] == 0x53 && data[1] == 0x4D && data[2] == 0x52 && data[3] == 0x4C) {
                // "SMRL" magic — relayed payload. Forward to JS without relaying
                // it to peers again. Strips the 4-byte magic.
                int innerLen = data.length - 4;
                // A bare 4-byte "SMRL" gives innerLen 0 and an empty data string in the event.
                byte[] inner = new byte[innerLen];
                System.arraycopy(data, 4, inner, 0, innerLen);
                String b64 = Base64.encodeToString(inner, Base64.DEFAULT | Base64.NO_WRAP);
                JSObject event = new JSObject();
                event.put("endpointId", endpointId);
                event.put("data", b64);
                notifyListeners("payloadReceived", event);

            } else {
                // All other payloads (app JSON messages, etc.) → Base64 → JS.
                String b64 = Base64.encodeToString(data, Base64.DEFAULT | Base64.NO_WRAP);
                JSObject event = new JSObject();
                event.put("endpointId", endpointId);
                event.put("data", b64);
                notifyListeners("payloadReceived", event);

                // Also forward to the other Nearby peers.
                List<String> peers = connectedPeers();
                // Only forwarded when there is a peer other than the sender. The copy is 4 bytes
                // longer than the input, e.g. a 100-byte message goes out as 104 bytes.
                if (peers.size() > 1) {
                    // Prefix with "SMRL" so the receive side can distinguish relay
                    // payloads from direct ones.
                    byte[] prefixed = new byte[4 + data.length];
                    prefixed[0] = 0x53; prefixed[1] = 0x4D; prefixed[2] = 0x52; prefixed[3] = 0x4C;
                    System.arraycopy(data, 0, prefixed, 4, data.length);
                    for (String p : peers) {
                        if (!p.equals(endpointId)) {
                            Nearby.getConnectionsClient(getContext())
                                  .sendPayload(p, Payload.fromBytes(prefixed));
                        }
                    }
                }
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {}
    };

    // ── Payload relay ─────────────────────────────────────────────────────────

    @PluginMethod
    public void sendPayload(PluginCall call) {
        String endpointId = call.getString("endpointId", "");
        // An empty data string decodes to an empty payload; malformed Base64 throws before
        // anything is sent.
        byte[] bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT | Base64.NO_WRAP);
        Nearby.getConnectionsClient(getContext())
                .sendPayload(endpointId, Payload.fromBytes(bytes))
                .addOnSuccessListener(v -> call.resolve())
                .addOnFailureListener(err -> call.reject(err.getMessage()));
    }

    @PluginMethod
    public void broadcastPayload(PluginCall call) {
        byte[] bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT | Base64.NO_WRAP);
        List<String> peers = connectedPeers();
        // With no peers the call resolves without sending, so JS sees success.
        if (peers.isEmpty()) { call.resolve(); return; }
        Nearby.getConnectionsClient(getContext())
                .sendPayload(peers, Payload.fromBytes(bytes))
                .addOnSuccessListener(v -> call.resolve())
                .addOnFailureListener(err -> call.reject(err.getMessage()));
    }

    // ── Mesh control — text network initialisation ────────────────────────────

    /**
     * Activate the mesh relay.
     *
     * @param call { channelId: String, nodeId: String (UUID), nickname: String }
     */
    @PluginMethod
    public void initMesh(PluginCall call) {
        String channelId = call.getString("channelId", "");
        String nodeIdStr = call.getString("nodeId", "");
        // Both ids are checked before parsing, so an empty nodeId is never passed to uuidToBytes.
        if (channelId.isEmpty() || nodeIdStr.isEmpty()) {
            call.reject("channelId and nodeId are required");
            return;
        }
        byte[] nodeId16;
        try {
            // Any exception from the UUID conversion rejects the call and leaves the mesh
            // untouched.
            nodeId16 = MeshPacketCodec.uuidToBytes(nodeIdStr);
        } catch (Exception e) {
            call.reject("Invalid nodeId UUID: " + e.getMessage());
            return;
        }
        String nickname = call.getString("nickname", "");
        MeshRelayManager.getInstance().init(channelId, nodeId16, nickname);
        call.resolve();
    }

    /**
     * Returns accumulated mesh metrics.
     */
    @PluginMethod
    public void getMeshMetrics(PluginCall call) {
        call.resolve(MeshRelayManager.getInstance().metrics.toJSObject());
    }

    /**
     * Expose the mesh topology graph.
     */
    @PluginMethod
    public void getMeshTopology(PluginCall call) {
        call.resolve(MeshRelayManager.getInstance().getMeshTopology());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean hasNearbyPermissions() {
        // API 31+ needs the three Bluetooth runtime permissions, and 33+ also needs
        // NEARBY_WIFI_DEVICES. Fine location is checked only below 31.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) return false;
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN)      != PackageManager.PERMISSION_GRANTED) return false;
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)   != PackageManager.PERMISSION_GRANTED) return false;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) return false;
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    // ── Keepalive scheduler ────────────────────────────────────────────────────

    private static ScheduledExecutorService newKeepaliveExecutor() {
        // Daemon thread so the keepalive scheduler never keeps the process alive by itself.
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "smoffline-keepalive");
            t.setDaemon(true);
            return t;
        });
    }

    /** Start keepalive if not already running. Called from onConnectionResult. */
    private synchronized void ensureKeepaliveRunning() {
        // stopKeepalive() nulls the future, so the next call after stopAll() schedules on the
        // replacement executor.
        if (keepaliveFuture != null && !keepaliveFuture.isCancelled()) return;
        // First tick comes after 2 s, then every 2 s. The try/catch matters: an uncaught exception
        // would suppress all later runs of a fixed-rate task.
        keepaliveFuture = keepaliveExecutor.scheduleAtFixedRate(() -> {
            if (stopped) return;
            List<String> peers = connectedPeers();
            if (peers.isEmpty()) return;
            try {
                // Pass the whole List<String> overload; peers is non-empty here.
                Nearby.getConnectionsClient(getContext())
                      .sendPayload(peers, Payload.fromBytes(KEEPALIVE_PACKET));
            } catch (Exception e) {
                Log.w(TAG, "keepalive: " + e.getMessage());
            }
        }, KEEPALIVE_INTERVAL_MS, KEEPALIVE_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** Start stall watchdog if not already running. */
    private synchronized void ensureWatchdogRunning() {
        if (stallWatchdogFuture != null && !stallWatchdogFuture.isCancelled()) return;
        // Shares the single keepalive thread. With ticks every 4 s and a threshold of more than 8
        // s, a stall is reported between 8 and 12 s after the last packet.
        stallWatchdogFuture = keepaliveExecutor.scheduleAtFixedRate(() -> {
            if (stopped) return;
            long last = lastAnyPacketReceivedMs;
            // 0 means no connection has started the clock since the last stopAll().
            if (last == 0) return; // stall clock not started
            if (connectedPeers().isEmpty()) return;
            long silenceMs = System.currentTimeMillis() - last;
            if (silenceMs > STALL_THRESHOLD_MS) {
                if (!stallEmitted) {
                    stallEmitted = true;
                    Log.w(TAG, "stall watchdog: no packets for " + silenceMs + "ms — emitting payloadStalled");
                    notifyListeners("payloadStalled", new JSObject());
                }
            } else {
                // Clearing the debounce once traffic resumes lets the next silence report a new
                // stall.
                stallEmitted = false;
            }
        }, WATCHDOG_INTERVAL_MS, WATCHDOG_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopKeepalive() {
        if (keepaliveFuture != null) {
            keepaliveFuture.cancel(false);
            keepaliveFuture = null;
        }
    }

    private synchronized void stopWatchdog() {
        if (stallWatchdogFuture != null) {
            stallWatchdogFuture.cancel(false);
            stallWatchdogFuture = null;
        }
    }

    /** Called by Capacitor when the WebView/Activity is being torn down. */
    @Override
    protected void handleOnDestroy() {
        // Set first so callbacks and timer ticks racing with teardown return early.
        stopped = true;
        stopKeepalive();
        stopWatchdog();
        // Tell the Nearby client to stop all active connections so remote peers
        // receive a proper onDisconnected event instead of a silent ghost link.
        try {
            // Wrapped in try/catch so a failing Nearby call still lets the local cleanup below
            // run.
            Nearby.getConnectionsClient(getContext()).stopAllEndpoints();
            Nearby.getConnectionsClient(getContext()).stopAdvertising();
            Nearby.getConnectionsClient(getContext()).stopDiscovery();
        } catch (Exception e) {
            Log.w(TAG, "handleOnDestroy cleanup: " + e.getMessage());
        }
        connectedEndpoints.clear();
        synchronized (seenSmauPackets) { seenSmauPackets.clear(); }
        // Full teardown of the mesh relay.
        MeshRelayManager.getInstance().deactivate();
        // Shut down the executor so no new ticks or watchdog checks can run.
        keepaliveExecutor.shutdownNow();
    }
}
