/*
 * Keeps seven mesh networking counters as public atomic longs that any thread can increment
 * directly, and lets callers zero them all or export them as a Capacitor JSObject.
 */
package com.syraren.offline.mesh;

import com.getcapacitor.JSObject;

import java.util.concurrent.atomic.AtomicLong;

public final class MeshMetrics {
    public final AtomicLong packetsTx = new AtomicLong();
    public final AtomicLong packetsRx = new AtomicLong();
    public final AtomicLong packetsRelayed = new AtomicLong();
    public final AtomicLong duplicatesDropped = new AtomicLong();
    public final AtomicLong ttlExpired = new AtomicLong();
    public final AtomicLong queueOverflow = new AtomicLong();
    public final AtomicLong channelMismatch = new AtomicLong();

    /**
     * Each counter is zeroed separately, so a concurrent reader may see some counters already
     * reset and others not.
     */
    public void reset() {
        packetsTx.set(0);
        packetsRx.set(0);
        packetsRelayed.set(0);
        duplicatesDropped.set(0);
        ttlExpired.set(0);
        queueOverflow.set(0);
        channelMismatch.set(0);
    }

    /**
     * Values are read one at a time, so the snapshot is not an atomic view of all counters; keys
     * match the field names.
     */
    public JSObject toJSObject() {
        JSObject metrics = new JSObject();
        metrics.put("packetsTx", packetsTx.get());
        metrics.put("packetsRx", packetsRx.get());
        metrics.put("packetsRelayed", packetsRelayed.get());
        metrics.put("duplicatesDropped", duplicatesDropped.get());
        metrics.put("ttlExpired", ttlExpired.get());
        metrics.put("queueOverflow", queueOverflow.get());
        metrics.put("channelMismatch", channelMismatch.get());
        return metrics;
    }
}
