package com.syraren.offline.mesh;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Static-only codec. The layout has 53 fixed bytes plus the channel ID and the payload.
 */
public final class MeshPacketCodec {

    private MeshPacketCodec() {}

    // ---- Encode ----
    /**
     * Serializes a MeshPacket into a binary byte[] ready for transmission.
     * Uses big-endian byte order.
     *
     * @param packet the MeshPacket to encode
     * @return byte[] wire-format, or null if packet is invalid
     */
    public static byte[] encode(MeshPacket packet) {
        // Channel ID is UTF-8 encoded; maximum 64 bytes
        byte[] channelBytes = packet.channelId != null
                ? packet.channelId.getBytes(StandardCharsets.UTF_8)
                : null;
        if (channelBytes == null) {
            return null;
        }
        // The limit counts bytes, not characters. 22 three-byte characters make 66 bytes and are
        // rejected.
        if (channelBytes.length > 64) {
            return null;
        }

        // A null payload is encoded as length 0. Example: channel "ops" (3 bytes) with a 100-byte
        // payload gives 53 + 3 + 100 = 156 bytes. There is no payload cap here, but decode rejects
        // payloads over 8192 bytes.
        int payloadLen = packet.payload != null ? packet.payload.length : 0;
        // Total = 4 magic + 1 ver + 1 type + 1 channelLen + channelLen + 16 pktId + 16 srcId + 8 seqNum + 1 hopCount + 1 ttl + 4 payloadLen + payloadLen

        ByteBuffer buf = ByteBuffer.allocate(4 + 1 + 1 + 1 + channelBytes.length + 16 + 16 + 8 + 1 + 1 + 4 + payloadLen);
        buf.order(ByteOrder.BIG_ENDIAN);  // Network byte order — receiver reads MSB first

        // Write magic header for packet identification
        buf.put(MeshPacket.MAGIC);                    // 4 bytes: 'S','M','M','H'
        buf.put(packet.version);                      // 1 byte:  protocol version
        buf.put(packet.type);                         // 1 byte:  message type

        // Channel ID length-prefixed to allow variable-length channel IDs
        buf.put((byte) channelBytes.length);          // 1 byte:  channel ID string length
        buf.put(channelBytes);                        // N bytes: channel ID UTF-8

        // IDs are raw bytes — 16 bytes each, no length prefix needed (fixed size)
        buf.put(packet.packetId);                     // 16 bytes: packet id
        // Both IDs must be exactly 16 bytes. A longer array throws BufferOverflowException, and a
        // shorter one shifts every later field.
        buf.put(packet.sourceNodeId);                 // 16 bytes: source node id

        // Sequence number — 8 bytes big-endian
        buf.putLong(packet.sequenceNumber);           // 8 bytes: long

        // Hop count and TTL are single-byte routing metadata
        buf.put((byte) (packet.hopCount & 0xFF));     // 1 byte:  current hop count
        buf.put((byte) (packet.ttl & 0xFF));          // 1 byte:  time-to-live remaining

        // Payload length-prefixed to handle variable-size payloads
        buf.putInt(payloadLen);                       // 4 bytes: payload byte length
        if (payloadLen > 0) {
            buf.put(packet.payload);                  // N bytes: raw packet payload
        }

        // The array is exactly filled only when both IDs are 16 bytes.
        return buf.array();
    }

    // ---- Decode ----
    /**
     * Deserializes a binary byte[] into a MeshPacket.
     * Validates magic header, version, and all field lengths before constructing.
     *
     * @param data raw received bytes
     * @return a valid MeshPacket, or null if data is shorter than minimum size or has wrong magic/version
     */
    public static MeshPacket decode(byte[] data) {
        // Step 1 — Magic check: quickly drop anything that isn't SyraRen traffic
        if (!MeshPacket.isMagic(data)) return null;

        // Step 2 — Minimum size check: header is at least 4+1+1+1+0+16+16+8+1+1+4+0 = 53 bytes
        if (data.length < 53) {
            return null;
        }

        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buf).position(4); // skip 4-byte magic header

        // Step 3 — Version gate: reject any version this code doesn't understand
        byte version = buf.get();
        // Only a byte equal to VERSION is accepted.
        if (version != MeshPacket.VERSION) {
            return null;
        }

        // Any byte is accepted as type. Callers must handle unknown values.
        byte type = buf.get();           // TYPE_AUDIO / TYPE_TX_END / TYPE_HELLO

        // Read channel ID: length-prefixed string
        int channelLen = buf.get() & 0xFF; // unsigned byte
        // 7 bytes have been read at this point. A 53-byte packet with channel length 0 leaves
        // exactly 46, while channel length 5 needs 51.
        if (channelLen > 64 || buf.remaining() < channelLen + 46) return null; // 16+16+8+1+1+4=46 bytes minimum

        byte[] channelBytes = new byte[channelLen];
        buf.get(channelBytes);
        // Invalid UTF-8 is replaced with U+FFFD rather than rejected.
        String channelId = new String(channelBytes, StandardCharsets.UTF_8);

        // Read 16-byte packetId
        byte[] packetId = new byte[16];
        buf.get(packetId);

        // Read 16-byte sourceNodeId
        byte[] sourceNodeId = new byte[16];
        buf.get(sourceNodeId);

        // Read 8-byte big-endian sequence number
        long sequenceNumber = buf.getLong();

        // Read routing metadata bytes (masked to unsigned range 0-255)
        int hopCount = buf.get() & 0xFF;
        int ttl = buf.get() & 0xFF;

        // Read length-prefixed payload; sanity-cap at 8 KB to prevent OOM
        int payloadLen = buf.getInt();
        // Bytes after the payload are never read or checked.
        if (payloadLen < 0 || payloadLen > 8192 || buf.remaining() < payloadLen) return null;

        // Only allocate payload bytes if nonzero length; otherwise payload is null
        byte[] payload = payloadLen > 0 ? new byte[payloadLen] : null;
        // A zero-length payload decodes as null, which encode writes back as length 0.
        if (payload != null) {
            buf.get(payload);
        }

        return new MeshPacket(version, type, channelId, packetId, sourceNodeId,
                sequenceNumber, hopCount, ttl, payload);
    }

    // ---- ID Helpers ----
    /**
     * Generates 16 random bytes (two random long values) used as packet id.
     * Uses ThreadLocalRandom for thread-safe randomness.
     *
     * @return 16-byte random array
     */
    public static byte[] generatePacketId() {
        // ByteBuffer defaults to big-endian, so the two longs fill bytes 0-7 and 8-15 in order.
        byte[] id = new byte[16];
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        ByteBuffer buf = ByteBuffer.wrap(id);
        buf.putLong(rng.nextLong()); // first 8 bytes
        buf.putLong(rng.nextLong()); // last 8 bytes
        return id;
    }

    /**
     * Converts a Java UUID string (standard format: "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx")
     * to a 16-byte array suitable for the wire format.
     *
     * @param uuid standard Java UUID string
     * @return 16-byte array of the UUID bytes
     */
    public static byte[] uuidToBytes(String uuid) {
        // Throws IllegalArgumentException for a malformed string and NullPointerException for
        // null.
        UUID parsed = UUID.fromString(uuid);         // parses the dash-separated UUID string
        ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
        // Bytes follow the hex digits in order. "00112233-4455-6677-8899-aabbccddeeff" yields 00
        // 11 22 ... ee ff.
        buf.putLong(parsed.getMostSignificantBits());    // first 8 bytes  (MSB)
        buf.putLong(parsed.getLeastSignificantBits());   // last 8 bytes   (LSB)
        return buf.array();
    }
}
