/*
 * Gives the JavaScript layer, through Capacitor, a local-network audio and messaging link in which
 * one device hosts a TCP server and others find and join it. The host binds the server socket
 * first, then announces its room over mDNS and BLE. A joiner runs both kinds of discovery at once,
 * and the first matching result opens the TCP connection. A separate browse mode lists open rooms
 * through roomFound and roomLost events, and BLE rooms are dropped after a timeout. Both sides use
 * the same length-prefixed frames: audio goes to AudioRouter and JSON surfaces as payloadReceived
 * events, while atomic role flags decide which paths act and which stop helpers tear down what.
 */
package com.syraren.offline;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WiFi Running Mode Plugin for SyraRen.
 *
 * Relies on Android's Network Service Discovery (NSD) over mDNS, and BLE Advertising
 * to locate the "wifi-master" host.
 *
 * Once connected to the same local WiFi network, the Master runs a TCP socket (default 47200).
 * Clients connect to it and exchange length-prefixed frames:
 *   [frameType: 1 byte][length: 4 bytes (big-endian int)][data: <length> bytes]
 *
 *   frameType = 1 (FRAME_AUDIO) — raw PCM bytes → AudioRouter
 *   frameType = 2 (FRAME_JSON)  — UTF-8 JSON text → notifyPayloadReceived
 */
@CapacitorPlugin(name = "LocalWifi")
public class LocalWifiPlugin extends Plugin implements AudioRouter.Sender {

    private static final String TAG = "LocalWifiPlugin";

    // mDNS service type
    private static final String NSD_SERVICE_TYPE = "_syraren._tcp.";

    // BLE manufacturer data format:
    // [0]   magic0: 'S' = 0x53
    // [1]   magic1: 'W' = 0x57
    // [2]   roomCode length (N)
    // [3..N+2] roomCode bytes (UTF-8)
    // [N+3..N+6]  serverIP (4 octets, big-endian)
    // [N+7..N+8]  serverPort (big-endian short)
    // [N+9] flags: bit0 = roomType (0=walkie, 1=broadcast), bit1 = isOpen
    private static final byte BLE_MAGIC_0 = 0x53; // 'S'
    private static final byte BLE_MAGIC_1 = 0x57; // 'W'
    /**
     * Key under which the advertised byte record is stored and looked up; the advertiser and both
     * scanners use this same value, and a scan result without data under it is skipped.
     */
    private static final int BLE_MANUFACTURER_ID = 0x5A7;

    // Frame type identifiers
    private static final byte FRAME_AUDIO = 0x01;
    /**
     * Type byte that leads every frame; dispatchFrame drops, without notice, any frame whose type
     * is neither this nor FRAME_AUDIO.
     */
    private static final byte FRAME_JSON = 0x02;

    /**
     * Used only when startServer gets no port; joiners never assume it, because NSD resolution and
     * the BLE record both carry the real port.
     */
    private static final int DEFAULT_PORT = 47200;
    // Max frame payload we'll accept (64 KB).
    private static final int MAX_FRAME_SIZE = 65536;
    /**
     * Exactly six ASCII digits; BLE results whose decoded code fails this are ignored, and
     * SERVICE_NAME_PATTERN requires the same shape in mDNS names.
     */
    private static final Pattern ROOM_CODE_PATTERN = Pattern.compile("^\\d{6}$");
    // Service name: syraren_<roomCode>_<w|b><o|c>
    private static final Pattern SERVICE_NAME_PATTERN =
            Pattern.compile("^syraren_(\\d{6})_([wb])([oc])$");

    // Endpoint ID for the paired WiFi master.
    private static final String WIFI_MASTER_EID = "wifi-master";

    // Server State
    private ServerSocket serverSocket;
    /**
     * Connected peers keyed by endpointId. A concurrent map because the accept thread adds
     * entries, per-peer reader threads remove them, and plugin calls read or remove from other
     * threads.
     */
    private final Map<String, ClientConnection> clients = new ConcurrentHashMap<>();
    /**
     * Host and joiner flags can both be true; doStopServer and doStopClient each check the other's
     * flag before detaching from AudioRouter, and sendAudioBytes prefers the host role.
     */
    private final AtomicBoolean isServer = new AtomicBoolean(false);

    // Client State
    private Socket clientSocket;
    /**
     * Set with clientSocket once the TCP connect succeeds and nulled by doStopClient;
     * writeToServer copies it into a local first, so a concurrent stop cannot null it between the
     * check and the write.
     */
    private DataOutputStream clientOut;
    private final AtomicBoolean isClient = new AtomicBoolean(false);
    /**
     * True from connectToServer until the first discovery hit reaches onServerFound, or until
     * stopAll. Client scan callbacks ignore results while it is false, and its compareAndSet lets
     * only one finder connect.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);

    // Discovery State
    private final AtomicBoolean browsing = new AtomicBoolean(false);
    /**
     * Fetched once in load; every NSD register, discover, resolve and stop call goes through it.
     */
    private android.net.nsd.NsdManager nsdManager;

    // NSD advertising (server side)
    private android.net.nsd.NsdManager.RegistrationListener nsdRegListener;
    // NSD discovery (client side) — connectToServer
    private android.net.nsd.NsdManager.DiscoveryListener nsdDiscListener;
    // NSD browsing (open-room browser)
    private android.net.nsd.NsdManager.DiscoveryListener browseNsdDiscListener;

