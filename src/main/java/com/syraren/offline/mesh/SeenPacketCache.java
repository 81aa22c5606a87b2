package com.syraren.offline.mesh;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe, size-bounded cache for de-duplicating mesh packets.
 *
 * Eviction removes the oldest inserted entry once MAX_ENTRIES is exceeded.
 * Entries older than EXPIRY_MS are treated as not-seen even if present.
 *
 * All public methods synchronize on an internal lock object, making this
 * safe to call from concurrent background threads.
 */
public final class SeenPacketCache {

    /**
     * There are two bounds: 1,000 entries, and 5 minutes (300,000 ms) of validity per entry.
     */
    private static final int  MAX_ENTRIES = 1_000;
    private static final long EXPIRY_MS   = 5 * 60 * 1_000L;

    /** Typed key wrapping the raw packet ID. */
    private static final class PacketKey {
        final byte[] id;
        /**
         * Keeps the caller's array without copying. Callers must not change it after passing it
         * in.
         */
        PacketKey(byte[] id) { this.id = id; }

        /**
         * Arrays compare by identity, so this wrapper compares by content to let equal ids match.
         */
        @Override public boolean equals(Object o) {
            if (!(o instanceof PacketKey)) return false;
            return Arrays.equals(id, ((PacketKey) o).id);
        }
        @Override public int hashCode() { return Arrays.hashCode(id); }
    }

    private static final class CacheEntry {
        final long seenAtMs;
        CacheEntry(long seenAtMs) { this.seenAtMs = seenAtMs; }
    }

    private final Object lock = new Object();

    /**
     * Insertion-ordered map that evicts its eldest entry once it grows
     * beyond MAX_ENTRIES.
     */
    private final LinkedHashMap<PacketKey, CacheEntry> map = new LinkedHashMap<PacketKey, CacheEntry>(
            256, 0.75f, false /* insertion-ordered, not access-ordered */) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<PacketKey, CacheEntry> eldest) {
            // Called after each put, so the map holds at most 1,000 entries. The oldest insertion
            // is evicted whatever its age.
            return size() > MAX_ENTRIES;
        }
    };

    /**
     * Returns true if this packet ID has been seen recently (not expired).
     */
    public boolean contains(byte[] packetId) {
        PacketKey k = new PacketKey(packetId);
        synchronized (lock) {
            CacheEntry e = map.get(k);
            if (e == null) return false;
            // Expired entries are removed when they are looked up, not on a timer.
            if (System.currentTimeMillis() - e.seenAtMs > EXPIRY_MS) {
                map.remove(k);
                return false;
            }
            return true;
        }
    }

    /**
     * Atomically checks whether the packet has been seen and, if not, marks it as seen.
     * Returns true if the packet is new (first sighting); false if it is a duplicate.
     * Use instead of contains()+markSeen() when the check and mark must be atomic.
     */
    public boolean markSeenIfNew(byte[] packetId) {
        PacketKey k = new PacketKey(packetId);
        synchronized (lock) {
            CacheEntry e = map.get(k);
            // Re-putting an existing expired key refreshes its time, but in an insertion-ordered
            // map the key keeps its old position for eviction.
            if (e == null || System.currentTimeMillis() - e.seenAtMs > EXPIRY_MS) {
                map.put(k, new CacheEntry(System.currentTimeMillis()));
                return true;
            }
            return false;
        }
    }

    /** Mark a packet ID as seen now. */
    public void markSeen(byte[] packetId) {
        synchronized (lock) {
            // This overwrites any earlier entry, restarting its 5-minute window.
            map.put(new PacketKey(packetId), new CacheEntry(System.currentTimeMillis()));
        }
    }

    /** Reset the cache (e.g. on new session). */
    public void clear() {
        synchronized (lock) { map.clear(); }
    }

    /** Number of entries currently tracked. */
    public int size() {
        synchronized (lock) { return map.size(); }
    }
}
