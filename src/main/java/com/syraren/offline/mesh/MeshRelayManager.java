package com.syraren.offline.mesh;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.syraren.offline.AudioPacket;
import com.syraren.offline.AudioRouter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

/**
 * Central mesh relay coordinator for multi-hop relay.
 *
 * ── Design ────────────────────────────────────────────────────────────────
 * • Singleton – one instance per process.
 *
 * • Transport is abstracted via the Transport interface:
 *
 *     setTransport() registers the send target.
 *
 *     onNetworkPacket() is called with each raw payload received from
 *     the transport.
 *
 * • onLocalAudioFrame() is called when local TX produces an audio chunk.
 *
 * • onLocalTxEnd() is called when the local PTT is released.
 *
 * • Received audio and end-of-stream packets are re-serialized as
 *   AudioPacket frames and pushed to AudioRouter.
 */
public final class MeshRelayManager {

    /**
     * Log tag shared by every message from this class.
     */
    private static final String TAG = "MeshRelay";

    // ── Singleton ─────────────────────────────────────────────────────────

    private static volatile MeshRelayManager instance;

    /**
     * Double-checked locking. The volatile field keeps a second thread from seeing a partly built
     * instance, and the lock keeps a second relay thread from starting.
     */
    public static MeshRelayManager getInstance() {
        if (instance == null) {
            synchronized (MeshRelayManager.class) {
                if (instance == null) instance = new MeshRelayManager();
            }
        }
        return instance;
    }

    // ── Transport abstraction ─────────────────────────────────────────────

    /**
     * Thin abstraction over the actual network transport.  The active
     * transport registers itself via setTransport().
     */
    public interface Transport {
        /** Returns live list of connected peer endpoint IDs. */
        List<String> connectedPeers();
        /** Sends pre-encoded binary payload to a single endpoint. */
        void sendToEndpoint(String endpointId, byte[] payload);
    }

    /**
     * Static and volatile so a transport can register before the singleton exists. Every user
     * copies it into a local once, so a concurrent swap can't change the target partway through a
     * loop.
     */
    private static volatile Transport transport;

    public static void setTransport(Transport t) {
        transport = t;
    }

    // ── Fields ────────────────────────────────────────────────────────────

    // Periodic HELLO sender
    private ScheduledExecutorService helloScheduler;

    // Active state
    private volatile String channelId;
    /**
     * Only the first 16 bytes are used as the node identity (32 hex chars); a shorter array gives
     * a shorter hex id.
     */
    private volatile byte[] localNodeId;
    private volatile String localNickname = "";
    private final AtomicBoolean active = new AtomicBoolean(false);

    // Sequence counter for origin packets
    private final AtomicLong sequence = new AtomicLong(0);

    // ── De-duplication ────────────────────────────────────────────────────
    private final SeenPacketCache seenCache = new SeenPacketCache();

    // ── Metrics ───────────────────────────────────────────────────────────
    public final MeshMetrics metrics = new MeshMetrics();

    // ── Peer topology ─────────────────────────────────────────────────────
    private static final long TOPOLOGY_EXPIRY_MS = 15_000L;

    private static final class TopologyEntry {
        final String nickname;
        final java.util.Set<String> neighborNodeHexIds;
        final long seenAtMs;
        TopologyEntry(String nickname, java.util.Set<String> neighborIds, long seenAtMs) {
            this.nickname = nickname;
            // Copied into an unmodifiable set so the topology snapshot can't change after it is
            // stored.
            this.neighborNodeHexIds = java.util.Collections.unmodifiableSet(new java.util.HashSet<>(neighborIds));
            this.seenAtMs = seenAtMs;
        }
    }

    // Keyed by 32-char node hex id
    private final ConcurrentHashMap<String, TopologyEntry> topologyStore = new ConcurrentHashMap<>();

    // ── Relay queue ───────────────────────────────────────────────────────
    private static final int RELAY_QUEUE_SIZE = 120;

    private static final class RelayTask {
        final byte[] encoded;
        final String excludeEndpoint;
        RelayTask(byte[] encoded, String excludeEndpoint) {
            this.encoded = encoded;
            this.excludeEndpoint = excludeEndpoint;
        }
    }

