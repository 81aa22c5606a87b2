/*
 * Encodes and decodes audio frames made of a fixed 28-byte big-endian header plus a payload.
 * serialize writes the layout and parse reads it back, returning null instead of throwing on bad
 * input. Both sides share the magic, the version and the 4096-byte payload cap, so any frame built
 * by serialize passes every check in parse.
 */
package com.syraren.offline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Builds/parses SyraRen audio frames.
 *
 * <p>On-wire layout (big-endian):
 * <pre>
 *   [4B]  Magic "SMAU"
 *   [1B]  Protocol version (0x01)
 *   [1B]  Type (0x01 = AUDIO, 0x02 = TX_END)
 *   [8B]  Sender hash (UTF-8, zero-padded)
 *   [4B]  Sequence number
 *   [8B]  Timestamp (ms)
 *   [2B]  Payload length
 *   [NB]  Payload bytes
 * </pre>
 * Total header: 28 bytes.
 */
public final class AudioPacket {

    public static final byte[] MAGIC = {'S', 'M', 'A', 'U'};
    public static final byte   VERSION        = 1;
    /**
     * 4 magic + 1 version + 1 type + 8 sender + 4 sequence + 8 timestamp + 2 length = 28.
     */
    public static final int    HEADER_SIZE    = 28;
    public static final int    MAX_PAYLOAD_SIZE = 4096;

    public static final byte TYPE_AUDIO = 0x01;
    public static final byte TYPE_TX_END = 0x02;

    public static final class Parsed {
        public byte    type;
        public String  senderHash;
        public int     sequence;
        public long    timestampMs;
        public byte[]  payload;
    }

    private AudioPacket() {}

    public static boolean isMagic(byte[] data) {
        if (data == null || data.length < MAGIC.length) return false;
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) return false;
        }
        return true;
    }

    /** Returns {@code null} for malformed or wrong-version packets. */
    public static Parsed parse(byte[] data) {
        // isMagic already rejects null or arrays shorter than the magic, so this length check only
        // has to cover the rest of the header.
        if (!isMagic(data) || data.length < HEADER_SIZE) return null;

        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        buf.position(MAGIC.length);

        byte version = buf.get();
        if (version != VERSION) return null;

        Parsed out = new Parsed();
        out.type = buf.get();

        byte[] hashBytes = new byte[8];
        buf.get(hashBytes);
        // Zero padding written by serialize is stripped here, and surrounding whitespace is
        // trimmed, so a two-byte hash ab comes back as ab rather than followed by six NUL
        // characters.
        out.senderHash = new String(hashBytes, StandardCharsets.UTF_8)
                .trim()
                .replace("\0", "");

        out.sequence    = buf.getInt();
        out.timestampMs = buf.getLong();

        // The mask reads the two bytes as unsigned, 0 to 65535. A length field of 0x8000 becomes
        // 32768 and is rejected by the cap instead of turning negative.
        int payloadLen = buf.getShort() & 0xFFFF;
        if (payloadLen > MAX_PAYLOAD_SIZE) return null;
        if (buf.remaining() < payloadLen) return null;

        // A zero-length payload leaves payload null rather than holding an empty array.
        if (payloadLen > 0) {
            out.payload = new byte[payloadLen];
            buf.get(out.payload);
        }

        return out;
    }

    public static byte[] serialize(
            String senderHash,
            int sequence,
            long timestampMs,
            byte type,
            byte[] payload) {

        byte[] senderBytes = (senderHash != null)
                ? senderHash.getBytes(StandardCharsets.UTF_8)
                : new byte[0];

        // A hash longer than 8 UTF-8 bytes is cut to its first 8 bytes, and a shorter one is
        // right-padded with zeros.
        byte[] senderNormalized = new byte[8];
        System.arraycopy(senderBytes, 0, senderNormalized, 0,
                Math.min(senderBytes.length, 8));

        int payloadLen = (payload != null) ? payload.length : 0;
        if (payloadLen > MAX_PAYLOAD_SIZE) {
            throw new IllegalArgumentException(
                    "payload exceeds MAX_PAYLOAD_SIZE ("
                            + payloadLen + " > " + MAX_PAYLOAD_SIZE + ")");
        }
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + payloadLen).order(ByteOrder.BIG_ENDIAN);
        buf.put(MAGIC);
        buf.put(VERSION);
        buf.put(type);
        buf.put(senderNormalized);
        buf.putInt(sequence);
        buf.putLong(timestampMs);
        buf.putShort((short) (payloadLen & 0xFFFF));
        if (payload != null && payloadLen > 0) buf.put(payload);
        return buf.array();
    }
}
