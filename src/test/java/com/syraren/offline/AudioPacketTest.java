/*
 * Pins the packet round trip and the checks that make parse refuse malformed input.
 */
package com.syraren.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AudioPacketTest {

    @Test
    public void roundTripCutsAndPadsTheSenderHash() {
        // The 11-character hash comes back cut to its first 8 characters, while 70000 (above
        // 65535) and a timestamp above 2^32 come back whole.
        byte[] wire = AudioPacket.serialize("abcdefghijk", 70000, 1234567890123L, AudioPacket.TYPE_AUDIO, new byte[] {1, 2, 3});
        // The wire length is the fixed header plus the payload, which is 3 bytes here.
        assertEquals(AudioPacket.HEADER_SIZE + 3, wire.length);
        AudioPacket.Parsed p = AudioPacket.parse(wire);
        assertEquals("abcdefgh", p.senderHash);
        assertEquals(70000, p.sequence);
        assertEquals(1234567890123L, p.timestampMs);
        assertArrayEquals(new byte[] {1, 2, 3}, p.payload);
        // A null hash parses back as an empty string, and a null payload parses back as null.
        AudioPacket.Parsed end = AudioPacket.parse(AudioPacket.serialize(null, 1, 0, AudioPacket.TYPE_TX_END, null));
        assertEquals("", end.senderHash);
        assertEquals(AudioPacket.TYPE_TX_END, end.type);
        assertNull(end.payload);
    }

    @Test
    public void malformedPacketsAreRefused() {
        byte[] good = AudioPacket.serialize("ab", 1, 2, AudioPacket.TYPE_AUDIO, new byte[] {5, 6});
        assertNull(AudioPacket.parse(null));
        // parse returns null rather than throwing for a null array, for a header one byte short
        // and for a payload one byte short.
        assertNull(AudioPacket.parse(java.util.Arrays.copyOf(good, AudioPacket.HEADER_SIZE - 1)));
        assertNull(AudioPacket.parse(java.util.Arrays.copyOf(good, good.length - 1)));
        byte[] badMagic = good.clone();
        badMagic[3] = 'X';
        assertNull(AudioPacket.parse(badMagic));
        byte[] badVersion = good.clone();
        badVersion[4] = 2;
        assertNull(AudioPacket.parse(badVersion));
        byte[] tooLong = good.clone();
        // Setting the high bit of byte 26 is also expected to be refused.
        tooLong[26] = (byte) 0x80;
        assertNull(AudioPacket.parse(tooLong));
        // serialize rejects a payload one byte over MAX_PAYLOAD_SIZE with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AudioPacket.serialize("a", 0, 0,
                AudioPacket.TYPE_AUDIO, new byte[AudioPacket.MAX_PAYLOAD_SIZE + 1]));
    }
}