    /**
     * Bounded to 120 frames. When it is full, enqueueRelay drops the oldest frame instead of
     * blocking the receive path.
     */
    private final ArrayBlockingQueue<RelayTask> relayQueue = new ArrayBlockingQueue<>(RELAY_QUEUE_SIZE);
    /**
     * Starts true because the constructor starts the relay thread. init checks this flag to decide
     * whether it must start a new thread.
     */
    private final AtomicBoolean relayRunning = new AtomicBoolean(true);
    private Thread relayThread;

    // ── Constructor ───────────────────────────────────────────────────────

    private MeshRelayManager() {
        // The relay thread starts with the singleton, so frames can be queued before init runs.
        relayThread = new Thread(this::relayLoop, "MeshRelay-sender");
        relayThread.setDaemon(true);
        relayThread.start();
    }

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Called once when the mesh session starts.
     *
     * @param channelId     channel identifier; packets from other channels are dropped
     * @param localNodeId   local node id (16 bytes are used)
     * @param localNickname display name advertised in HELLO packets (may be null)
     */
    public void init(String channelId, byte[] localNodeId, String localNickname) {
        this.channelId     = channelId;
        this.localNodeId   = localNodeId;
        this.localNickname = localNickname != null ? localNickname : "";
        // Per-session state is reset so packet ids, sequence numbers and topology from an earlier
        // session don't carry over.
        seenCache.clear();
        metrics.reset();
        sequence.set(0);
        endpointNodeHexMap.clear();
        topologyStore.clear();

        // The thread is only restarted after deactivate or shutdown set the flag false. On the
        // first init the constructor's thread is still running, so no second thread starts.
        if (!relayRunning.getAndSet(true)) {
            relayQueue.clear();
            relayThread = new Thread(this::relayLoop, "MeshRelay-sender");
            relayThread.setDaemon(true);
            relayThread.start();
        }

        active.set(true);

        // Stops any earlier scheduler so a repeated init doesn't send HELLOs twice as often.
        if (helloScheduler != null) helloScheduler.shutdownNow();
        helloScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MeshRelay-hello");
            t.setDaemon(true);
            return t;
        });
        // The first HELLO goes out after 1 s, then every 3 s, e.g. at 1, 4 and 7 s.
        helloScheduler.scheduleAtFixedRate(this::sendHello, 1, HELLO_INTERVAL_S, TimeUnit.SECONDS);

        Log.i(TAG, "init: channel=" + channelId + " nick=" + this.localNickname);
    }

    /** Called when mesh session ends. */
    public void deactivate() {
        active.set(false);
        // Clearing the flag and interrupting take() makes relayLoop exit. A later init sees the
        // flag false and starts a fresh thread.
        relayRunning.set(false);
        if (relayThread != null) { relayThread.interrupt(); relayThread = null; }
        if (helloScheduler != null) { helloScheduler.shutdownNow(); helloScheduler = null; }
        relayQueue.clear();
        Log.i(TAG, "deactivated");
    }

    public boolean isActive() {
        return active.get();
    }

    /**
     * Called when the LOCAL device transmits an audio frame.
     * Encodes it as an audio packet (type 1) and floods it to all directly
     * connected peers.
     *
     * @param audioFrame raw audio bytes
     */
    public void onLocalAudioFrame(byte[] audioFrame) {
        if (!active.get() || channelId == null || localNodeId == null) return;

        // Marking our own id as seen makes copies that peers echo back get dropped as duplicates.
        byte[] packetId = MeshPacketCodec.generatePacketId();
        MeshPacket pkt = new MeshPacket(
            MeshPacket.VERSION, MeshPacket.TYPE_AUDIO,
            channelId, packetId, localNodeId,
            sequence.getAndIncrement(),
            0, MAX_TTL, audioFrame
        );
        seenCache.markSeen(packetId);
        metrics.packetsTx.incrementAndGet();

        byte[] encoded = MeshPacketCodec.encode(pkt);
        if (encoded == null) return;

        Transport t = transport;
        if (t == null) return;
        // Local frames go straight to every peer, not through the relay queue.
        for (String endpoint : t.connectedPeers()) {
            t.sendToEndpoint(endpoint, encoded);
        }
    }

    /**
     * Called when the LOCAL PTT is released.
     * Sends an end-of-stream packet (type 2) so recipients close this
     * sender's stream.
     */
    public void onLocalTxEnd() {
        if (!active.get() || channelId == null || localNodeId == null) return;

        byte[] packetId = MeshPacketCodec.generatePacketId();
        MeshPacket pkt = new MeshPacket(
            MeshPacket.VERSION, MeshPacket.TYPE_TX_END,
            channelId, packetId, localNodeId,
            sequence.getAndIncrement(),
            0, MAX_TTL, null
        );
        seenCache.markSeen(packetId);

        byte[] encoded = MeshPacketCodec.encode(pkt);
        if (encoded == null) return;

        Transport t = transport;
        if (t == null) return;
        for (String endpoint : t.connectedPeers()) {
            t.sendToEndpoint(endpoint, encoded);
        }
    }

    /**
     * Called when a raw binary payload is received from the transport.
     *
     * This is the single entry point for incoming mesh traffic from any
     * transport.  Responsible for:
     *   decode → channel filter → dedup → metrics → dispatch (audio → AudioRouter)
     *   → TTL check → re-queue for relay.
     *
     * @param data       raw payload bytes from the transport
     * @param sourceId   transport-level endpoint ID of the sender
     */
    public void onNetworkPacket(byte[] data, String sourceId) {
        MeshPacket pkt = MeshPacketCodec.decode(data);
        if (pkt == null) return;

        if (pkt.version != MeshPacket.VERSION) {
            return;
        }

        if (channelId == null || !channelId.equals(pkt.channelId)) {
            metrics.channelMismatch.incrementAndGet();
            return;
        }
        // After deactivate nothing more is played or queued for relay.
        if (!active.get()) return;

        // Always map sourceId → node identity (even for duplicates) so relay topology stays current.
        String senderHexId32 = bytesToHex(pkt.sourceNodeId, 16);
        // Runs before the duplicate check, so even a duplicate keeps the endpoint-to-node mapping
        // current. sendHello and getMeshTopology resolve direct peers through this map.
        endpointNodeHexMap.put(sourceId, senderHexId32);

        // De-duplication — atomic check-and-mark
        if (!seenCache.markSeenIfNew(pkt.packetId)) {
            metrics.duplicatesDropped.incrementAndGet();
            return;
        }
        metrics.packetsRx.incrementAndGet();

        // Dispatch by packet type: 1 = audio, 2 = end of stream, 3 = HELLO
        if (pkt.type == MeshPacket.TYPE_AUDIO && pkt.payload != null) {
            // Convert to AudioPacket binary frame (packetType=1) and hand to AudioRouter.
            String hexId = bytesToHex(pkt.sourceNodeId, 8);
            byte[] audioAu = AudioPacket.serialize(
                    hexId, (int)(pkt.sequenceNumber & 0x7FFFFFFFL),
                    System.currentTimeMillis(), AudioPacket.TYPE_AUDIO, pkt.payload);
            AudioRouter.receive(audioAu, sourceId);
        } else if (pkt.type == MeshPacket.TYPE_TX_END) {
            // Signal end-of-stream to AudioRouter (packetType=2).
            byte[] eosAu = AudioPacket.serialize(bytesToHex(pkt.sourceNodeId, 8), 0, 0, AudioPacket.TYPE_TX_END, null);
            AudioRouter.receive(eosAu, sourceId);
        } else if (pkt.type == MeshPacket.TYPE_HELLO) {
            handleHello(pkt);
        }

        // TTL: skip relay if exhausted
        if (pkt.ttl <= 0) {
            metrics.ttlExpired.incrementAndGet();
            return;
        }

        // Encode the relayed packet and enqueue.
        byte[] relayedEncoded = MeshPacketCodec.encode(pkt.relayed());
        if (relayedEncoded == null) return;
        // The sender's endpoint is excluded so the frame isn't sent straight back.
        enqueueRelay(relayedEncoded, sourceId);
    }

    /** Shuts down the relay thread. */
    public void shutdown() {
        relayRunning.set(false);
        if (relayThread != null) relayThread.interrupt();
        if (helloScheduler != null) helloScheduler.shutdownNow();
    }

    // ── Topology ──────────────────────────────────────────────────────────

    public JSObject getMeshTopology() {
        long now = System.currentTimeMillis();
        JSObject result = new JSObject();

        String localHex = localNodeId != null ? bytesToHex(localNodeId, 16) : "";
        result.put("localNodeId", localHex);

        Map<String, TopologyEntry> liveEntries = new HashMap<>();
        for (Map.Entry<String, TopologyEntry> e : topologyStore.entrySet()) {
            // Expired entries stay in the store and are only filtered here; they are replaced when
            // that node's next HELLO arrives. At the 3 s HELLO interval, 15 s allows about five
            // missed HELLOs.
            if ((now - e.getValue().seenAtMs) <= TOPOLOGY_EXPIRY_MS) {
                liveEntries.put(e.getKey(), e.getValue());
            }
        }

        // Extract current direct-peer node IDs in one pass
        java.util.Set<String> directPeerNodeHexIds = new java.util.HashSet<>();
        Transport t = transport;
        if (t != null) {
            for (String endpoint : t.connectedPeers()) {
                String nodeId = endpointNodeHexMap.get(endpoint);
                if (nodeId != null) directPeerNodeHexIds.add(nodeId);
            }
        }

        // Nodes
        JSONArray nodes = new JSArray();
        if (!localHex.isEmpty()) {
            JSObject self = new JSObject();
            self.put("nodeId", localHex);
            self.put("nickname", localNickname);
            nodes.put(self);
        }
        for (Map.Entry<String, TopologyEntry> e : liveEntries.entrySet()) {
            JSObject n = new JSObject();
            n.put("nodeId", e.getKey());
            n.put("nickname", e.getValue().nickname);
            nodes.put(n);
        }
        result.put("nodes", nodes);

        // Edges — built from two live structures:
        //   1. Direct peer connections (local node → each currently-connected peer
        //      that has a live TopologyEntry).
        //   2. HELLO-reported neighbor lists (intermediate nodes, multi-hop links).
        // Each graph edge is added once regardless of which side observed it first.
        java.util.Set<String> visitedUndirectedEdges = new java.util.HashSet<>();
        JSArray edges = new JSArray();

        // 1. Direct peer edges
        for (String peerHex : directPeerNodeHexIds) {
            // A connected peer gets an edge only after one of its HELLOs has arrived within the
            // last 15 s. A mapped endpoint alone is not enough.
            if (liveEntries.containsKey(peerHex) || peerHex.equals(localHex)) {
                addEdge(edges, visitedUndirectedEdges, localHex, peerHex);
            }
        }

        // 2. HELLO-reported neighbor edges
        for (Map.Entry<String, TopologyEntry> e : liveEntries.entrySet()) {
            String fromHex = e.getKey();
            for (String toHex : e.getValue().neighborNodeHexIds) {
                // Only include neighbor edges where the "to" node is visible
                if (liveEntries.containsKey(toHex) || toHex.equals(localHex)) {
                    addEdge(edges, visitedUndirectedEdges, fromHex, toHex);
                }
            }
        }
        result.put("edges", edges);

        return result;
    }

    private static void addEdge(JSArray edges, java.util.Set<String> visited,
                                String fromHex, String toHex) {
        // Sorting the pair makes A-B and B-A share one key. For example "0f" and "a1" both give
        // "0f-a1". The first direction seen is the one reported.
        String undirected = fromHex.compareTo(toHex) < 0
            ? fromHex + "-" + toHex
            : toHex + "-" + fromHex;
        if (visited.add(undirected)) {
            JSObject edge = new JSObject();
            edge.put("from", fromHex);
            edge.put("to", toHex);
            edges.put(edge);
        }
    }

    private void handleHello(MeshPacket pkt) {
        byte[] p = pkt.payload;
        if (p == null || p.length < 1) return;
        // The length is one unsigned byte, 0 to 255. The sender truncates nicknames to fit.
        int nickLen = p[0] & 0xFF;
        if (1 + nickLen > p.length) return;
        String nickname = new String(p, 1, nickLen, StandardCharsets.UTF_8);
        int neighborBytes = p.length - 1 - nickLen;
        // Trailing bytes that don't fill a whole 16-byte id are ignored. For example, 40 neighbor
        // bytes give 2 ids.
        int count = neighborBytes / 16;
        java.util.Set<String> neighbors = new java.util.HashSet<>();
        for (int i = 0; i < count; i++) {
            byte[] neighborId = new byte[16];
            System.arraycopy(p, 1 + nickLen + i * 16, neighborId, 0, 16);
            neighbors.add(bytesToHex(neighborId, 16));
        }
        String nodeHex32 = bytesToHex(pkt.sourceNodeId, 16);
        topologyStore.put(nodeHex32, new TopologyEntry(nickname, neighbors, System.currentTimeMillis()));
        Log.d(TAG, "HELLO from " + nickname + " neighbors=" + count);
    }

    private static byte[] hexToBytes(String hex) {
        // Returns null for odd lengths. The map values passed in come from bytesToHex, so they
        // always parse.
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private void sendHello() {
        if (!active.get() || channelId == null || localNodeId == null) return;
        Transport t = transport;
        if (t == null) return;

        List<String> peerEndpoints = t.connectedPeers();
        // No HELLO is built when there are no peers to receive it.
        if (peerEndpoints.isEmpty()) return;

        byte[] nickBytes = localNickname.getBytes(StandardCharsets.UTF_8);
        if (nickBytes.length > 255) nickBytes = java.util.Arrays.copyOf(nickBytes, 255);

        // Resolve direct peers to node IDs via the endpoint→nodeId map.
        // Entries are populated on the first received packet from each peer,
        // so peers that have sent at least one message appear here immediately.
        List<byte[]> directPeerNodeIds = new ArrayList<>();
        for (String endpoint : peerEndpoints) {
            String nodeHex = endpointNodeHexMap.get(endpoint);
            if (nodeHex != null) {
                byte[] nodeIdBytes = hexToBytes(nodeHex);
                if (nodeIdBytes != null) directPeerNodeIds.add(nodeIdBytes);
            }
        }

        // Payload: [nickLen][nickname bytes][16-byte neighbor ids...]
        byte[] payload = new byte[1 + nickBytes.length + directPeerNodeIds.size() * 16];
        payload[0] = (byte)(nickBytes.length & 0xFF);
        System.arraycopy(nickBytes, 0, payload, 1, nickBytes.length);
        int offset = 1 + nickBytes.length;
        for (byte[] nodeIdBytes : directPeerNodeIds) {
            System.arraycopy(nodeIdBytes, 0, payload, offset, 16);
            offset += 16;
        }

        byte[] packetId = MeshPacketCodec.generatePacketId();
        MeshPacket pkt = new MeshPacket(
            MeshPacket.VERSION, MeshPacket.TYPE_HELLO,
            channelId, packetId, localNodeId,
            sequence.getAndIncrement(), 0, HELLO_TTL, payload
        );
        seenCache.markSeen(packetId);
        byte[] encoded = MeshPacketCodec.encode(pkt);
        if (encoded == null) return;
        for (String endpoint : peerEndpoints) {
            t.sendToEndpoint(endpoint, encoded);
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────

    /** Maps transport-level endpoint → last-seen nodeId (hex, 32 chars). */
    private final ConcurrentHashMap<String, String> endpointNodeHexMap = new ConcurrentHashMap<>();

    private static final int HELLO_INTERVAL_S = 3;
    private static final int HELLO_TTL        = 2;

    private static final int MAX_TTL = 5;

    /** Relay thread: sends already-encoded frames to all peers except the source. */
    private void relayLoop() {
        while (relayRunning.get()) {
            try {
                RelayTask task = relayQueue.take();
                Transport t = transport;
                // A frame dequeued while no transport is set is discarded.
                if (t == null) continue;
                for (String endpoint : t.connectedPeers()) {
                    if (!endpoint.equals(task.excludeEndpoint)) {
                        t.sendToEndpoint(endpoint, task.encoded);
                    }
                }
                metrics.packetsRelayed.incrementAndGet();
            } catch (InterruptedException e) {
                // The interrupt status is restored before exiting so the thread ends cleanly after
                // deactivate or shutdown.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                Log.w(TAG, "relay error: " + e.getMessage());
            }
        }
    }

    /** Enqueue a pre-encoded frame for relay, dropping oldest if queue is full. */
    private void enqueueRelay(byte[] encoded, String excludeEndpoint) {
        RelayTask task = new RelayTask(encoded, excludeEndpoint);
        if (!relayQueue.offer(task)) {
            // Removes the oldest queued frame to make room, and counts it as an overflow.
            relayQueue.poll();
            metrics.queueOverflow.incrementAndGet();
            relayQueue.offer(task);
        }
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    private static String bytesToHex(byte[] bytes, int count) {
        // Converts at most count bytes. For example {0x0A, 0xF3} gives "0af3".
        int len = Math.min(bytes.length, count);
        char[] hex = new char[len * 2];
        for (int i = 0; i < len; i++) {
            // The mask drops the sign bits that >> copies in from negative bytes.
            hex[i * 2]     = HEX_CHARS[(bytes[i] >> 4) & 0xF];
            hex[i * 2 + 1] = HEX_CHARS[bytes[i]        & 0xF];
        }
        return new String(hex);
    }
}
