/*
 * Checks the mesh wire format and duplicate cache on plain JVM tests. One test round-trips a
 * packet through MeshPacketCodec and relays it, one feeds the codec inputs it must refuse, and one
 * fills SeenPacketCache past its size.
 */
package com.syraren.offline.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class MeshRulesTest {

    /**
     * Every packet gets a fresh packet id, a fixed source id and sequence number 42.
     */
    private static MeshPacket packet(String channel, int hops, int ttl, byte[] payload) {
        return new MeshPacket(MeshPacket.VERSION, MeshPacket.TYPE_AUDIO, channel, MeshPacketCodec.generatePacketId(),
                MeshPacketCodec.uuidToBytes("00112233-4455-6677-8899-aabbccddeeff"), 42L, hops, ttl, payload);
    }

    @Test
    public void codecRoundTripsAndRelayedCopiesCountHops() {
        MeshPacket sent = packet("ops", 255, 5, new byte[] {9, 9, 9});
        byte[] wire = MeshPacketCodec.encode(sent);
        // The expected size is 53 fixed bytes, plus 3 for "ops", plus 3 for the payload.
        assertEquals(53 + 3 + 3, wire.length);
        MeshPacket got = MeshPacketCodec.decode(wire);
        assertEquals("ops", got.channelId);
        assertArrayEquals(sent.packetId, got.packetId);
        assertEquals(0x00, got.sourceNodeId[0]);
        assertEquals((byte) 0xff, got.sourceNodeId[15]);
        assertEquals(42L, got.sequenceNumber);
        assertEquals(255, got.hopCount);
        assertArrayEquals(new byte[] {9, 9, 9}, got.payload);
        MeshPacket relayed = got.relayed();
        // Relaying lowers ttl from 5 to 4; the test expects a relayed hop count of 255 to come
        // back as 0.
        assertEquals(4, relayed.ttl);
        assertEquals(0, MeshPacketCodec.decode(MeshPacketCodec.encode(relayed)).hopCount);
        // An empty channel with no payload decodes to a null payload, not an empty array.
        assertNull(MeshPacketCodec.decode(MeshPacketCodec.encode(packet("", 0, 0, null))).payload);
    }

    @Test
    public void codecRefusesWhatItCannotCarry() {
        // 22 euro signs are 22 chars but 66 bytes in UTF-8, and encode returns null for such a
        // channel.
        char[] wide = new char[22];
        Arrays.fill(wide, '\u20ac');
        assertNull(MeshPacketCodec.encode(packet(new String(wide), 0, 1, null)));
        byte[] wire = MeshPacketCodec.encode(packet("ops", 0, 1, new byte[] {1, 2}));
        // 52 bytes is one short of the fixed part.
        assertNull(MeshPacketCodec.decode(Arrays.copyOf(wire, 52)));
        // The payload is one byte short of what the header declares.
        assertNull(MeshPacketCodec.decode(Arrays.copyOf(wire, wire.length - 1)));
        byte[] badVersion = wire.clone();
        badVersion[4] = 2;
        assertNull(MeshPacketCodec.decode(badVersion));
        byte[] badMagic = wire.clone();
        badMagic[3] = 'X';
        assertNull(MeshPacketCodec.decode(badMagic));
        // An 8193-byte payload still encodes, but decode refuses it.
        byte[] huge = MeshPacketCodec.encode(packet("ops", 0, 1, new byte[8193]));
        assertNull(MeshPacketCodec.decode(huge));
        assertThrows(IllegalArgumentException.class, () -> MeshPacketCodec.uuidToBytes("not-a-uuid"));
    }

    @Test
    public void seenCacheMarksOnceByContentAndEvictsTheOldest() {
        SeenPacketCache cache = new SeenPacketCache();
        byte[] first = {1, 2, 3};
        assertTrue(cache.markSeenIfNew(first));
        assertFalse(cache.markSeenIfNew(first.clone()));
        assertTrue(cache.contains(first.clone()));
        // The bytes 9, i, i>>8 give 1000 distinct ids for i from 0 to 999, so 1001 entries in all
        // push out the oldest, first.
        for (int i = 0; i < 1000; i++) cache.markSeen(new byte[] {9, (byte) i, (byte) (i >> 8)});
        assertEquals(1000, cache.size());
        assertFalse(cache.contains(first));
        assertTrue(cache.markSeenIfNew(first));
        cache.clear();
        assertEquals(0, cache.size());
    }
}