    // BLE advertising (server side)
    private android.bluetooth.le.BluetoothLeAdvertiser bleAdvertiser;
    /**
     * stopAdvertising needs this same callback instance, so it is kept next to the advertiser
     * until stopBleAdvertising.
     */
    private android.bluetooth.le.AdvertiseCallback bleAdvCallback;
    // BLE scanning (client side) — connectToServer
    private android.bluetooth.le.BluetoothLeScanner bleScanner;
    /**
     * Scanner and callback are kept as a pair so stopBleScanning stops exactly this scan; the
     * browse scan keeps only its callback and looks the scanner up again when stopping.
     */
    private android.bluetooth.le.ScanCallback bleScanCallback;
    // BLE scanning (browse side)
    private android.bluetooth.le.ScanCallback browseBleScanCallback;
    // Rooms seen over BLE, mapped to last-seen timestamp. Used to TTL-prune
    // entries whose advertising stops.
    private final Map<String, Long> bleBrowseLastSeen = new ConcurrentHashMap<>();
    /**
     * With a 10 s TTL checked every 4 s, a room last seen at time T is reported lost after T+10 s
     * and no later than about T+14 s.
     */
    private static final long BLE_BROWSE_TTL_MS = 10_000L;
    private static final long BLE_BROWSE_PRUNE_INTERVAL_MS = 4_000L;
    /**
     * Bound to the main looper, so every prune run executes on the main thread.
     */
    private final android.os.Handler bleBrowsePruneHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Held as a single Runnable so removeCallbacks in stopBleBrowse can cancel the exact run that
     * was posted.
     */
    private final Runnable bleBrowsePruneTask = this::pruneBleBrowseRooms;

    // Remember the discovered room type & name so JS can decide walkie vs broadcast UI.
    private volatile String discoveredRoomType = "walkie";
    /**
     * Written by onServerFound before the connect thread starts, and read by that thread for
     * connectionResult; NSD fills the name from the TXT record, while BLE leaves it empty.
     */
    private volatile String discoveredRoomName = "";

    // MulticastLock is needed on Android before NSD can see anything — without it
    // mDNS packets are filtered and discovery silently fails.
    private android.net.wifi.WifiManager.MulticastLock multicastLock;

    // Config — stored from startServer call
    private String currentRoomCode = "";
    /**
     * Room settings from the latest startServer, read later by registerNsdService and
     * startBleAdvertising; connectToServer overwrites only the code and nickname.
     */
    private String currentNickname = "";
    private String currentRoomType = "walkie";
    private String currentRoomName = "";
    private boolean currentIsOpen = false;

