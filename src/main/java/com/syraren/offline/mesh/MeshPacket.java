package com.syraren.offline.mesh;

public final class MeshPacket {

    // ---- Binary Protocol Constants ----
    public static final byte[] MAGIC = {0x53, 0x4D, 0x4D, 0x48};   // "SMMH" — packets NOT starting with this are ignored
    public static final byte VERSION = 1;                            // Protocol version; receiver rejects unknown versions

    public static final byte TYPE_AUDIO = 0x01;                      // Audio packet
    public static final byte TYPE_TX_END = 0x02;                     // Transmission end marker
    public static final byte TYPE_HELLO = 0x03;                      // Peer announcement

    // ---- Fields ----
    public final byte version;          // Protocol version
    /**
     * Decode does not check this field, so any byte value can arrive.
     */
    public final byte type;             // One of TYPE_AUDIO, TYPE_TX_END, or TYPE_HELLO
    /**
     * Must fit in 64 UTF-8 bytes, or encode returns null.
     */
    public final String channelId;      // Channel identifier

    /**
     * Must be exactly 16 bytes, because the codec writes and reads it with no length prefix.
     */
    public final byte[] packetId;       // 16-byte packet id; used for deduplication
    public final byte[] sourceNodeId;   // 16-byte id of the node that originated this packet

    public final long sequenceNumber;   // Per-source sequence counter
    /**
     * Travels as one unsigned byte, so 0-255 round-trips and 256 arrives as 0.
     */
    public final int hopCount;          // Incremented on each relay hop

    /**
     * Also one unsigned byte on the wire, so -1 encodes as 255.
     */
    public final int ttl;               // Time-to-live: decremented by 1 per relay hop
    public final byte[] payload;        // Raw packet payload

    public static final int MAX_TTL = 5;  // Maximum number of hops

    /**
     * No validation or copying happens here. The arrays are kept by reference.
     */
    public MeshPacket(byte version, byte type, String channelId,
                      byte[] packetId, byte[] sourceNodeId,
                      long sequenceNumber, int hopCount, int ttl,
                      byte[] payload) {
        this.version = version;
        this.type = type;
        this.channelId = channelId;
        this.packetId = packetId;
        this.sourceNodeId = sourceNodeId;
        this.sequenceNumber = sequenceNumber;
        this.hopCount = hopCount;
        this.ttl = ttl;
        this.payload = payload;
    }

    // ---- Magic Byte Check ----
    /**
     * Checks whether the first 4 bytes of data match the 'SMMH' protocol magic.
     *
     * @param data raw received bytes
     * @return true if data starts with [0x53, 0x4D, 0x4D, 0x48]
     */
    public static boolean isMagic(byte[] data) {
        // Null input and input shorter than 4 bytes return false. Decode relies on this before
        // reading data.length.
        return data != null
                && data.length >= 4
                && data[0] == MAGIC[0]
                && data[1] == MAGIC[1]
                && data[2] == MAGIC[2]
                && data[3] == MAGIC[3];
    }

    /**
     * Creates a relayed copy of this packet with hopCount incremented and ttl decremented.
     *
     * @return new MeshPacket with hopCount+1 and ttl-1, all other fields identical
     */
    public MeshPacket relayed() {
        // The new packet shares the packetId, sourceNodeId and payload arrays with this one. ttl
        // is not clamped, so relaying at ttl 0 gives -1.
        return new MeshPacket(
                version, type, channelId, packetId, sourceNodeId,
                sequenceNumber, hopCount + 1, ttl - 1, payload
        );
    }
}