    @Override
    public void load() {
        // Capacitor calls load when it loads the plugin, so the NSD service is ready before the
        // plugin methods that use it.
        nsdManager = (android.net.nsd.NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
    }

    // ─── AudioRouter.Sender ────────────────────────────────────────────────
    // Outgoing PCM fans out to the connected peer side.
    // - Server mode: write a length-prefixed frame to every connected client.
    // - Client mode: write a length-prefixed frame to the TCP connection.
    // - Neither: drop silently.
    @Override
    public void sendAudioBytes(byte[] data) {
        // The frame is built once and the same array goes to every peer. When both roles are
        // active, only the host branch runs, so a device that hosts and also joins sends audio
        // only to its own clients.
        byte[] frame = encodeAudioFrame(data);
        if (isServer.get()) {
            for (ClientConnection conn : clients.values()) {
                conn.write(frame);
            }
        } else if (isClient.get()) {
            writeToServer(frame);
        }
    }

    // ─── Public JS API: Server (Host) ─────────────────────────────────────

    /**
     * startServer({ roomCode, nickname, roomType?, roomName?, isOpen?, port? })
     * Opens a TCP server socket, then registers an NSD service and starts BLE advertising.
     * Resolves on socket-open; emits connectionResult when clients connect.
     */
    @PluginMethod
    public void startServer(PluginCall call) {
        // Settings are stored on the calling thread before the worker starts, because
        // registerNsdService and startBleAdvertising read them from the worker.
        currentRoomCode = call.getString("roomCode", "");
        currentNickname = call.getString("nickname", "");
        currentRoomType = call.getString("roomType", "walkie");
        currentRoomName = call.getString("roomName", "");
        // Anything other than an explicit true, including a null Boolean, is treated as a closed
        // room.
        currentIsOpen = Boolean.TRUE.equals(call.getBoolean("isOpen", false));
        final int port = call.getInt("port", DEFAULT_PORT);

        // Binding and accepting block, so they run on a dedicated thread, which then stays in
        // runAcceptLoop until the server stops.
        new Thread(() -> {
            try {
                // Binding comes first: if the port is taken, the IOException rejects the call
                // before any flag, lock, NSD or BLE state is touched.
                serverSocket = new ServerSocket(port);
                isServer.set(true);
                AudioRouter.setSender(this);
                acquireMulticastLock();

                // Both announce steps swallow their own errors, so the call still resolves when
                // one fails, and joiners can then find the host only through the other channel.
                registerNsdService(port);
                startBleAdvertising(port);

                // Resolved before the blocking accept loop; placed after it, the promise would
                // stay pending until the server stopped.
                call.resolve();
                runAcceptLoop();
            } catch (IOException e) {
                Log.e(TAG, "startServer failed", e);
                call.reject("startServer failed: " + e.getMessage());
            }
        }, "LocalWifi-server").start();
    }

    /**
     * Works when nothing is hosted, since each step in doStopServer tolerates null or
     * already-stopped state.
     */
    @PluginMethod
    public void stopServer(PluginCall call) {
        doStopServer();
        call.resolve();
    }

    // ─── Public JS API: Client (Peer) ─────────────────────────────────────

    /**
     * connectToServer({ roomCode, nickname })
     * Starts NSD + BLE scan/discovery to find the server matching roomCode,
     * then opens a TCP connection. Emits connectionResult when connected or when the connection fails.
     */
    @PluginMethod
    public void connectToServer(PluginCall call) {
        // The code is held in a local, so discovery callbacks compare against this call's code
        // even if a later call changes currentRoomCode.
        String roomCode = call.getString("roomCode", "");
        String nickname = call.getString("nickname", "");
        currentRoomCode = roomCode;
        currentNickname = nickname;
        // Armed before discovery starts, so the first NSD or BLE hit passes the compareAndSet in
        // onServerFound.
        connecting.set(true);

        new Thread(() -> {
            // Start listening for NSD and BLE simultaneously.
            // First one to find the service wins; the other is stopped.
            // Acquire multicast lock so mDNS packets aren't dropped before
            // discovery actually starts.
            acquireMulticastLock();
            startNsdDiscovery(roomCode);
            startBleScanning(roomCode);
        }, "LocalWifi-discover").start();

        call.resolve(); // Async — actual result via connectionResult event
    }

    @PluginMethod
    public void stopAll(PluginCall call) {
        // Order matters for the multicast lock: doStopBrowse releases it only when connecting is
        // false, and connecting may still be true here, so the explicit release and the reset
        // below finish the teardown.
        doStopServer();
        doStopClient();
        doStopBrowse();
        // Defensive: in case connecting was set without browse (connectToServer path)
        stopNsdDiscovery();
        stopBleScanning();
        releaseMulticastLock();
        connecting.set(false);
        call.resolve();
    }

    // ─── Public JS API: Data Transfer ─────────────────────────────────────
    // Server mode: write to connected clients.
    // Client mode: write to the single TCP connection.

    /** sendPayload({ endpointId, data }) — writes to the TCP connection for endpointId (JSON frame). */
    @PluginMethod
    public void sendPayload(PluginCall call) {
        String endpointId = call.getString("endpointId", "");
        String data = call.getString("data", "");
        // Example: data "{}" becomes a 7-byte frame, type 0x02, then length 00 00 00 02, then the
        // two UTF-8 bytes.
        byte[] payload = encodeJsonFrame(data);
        if (isServer.get()) {
            // Server: route to named client.
            ClientConnection conn = clients.get(endpointId);
            // An unknown or already-removed endpointId is dropped without error, and the call
            // resolves either way; write failures are only logged inside write.
            if (conn != null) {
                conn.write(payload);
            }
        } else if (isClient.get()) {
            // Client: always write to the single upstream connection; endpointId ignored.
            writeToServer(payload);
        }
        call.resolve();
    }

    /** broadcastPayload({ data }) — broadcasts JSON text to all connected peers (or to the upstream host in client mode). */
    @PluginMethod
    public void broadcastPayload(PluginCall call) {
        String data = call.getString("data", "");
        byte[] payload = encodeJsonFrame(data);
        // The same frame goes to every client; in joiner mode it goes only to the host, the one
        // upstream socket.
        if (isServer.get()) {
            for (ClientConnection conn : clients.values()) {
                conn.write(payload);
            }
        } else if (isClient.get()) {
            writeToServer(payload);
        }
        call.resolve();
    }

    /** disconnect({ endpointId }) — closes the client connection for endpointId (server calling side). */
    @PluginMethod
    public void disconnect(PluginCall call) {
        String endpointId = call.getString("endpointId", "");
        // Removing the entry first means the peer's reader thread finds nothing to remove when it
        // exits, but its finally block still sends a disconnected event for this endpointId.
        ClientConnection conn = clients.remove(endpointId);
        if (conn != null) {
            conn.close();
        }
        call.resolve();
    }

    // ─── Public JS API: Open-room browsing (JoinRooms) ────────────────────

    /**
     * startBrowse()
     * Starts NSD and BLE discovery. Emits roomFound / roomLost events.
     */
    @PluginMethod
    public void startBrowse(PluginCall call) {
        // Set before the listeners start, so their first callbacks pass the browsing check.
        browsing.set(true);
        // Acquire multicast lock so receipt of mDNS packets isn't filtered out.
        // Idempotent — releases via stopBrowse / stopAll.
        acquireMulticastLock();
        startNsdBrowse();
        startBleBrowse();
        call.resolve();
    }

    @PluginMethod
    public void stopBrowse(PluginCall call) {
        doStopBrowse();
        call.resolve();
    }

    // ─── Public JS API: Network Info ──────────────────────────────────────

    /**
     * getLocalIp() → { ip }
     * Returns the device's current LAN IPv4 address (e.g. "192.168.1.18").
     */
    @PluginMethod
    public void getLocalIp(PluginCall call) {
        // Sends an empty string instead of null when no up, non-loopback IPv4 address is found.
        String ip = getLocalIpAddress();
        JSObject result = new JSObject();
        result.put("ip", ip != null ? ip : "");
        call.resolve(result);
    }

    /**
     * isWifiConnected() → { connected: boolean }
     * Answers "is this device's active network a WiFi link?" — NOT whether
     * the internet is reachable.
     */
    @PluginMethod
    public void isWifiConnected(PluginCall call) {
        JSObject result = new JSObject();
        result.put("connected", checkWifiConnected());
        call.resolve(result);
    }

    // ─── TCP Transport ────────────────────────────────────────────────────

    private void runAcceptLoop() {
        // The loop ends when doStopServer clears isServer and closes the socket: the blocked
        // accept throws, and because isServer is already false, nothing is logged.
        while (isServer.get() && serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                String endpointId = "client-" + socket.getInetAddress().getHostAddress() + "-" + socket.getPort();
                Log.d(TAG, "Client connected: " + endpointId);
                ClientConnection conn = new ClientConnection(endpointId, socket);
                // Added before start, so if the peer drops at once, the reader's finally block
                // finds and removes this entry instead of running before it exists.
                clients.put(endpointId, conn);
                conn.start();
                // A host-side result carries no roomType or roomName, so those keys are left out
                // of the event.
                notifyConnectionResult(endpointId, true, null, null);
            } catch (IOException e) {
                if (isServer.get()) Log.w(TAG, "accept error", e);
            }
        }
    }

    /**
     * Runs on the thread that opened the socket and blocks on reads for the life of the
     * connection. A negative length or one above 65536 throws before any buffer is allocated,
     * which ends the connection.
     */
    private void runClientReadLoop(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!socket.isClosed()) {
                byte frameType = in.readByte();
                int length = in.readInt();
                if (length < 0 || length > MAX_FRAME_SIZE) throw new IOException("invalid frame length " + length);
                byte[] data = new byte[length];
                // readFully waits for the whole payload; a stream that ends mid-frame throws
                // EOFException, which ends the loop like any other IOException.
                in.readFully(data);
                dispatchFrame(frameType, data, WIFI_MASTER_EID);
            }
        } catch (IOException e) {
            // If isClient was already cleared by a stop, the exception comes from that close, so
            // no disconnected event is sent.
            if (isClient.get()) {
                Log.w(TAG, "Client read loop ended", e);
                // Closes the socket and, if the server side isn't also running, detaches from AudioRouter.
                doStopClient();
                notifyDisconnected(WIFI_MASTER_EID);
            }
        }
    }

    /**
     * endpointId is the peer's client-address-port key on the host and wifi-master on a joiner;
     * frames of any other type are ignored.
     */
    private void dispatchFrame(byte frameType, byte[] data, String endpointId) {
        if (frameType == FRAME_AUDIO) {
            AudioRouter.receive(data, endpointId);
        } else if (frameType == FRAME_JSON) {
            String json = new String(data, StandardCharsets.UTF_8);
            notifyPayloadReceived(endpointId, json);
        }
    }

    // ─── NSD ──────────────────────────────────────────────────────────────

    /** Register an NSD service advertising this server on the local network. */
    private void registerNsdService(int port) {
        // The name carries code, type and open flag because discovery sees names before any
        // resolve; e.g. code 123456, broadcast and open give syraren_123456_bo, and browsers skip
        // names ending in c without resolving them.
        android.net.nsd.NsdServiceInfo serviceInfo = new android.net.nsd.NsdServiceInfo();
        // Service name encodes room info for filtering; room name in TXT record
        String svcName = "syraren_" + currentRoomCode + "_" + roomTypeChar(currentRoomType)
                + (currentIsOpen ? 'o' : 'c');
        serviceInfo.setServiceName(svcName);
        serviceInfo.setServiceType(NSD_SERVICE_TYPE);
        serviceInfo.setPort(port);
        // setAttribute can throw for a key or value it will not accept; the room is then announced
        // without a name, and finders report an empty roomName.
        if (!currentRoomName.isEmpty()) {
            try {
                serviceInfo.setAttribute("n", currentRoomName);
            } catch (Exception ignored) {}
        }

        // Registration results are only logged; startServer resolves whether or not NSD
        // registration later succeeds.
        nsdRegListener = new android.net.nsd.NsdManager.RegistrationListener() {
            public void onServiceRegistered(android.net.nsd.NsdServiceInfo info) {
                Log.d(TAG, "NSD registered: " + info.getServiceName());
            }
            public void onRegistrationFailed(android.net.nsd.NsdServiceInfo info, int code) {
                Log.w(TAG, "NSD reg failed: " + code);
            }
            public void onServiceUnregistered(android.net.nsd.NsdServiceInfo info) {}
            public void onUnregistrationFailed(android.net.nsd.NsdServiceInfo info, int code) {}
        };
        try {
            nsdManager.registerService(serviceInfo, android.net.nsd.NsdManager.PROTOCOL_DNS_SD, nsdRegListener);
        } catch (Exception e) {
            Log.w(TAG, "NSD registerService failed", e);
        }
    }

    private void unregisterNsdService() {
        // The field is cleared before unregistering, so a second call finds null and returns; the
        // other stop helpers follow the same pattern.
        if (nsdRegListener != null) {
            android.net.nsd.NsdManager.RegistrationListener l = nsdRegListener;
            nsdRegListener = null;
            try { nsdManager.unregisterService(l); } catch (Exception ignored) {}
        }
    }

    /** Browse for open rooms via NSD (for JoinRooms). */
    private void startNsdBrowse() {
        browseNsdDiscListener = new android.net.nsd.NsdManager.DiscoveryListener() {
            public void onStartDiscoveryFailed(String type, int code) {
                Log.w(TAG, "NSD browse start failed: " + code);
            }
            public void onStopDiscoveryFailed(String type, int code) {}
            public void onDiscoveryStarted(String type) {
                Log.d(TAG, "NSD browse started");
            }
            public void onDiscoveryStopped(String type) {}
            // Callbacks can arrive after stopBrowse, so browsing is checked here and again after
            // resolution.
            public void onServiceFound(android.net.nsd.NsdServiceInfo info) {
                if (!browsing.get()) return;
                Matcher m = SERVICE_NAME_PATTERN.matcher(info.getServiceName());
                // Names that do not match, and closed rooms (last letter c), are skipped before
                // any resolve is spent on them.
                if (!m.matches() || !"o".equals(m.group(3))) return;
                String roomCode = m.group(1);
                String roomType = roomTypeFromChar(m.group(2).charAt(0));
                // Resolution fetches the TXT record for the room name; the room is announced only
                // if resolution succeeds, and a failed resolve drops it silently.
                nsdManager.resolveService(info, new android.net.nsd.NsdManager.ResolveListener() {
                    public void onResolveFailed(android.net.nsd.NsdServiceInfo i, int code) {}
                    public void onServiceResolved(android.net.nsd.NsdServiceInfo resolved) {
                        if (!browsing.get()) return;
                        String roomName = extractRoomNameAttribute(resolved);
                        // The nsd: prefix differs from the BLE browse id (ble:<code>), so one room
                        // seen on both channels produces two roomFound events with different ids.
                        notifyRoomFound("nsd:" + info.getServiceName(), roomCode, roomType, roomName);
                    }
                });
            }
            // Loss is reported for any matching name, open or closed, and without checking
            // browsing, so a roomLost can arrive for an id that was never announced.
            public void onServiceLost(android.net.nsd.NsdServiceInfo info) {
                Matcher m = SERVICE_NAME_PATTERN.matcher(info.getServiceName());
                if (!m.matches()) return;
                notifyRoomLost("nsd:" + info.getServiceName());
            }
        };
        try {
            nsdManager.discoverServices(NSD_SERVICE_TYPE, android.net.nsd.NsdManager.PROTOCOL_DNS_SD, browseNsdDiscListener);
        } catch (Exception e) {
            Log.w(TAG, "NSD discoverServices (browse) failed", e);
        }
    }

    // ─── NSD discovery (Client) ───────────────────────────────────────────

    private void startNsdDiscovery(String roomCode) {
        nsdDiscListener = new android.net.nsd.NsdManager.DiscoveryListener() {
            public void onStartDiscoveryFailed(String type, int code) {
                Log.w(TAG, "NSD discovery start failed: " + code);
            }
            public void onStopDiscoveryFailed(String type, int code) {}
            public void onDiscoveryStarted(String type) {
                Log.d(TAG, "NSD discovery started");
            }
            public void onDiscoveryStopped(String type) {}
            public void onServiceLost(android.net.nsd.NsdServiceInfo info) {}
            public void onServiceFound(android.net.nsd.NsdServiceInfo info) {
                // Every room type and open flag is accepted here; only the six-digit code has to
                // equal the one given to connectToServer.
                Matcher m = SERVICE_NAME_PATTERN.matcher(info.getServiceName());
                if (!m.matches()) return;
                if (!m.group(1).equals(roomCode)) return;
                String rt = roomTypeFromChar(m.group(2).charAt(0));
                Log.d(TAG, "NSD found service: " + info.getServiceName());
                nsdManager.resolveService(info, new android.net.nsd.NsdManager.ResolveListener() {
                    public void onResolveFailed(android.net.nsd.NsdServiceInfo i, int code) {
                        Log.w(TAG, "NSD resolve failed: " + code);
                    }
                    public void onServiceResolved(android.net.nsd.NsdServiceInfo resolved) {
                        Log.d(TAG, "NSD resolved: " + resolved.getHost() + ":" + resolved.getPort());
                        String roomName = extractRoomNameAttribute(resolved);
                        // Connecting starts from the resolve callback; if a BLE hit got to
                        // onServerFound first, this call returns at its guard.
                        onServerFound(resolved.getHost(), resolved.getPort(), rt, roomName);
                    }
                });
            }
        };
        try {
            nsdManager.discoverServices(NSD_SERVICE_TYPE, android.net.nsd.NsdManager.PROTOCOL_DNS_SD, nsdDiscListener);
        } catch (Exception e) {
            Log.w(TAG, "NSD discoverServices failed", e);
        }
    }

    private void stopNsdDiscovery() {
        if (nsdDiscListener != null) {
            android.net.nsd.NsdManager.DiscoveryListener l = nsdDiscListener;
            nsdDiscListener = null;
            try { nsdManager.stopServiceDiscovery(l); } catch (Exception ignored) {}
        }
    }

    private void stopNsdBrowse() {
        if (browseNsdDiscListener != null) {
            android.net.nsd.NsdManager.DiscoveryListener l = browseNsdDiscListener;
            browseNsdDiscListener = null;
            try { nsdManager.stopServiceDiscovery(l); } catch (Exception ignored) {}
        }
    }

    // ─── BLE advertising (Server) ─────────────────────────────────────────

    private void startBleAdvertising(int port) {
        // If Bluetooth is missing or off, LE advertising is unavailable, or no IPv4 address is
        // found, the server runs with mDNS discovery only, and JavaScript is not told.
        try {
            BluetoothManager btMgr = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (btMgr == null) return;
            BluetoothAdapter adapter = btMgr.getAdapter();
            if (adapter == null || !adapter.isEnabled()) return;
            bleAdvertiser = adapter.getBluetoothLeAdvertiser();
            if (bleAdvertiser == null) return;

            String ip = getLocalIpAddress();
            if (ip == null) return;
            // The dotted IPv4 text is split into four octets; e.g. parseInt of 192 cast to byte
            // stores 0xC0, and scanners read it back as 192 with & 0xFF.
            String[] ipParts = ip.split("\\.");
            if (ipParts.length != 4) return;

            // Build manufacturer data
            byte[] codeBytes = currentRoomCode.getBytes(StandardCharsets.UTF_8);
            // Codes longer than 16 bytes are cut to 16; a six-digit code gives a record of
            // 3+6+4+2+1 = 16 bytes.
            int codeLen = Math.min(codeBytes.length, 16);
            // layout: magic0/1(2) + codeLen(1) + code(N) + ip(4) + port(2) + flags(1) = 10+N
            byte[] mfgData = new byte[3 + codeLen + 4 + 2 + 1];
            mfgData[0] = BLE_MAGIC_0;
            mfgData[1] = BLE_MAGIC_1;
            mfgData[2] = (byte) codeLen;
            System.arraycopy(codeBytes, 0, mfgData, 3, codeLen);
            int off = 3 + codeLen;
            for (int i = 0; i < 4; i++) {
                mfgData[off + i] = (byte) Integer.parseInt(ipParts[i]);
            }
            // Example: port 47200 is 0xB860, stored as 0xB8 then 0x60; the scanner rebuilds (0xB8
            // << 8) | 0x60 = 47200.
            mfgData[off + 4] = (byte) ((port >> 8) & 0xFF);
            mfgData[off + 5] = (byte) (port & 0xFF);
            // Example values: open broadcast gives 3, open walkie 2, closed broadcast 1 and closed
            // walkie 0. Browsers require the open bit, while joiners ignore it.
            byte flags = (byte) ((currentIsOpen ? 2 : 0) | ("broadcast".equals(currentRoomType) ? 1 : 0));
            mfgData[off + 6] = flags;

            // Timeout 0 means no time limit, so the advertisement runs until stopBleAdvertising;
            // low-latency mode advertises at the highest rate.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(false)
                    .setTimeout(0)
                    .build();

            AdvertiseData data = new AdvertiseData.Builder()
                    .addManufacturerData(BLE_MANUFACTURER_ID, mfgData)
                    .setIncludeDeviceName(false)
                    .build();

            bleAdvCallback = new AdvertiseCallback() {
                public void onStartSuccess(AdvertiseSettings s) {
                    Log.d(TAG, "BLE advertising started");
                }
                public void onStartFailure(int errorCode) {
                    Log.w(TAG, "BLE advertising failed: " + errorCode);
                }
            };
            bleAdvertiser.startAdvertising(settings, data, bleAdvCallback);
        } catch (Exception e) {
            Log.w(TAG, "startBleAdvertising error", e);
        }
    }

    private void stopBleAdvertising() {
        BluetoothLeAdvertiser adv = bleAdvertiser;
        AdvertiseCallback cb = bleAdvCallback;
        bleAdvertiser = null;
        bleAdvCallback = null;
        if (adv != null && cb != null) {
            try { adv.stopAdvertising(cb); } catch (Exception ignored) {}
        }
    }

    // ─── BLE scanning (Client) ────────────────────────────────────────────

    private void startBleScanning(String roomCode) {
        try {
            BluetoothManager btMgr = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (btMgr == null) return;
            BluetoothAdapter adapter = btMgr.getAdapter();
            if (adapter == null || !adapter.isEnabled()) return;
            bleScanner = adapter.getBluetoothLeScanner();
            if (bleScanner == null) return;

            bleScanCallback = new ScanCallback() {
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results are parsed only while a connect attempt is pending; after
                    // onServerFound clears connecting, late callbacks stop here.
                    if (!connecting.get()) return;
                    ScanRecord record = result.getScanRecord();
                    if (record == null) return;
                    byte[] mfg = record.getManufacturerSpecificData(BLE_MANUFACTURER_ID);
                    // Ten bytes is the record size for a zero-length code; the size for the stated
                    // code length is checked next, before any offset past the header is read.
                    if (mfg == null || mfg.length < 10) return;
                    if (mfg[0] != BLE_MAGIC_0 || mfg[1] != BLE_MAGIC_1) return;
                    int codeLen = mfg[2] & 0xFF;
                    if (mfg.length < 3 + codeLen + 4 + 2 + 1) return;
                    String foundCode = new String(mfg, 3, codeLen, StandardCharsets.UTF_8);
                    // Requires both the six-digit shape and an exact match with the requested
                    // code, so other rooms' advertisements are ignored.
                    if (!ROOM_CODE_PATTERN.matcher(foundCode).matches() || !foundCode.equals(roomCode)) return;
                    int ipOff = 3 + codeLen;
                    String serverIP = (mfg[ipOff] & 0xFF) + "." + (mfg[ipOff+1] & 0xFF) + "." + (mfg[ipOff+2] & 0xFF) + "." + (mfg[ipOff+3] & 0xFF);
                    // Address and port come from the advertised bytes, not from the BLE sender, so
                    // the connection goes to whatever LAN address the host put in its record.
                    int serverPort = ((mfg[ipOff+4] & 0xFF) << 8) | (mfg[ipOff+5] & 0xFF);
                    byte flags = mfg[ipOff+6];
                    String rt = (flags & 1) != 0 ? "broadcast" : "walkie";
                    Log.d(TAG, "BLE found server: " + serverIP + ":" + serverPort);
                    InetAddress addr;
                    try {
                        // A dotted-quad literal is parsed directly, without a DNS lookup.
                        addr = InetAddress.getByName(serverIP);
                    } catch (Exception e) {
                        Log.w(TAG, "BLE addr parse", e);
                        return;
                    }
                    // BLE carries no room name, so a connection found this way reports an empty
                    // roomName.
                    onServerFound(addr, serverPort, rt, "");
                }
            };
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // An empty filter list reports every advertiser; filtering by manufacturer data and
            // code happens in the callback.
            bleScanner.startScan(new ArrayList<>(), scanSettings, bleScanCallback);
            Log.d(TAG, "BLE scanning started");
        } catch (Exception e) {
            Log.w(TAG, "startBleScanning error", e);
        }
    }

    private void stopBleScanning() {
        BluetoothLeScanner scanner = bleScanner;
        ScanCallback cb = bleScanCallback;
        bleScanner = null;
        bleScanCallback = null;
        if (scanner != null && cb != null) {
            try { scanner.stopScan(cb); } catch (Exception ignored) {}
        }
    }

    // ─── BLE browsing (open-room browser) ─────────────────────────────────

    private void startBleBrowse() {
        try {
            BluetoothManager btMgr = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (btMgr == null) return;
            BluetoothAdapter adapter = btMgr.getAdapter();
            if (adapter == null || !adapter.isEnabled()) return;
            // This scanner is not stored; stopBleBrowse fetches it again from the adapter to stop
            // this callback.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) return;

            browseBleScanCallback = new ScanCallback() {
                public void onScanResult(int callbackType, ScanResult result) {
                    if (!browsing.get()) return;
                    ScanRecord record = result.getScanRecord();
                    if (record == null) return;
                    byte[] mfg = record.getManufacturerSpecificData(BLE_MANUFACTURER_ID);
                    if (mfg == null || mfg.length < 10) return;
                    if (mfg[0] != BLE_MAGIC_0 || mfg[1] != BLE_MAGIC_1) return;
                    int codeLen = mfg[2] & 0xFF;
                    // Ensure mfg covers magic(2) + codeLen(1) + code(codeLen) + ip(4) + port(2) + flags(1)
                    // = 3 + codeLen + 7 bytes. Single bounds check here, then safely use
                    // the flags byte further below.
                    if (mfg.length < 3 + codeLen + 7) return;
                    String foundCode = new String(mfg, 3, codeLen, StandardCharsets.UTF_8);
                    if (!ROOM_CODE_PATTERN.matcher(foundCode).matches()) return;
                    int flagsOff = 3 + codeLen + 6;
                    byte flags = mfg[flagsOff];
                    // Rooms without the open bit are never listed, matching the NSD browse, which
                    // skips names ending in c.
                    if ((flags & 2) == 0) return;
                    String rt = (flags & 1) != 0 ? "broadcast" : "walkie";
                    String bleId = "ble:" + foundCode;
                    // A room is announced only when it is not already in the map; later sightings
                    // refresh its timestamp, which the prune task compares with the TTL.
                    boolean isNew = !bleBrowseLastSeen.containsKey(foundCode);
                    bleBrowseLastSeen.put(foundCode, System.currentTimeMillis());
                    if (isNew) {
                        notifyRoomFound(bleId, foundCode, rt, "");
                    }
                }
            };
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(new ArrayList<>(), scanSettings, browseBleScanCallback);
            // Kick off TTL pruning — onScanResult alone has no way to signal
            // "this room is gone".
            bleBrowsePruneHandler.postDelayed(bleBrowsePruneTask, BLE_BROWSE_PRUNE_INTERVAL_MS);
            Log.d(TAG, "BLE browse scanning started");
        } catch (Exception e) {
            Log.w(TAG, "startBleBrowse error", e);
        }
    }

    /** Drops BLE-discovered rooms we haven't seen in the last TTL window and re-arms itself. */
    private void pruneBleBrowseRooms() {
        // Returning without re-posting ends the cycle once browsing stops; the next startBleBrowse
        // posts a new first run.
        if (!browsing.get()) return;
        long now = System.currentTimeMillis();
        // ConcurrentHashMap allows removal while iterating.
        for (Map.Entry<String, Long> e : bleBrowseLastSeen.entrySet()) {
            // Example: last seen at 1000 ms and checked at 11500 ms gives 10500 > 10000, so the
            // entry is removed and roomLost is sent with id ble:<code>.
            if (now - e.getValue() > BLE_BROWSE_TTL_MS) {
                bleBrowseLastSeen.remove(e.getKey());
                notifyRoomLost("ble:" + e.getKey());
            }
        }
        bleBrowsePruneHandler.postDelayed(bleBrowsePruneTask, BLE_BROWSE_PRUNE_INTERVAL_MS);
    }

    private void stopBleBrowse() {
        // No roomLost events are sent for the entries cleared here, and the next browse announces
        // those rooms again as new.
        bleBrowsePruneHandler.removeCallbacks(bleBrowsePruneTask);
        bleBrowseLastSeen.clear();
        ScanCallback cb = browseBleScanCallback;
        browseBleScanCallback = null;
        if (cb == null) return;
        try {
            BluetoothManager btMgr = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = btMgr != null ? btMgr.getAdapter() : null;
            BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
            if (scanner != null) scanner.stopScan(cb);
        } catch (Exception ignored) {}
    }

    // ─── Server connection (client side) ──────────────────────────────────

    /** Called by NSD/BLE when we find the server — open the TCP connection. */
    private void onServerFound(InetAddress addr, int port, String roomType, String roomNameFound) {
        // compareAndSet lets one caller through even when NSD and BLE callbacks race on different
        // threads; later finders, and any that arrive after stopAll, return here.
        if (!connecting.compareAndSet(true, false)) return; // guard: only first finder wins
        // Stop both discovery channels now that we have the address
        stopNsdDiscovery();
        stopBleScanning();
        // Stored in fields because the connect thread reads them after this method returns.
        discoveredRoomType = roomType;
        discoveredRoomName = roomNameFound;
        
        Log.d(TAG, "Connecting to server " + addr.getHostAddress() + ":" + port);
        new Thread(() -> {
            try {
                // A plain blocking connect with no explicit timeout; on failure connectionResult
                // reports success false, and connecting stays cleared, so retrying takes a new
                // connectToServer.
                Socket socket = new Socket(addr, port);
                clientSocket = socket;
                clientOut = new DataOutputStream(socket.getOutputStream());
                // isClient is set only after clientOut exists, so senders that see the joiner role
                // also find a stream to write to.
                isClient.set(true);
                // Makes outgoing audio flow to this plugin; if hosting is also active,
                // sendAudioBytes still uses the host branch.
                AudioRouter.setSender(this);
                notifyConnectionResult(WIFI_MASTER_EID, true, discoveredRoomType, discoveredRoomName);
                // The connect thread becomes the reader and stays in runClientReadLoop until the
                // connection ends.
                runClientReadLoop(socket);
            } catch (IOException e) {
                Log.e(TAG, "TCP connect failed", e);
                notifyConnectionResult(WIFI_MASTER_EID, false, null, null);
            }
        }, "LocalWifi-client").start();
    }

    /**
     * Write errors are only logged; a broken connection is detected and torn down by the read
     * loop.
     */
    private void writeToServer(byte[] frame) {
        DataOutputStream out = clientOut;
        if (out == null) return;
        try {
            // Locking on the stream keeps a JSON frame and an audio frame sent from different
            // threads from mixing their bytes.
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            Log.w(TAG, "writeToServer error", e);
        }
    }

    // ─── Stop helpers ─────────────────────────────────────────────────────

    private void doStopServer() {
        unregisterNsdService();
        stopBleAdvertising();
        // Released without checking browse or joiner state, unlike doStopBrowse.
        releaseMulticastLock();
        // isServer is cleared before the server socket closes, so the accept loop exits without
        // logging the resulting exception.
        isServer.set(false);
        // Closing each socket makes its reader thread exit and send disconnected; clear() drops
        // entries those threads have not removed yet.
        for (ClientConnection conn : clients.values()) conn.close();
        clients.clear();
        ServerSocket ss = serverSocket;
        if (ss != null && !ss.isClosed()) {
            try { ss.close(); } catch (IOException ignored) {}
        }
        serverSocket = null;
        // Keep the AudioRouter sender if the client side is still active.
        if (!isClient.get()) AudioRouter.setSender(null);
    }

    private void doStopClient() {
        // Cleared before the socket closes, so the read loop's resulting IOException counts as a
        // deliberate stop and sends no disconnected event.
        isClient.set(false);
        if (!isServer.get()) AudioRouter.setSender(null);
        Socket s = clientSocket;
        if (s != null && !s.isClosed()) {
            try { s.close(); } catch (IOException ignored) {}
        }
        clientSocket = null;
        clientOut = null;
    }

    private void doStopBrowse() {
        // Clearing the flag first makes pending NSD resolves, BLE results and the prune task
        // ignore their next callbacks.
        browsing.set(false);
        stopNsdBrowse();
        stopBleBrowse();
        // Only release if no other role holds the lock.
        if (!isServer.get() && !isClient.get() && !connecting.get()) {
            releaseMulticastLock();
        }
    }

    // ─── Multicast lock — keeps mDNS packets flowing ──────────────────────

    private void acquireMulticastLock() {
        // The lock is not reference-counted, so repeated acquires from the server, connect and
        // browse paths do nothing, and one release drops it for all of them.
        if (multicastLock != null && multicastLock.isHeld()) return;
        android.net.wifi.WifiManager wifi =
                (android.net.wifi.WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return;
        multicastLock = wifi.createMulticastLock("syraren_localwifi");
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();
    }

    private void releaseMulticastLock() {
        android.net.wifi.WifiManager.MulticastLock l = multicastLock;
        multicastLock = null;
        if (l != null && l.isHeld()) {
            try { l.release(); } catch (Exception ignored) {}
        }
    }

    // ─── Internal connection wrapper ──────────────────────────────────────

    private class ClientConnection {
        /**
         * One accepted peer. All writers share its output stream under a lock, and start() runs
         * the reader thread that dispatches frames under this endpointId.
         */
        final String endpointId;
        final Socket socket;
        final DataOutputStream out;

        ClientConnection(String endpointId, Socket socket) throws IOException {
            this.endpointId = endpointId;
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        /**
         * The reader thread owns cleanup: whether the loop ends by read error, bad length or a
         * close from elsewhere, the finally block closes the socket, removes the entry and sends
         * disconnected.
         */
        void start() {
            new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (!socket.isClosed()) {
                        byte frameType = in.readByte();
                        int length = in.readInt();
                        if (length < 0 || length > MAX_FRAME_SIZE) throw new IOException("invalid frame length " + length);
                        byte[] data = new byte[length];
                        in.readFully(data);
                        dispatchFrame(frameType, data, endpointId);
                    }
                } catch (IOException e) {
                    // Errors caused by a deliberate close are expected and not logged.
                    if (!socket.isClosed()) Log.w(TAG, "Read error from " + endpointId, e);
                } finally {
                    close();
                    clients.remove(endpointId);
                    notifyDisconnected(endpointId);
                }
            }, "LocalWifi-peer-" + endpointId).start();
        }

        /**
         * Called from audio and plugin threads at once; the lock on out keeps each frame whole.
         */
        void write(byte[] frame) {
            try {
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                Log.w(TAG, "Write to " + endpointId + " failed", e);
                // Closing on a failed write makes the reader thread fail too, so the peer is
                // removed through the one cleanup path in start().
                close();
            }
        }

        /**
         * Closes only the socket; removing the map entry and sending the event are left to the
         * reader thread.
         */
        void close() {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    // ─── Helper methods ────────────────────────────────────────────────────

    private boolean checkWifiConnected() {
        // A missing service, network or capabilities object, or any exception, gives false.
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            Log.w(TAG, "checkWifiConnected error", e);
            return false;
        }
    }

    private String getLocalIpAddress() {
        try {
            // Returns the first IPv4 address found on the first up, non-loopback interface, in
            // enumeration order; with several networks active, that order decides which address is
            // used.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return null;
            for (NetworkInterface intf : Collections.list(interfaces)) {
                if (!intf.isUp() || intf.isLoopback()) continue;
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    String ip = addr.getHostAddress();
                    // IPv6 text forms contain ':', so only dotted IPv4 strings pass.
                    if (ip != null && ip.contains(".") && !ip.contains(":")) return ip;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static char roomTypeChar(String roomType) {
        // Any value other than exactly broadcast, including null, maps to w.
        return "broadcast".equals(roomType) ? 'b' : 'w';
    }

    private static String roomTypeFromChar(char c) {
        // Reverses roomTypeChar for the two letters the service-name pattern allows.
        return c == 'b' ? "broadcast" : "walkie";
    }

    /**
     * ByteBuffer writes the length big-endian, matching readInt on the receiver; e.g. 320 PCM
     * bytes become a 325-byte frame starting 01 00 00 01 40. Receivers reject any length above
     * 65536, which ends that connection.
     */
    private byte[] encodeAudioFrame(byte[] audioData) {
        ByteBuffer buf = ByteBuffer.allocate(1 + 4 + audioData.length);
        buf.put(FRAME_AUDIO);
        buf.putInt(audioData.length);
        buf.put(audioData);
        return buf.array();
    }

    private byte[] encodeJsonFrame(String json) {
        // The length counts UTF-8 bytes, not characters, so "é" gives a length of 2.
        byte[] utf8 = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(1 + 4 + utf8.length);
        buf.put(FRAME_JSON);
        buf.putInt(utf8.length);
        buf.put(utf8);
        return buf.array();
    }

    /**
     * A missing n attribute, or any exception while reading attributes, gives an empty name.
     */
    private static String extractRoomNameAttribute(android.net.nsd.NsdServiceInfo info) {
        try {
            byte[] nameBytes = info.getAttributes().get("n");
            if (nameBytes != null) return new String(nameBytes, StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
        return "";
    }

    // ─── Event Emit Helpers ────────────────────────────────────────────────

    private void notifyConnectionResult(String endpointId, boolean success, String roomType, String roomName) {
        // A null roomType or roomName is left out of the event; only a successful joiner connect
        // includes both.
        JSObject event = new JSObject();
        event.put("endpointId", endpointId);
        event.put("success", success);
        if (roomType != null) event.put("roomType", roomType);
        if (roomName != null) event.put("roomName", roomName);
        notifyListeners("connectionResult", event);
    }

    private void notifyPayloadReceived(String endpointId, String data) {
        JSObject event = new JSObject();
        event.put("endpointId", endpointId);
        event.put("data", data);
        notifyListeners("payloadReceived", event);
    }

    /**
     * Sent for host-side peers by their reader threads, and for the joiner's one connection as
     * wifi-master.
     */
    private void notifyDisconnected(String endpointId) {
        JSObject event = new JSObject();
        event.put("endpointId", endpointId);
        notifyListeners("disconnected", event);
    }

    /**
     * roomName is empty for BLE sightings and for NSD services without an n attribute.
     */
    private void notifyRoomFound(String id, String roomCode, String roomType, String roomName) {
        JSObject event = new JSObject();
        event.put("id", id);
        event.put("roomCode", roomCode);
        event.put("roomType", roomType);
        event.put("roomName", roomName);
        notifyListeners("roomFound", event);
    }

    private void notifyRoomLost(String id) {
        JSObject event = new JSObject();
        event.put("id", id);
        notifyListeners("roomLost", event);
    }
}
