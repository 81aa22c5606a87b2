package com.syraren.offline;

import java.util.TreeMap;

/**
 * Receiver-side jitter buffer for inbound audio frames.
 *
 * <p>Playback starts once {@code targetFrames} frames are buffered or
 * {@code MAX_WAIT_MS} has passed since the first frame. The poll side is
 * paced at the nominal 20 ms frame interval: each frame taken advances a
 * cumulative deadline, and a call arriving before that deadline returns
 * {@code null}. Missing frames are reported as {@link #PLC_FRAME}; after a
 * longer idle period without real frames the buffer resets itself.
 */
public final class JitterBuffer {

    /** Number of frames buffered before playback starts (absorbs jitter). */
    private static final int DEFAULT_TARGET_FRAMES = 4;

    /**
     * Trim stale frames when the buffer grows beyond {@code targetFrames + 3},
     * preventing latency buildup.
     */
    private static final int TRIM_SLACK = 3;

    /** Frame duration in milliseconds. */
    private static final long FRAME_MS = 20L;

    /** Returned by {@link #poll()} in place of a missing frame. */
    public static final byte[] PLC_FRAME = new byte[0];

    /**
     * Maximum time (ms) to wait after the first frame before playback starts
     * even if fewer than {@code targetFrames} frames have arrived.
     */
    private static final long MAX_WAIT_MS = 500L;

    /**
     * Maximum idle time (ms) without real frames before the buffer resets
     * and playback ends.
     */
    private static final long MAX_IDLE_MS = 500L;

    /** Idle limit (ms) used once the sender has signalled it stopped. */
    private static final long FAST_IDLE_MS = 200L;

    private final TreeMap<Integer, byte[]> frames = new TreeMap<>();
    private int  targetFrames  = DEFAULT_TARGET_FRAMES;
    private int  nextExpected  = -1;
    private boolean playing         = false;
    private long firstFrameTime     = 0;
    private long lastRealFrameTime  = 0;

    private long  nextPollTimeMs    = 0;
    private boolean senderStopped   = false;

    public synchronized void push(int sequence, byte[] payload) {
        // The first frame after construction, clear or an idle reset fixes the starting sequence
        // and starts the MAX_WAIT_MS clock.
        if (nextExpected == -1) {
            nextExpected = sequence;
            firstFrameTime = System.currentTimeMillis();
        }

        // Frames behind the playhead are dropped. A duplicate sequence overwrites the stored
        // payload.
        if (sequence < nextExpected) {
            return;
        }
        frames.put(sequence, payload);
    }

    public synchronized void setTargetFrames(int target) {
        // Values below 1 become 1. The new target also moves the trim ceiling at once.
        targetFrames = Math.max(1, target);
    }

    /**
     * Returns the next audio frame to play, {@link #PLC_FRAME} for a missing
     * frame, or {@code null} if playback has not started, the next frame is
     * not due yet, or the buffer has just reset after being idle.
     *
     * Deadline: each frame taken advances a cumulative counter by
     * {@code FRAME_MS}. If the call arrives early it returns {@code null}
     * rather than pulling the next frame.
     */
    public synchronized byte[] poll() {
        if (nextExpected == -1) return null;

        if (!playing) {
            // Wait for target depth
            boolean enough     = frames.size() >= targetFrames;
            boolean timedOut   = (System.currentTimeMillis() - firstFrameTime) > MAX_WAIT_MS;
            if (!enough && !timedOut) return null;
            playing = true;
            // Idle time is counted from playback start until the first real frame is taken.
            lastRealFrameTime = System.currentTimeMillis();
            nextPollTimeMs = System.currentTimeMillis();
        }

        // Enforce deadline: don't pull the next frame until it's due.
        long now = System.currentTimeMillis();
        // The deadline advances from the previous deadline, not from now, so late calls catch up.
        // Starting at 1000, frames fall due at 1000, 1020 and 1040. A poll at 1065 takes one
        // frame, and the next call gets the frame due at 1060 at once.
        if (now < nextPollTimeMs) return null;

        // Trim stale frames above the ceiling
        if (frames.size() > targetFrames + TRIM_SLACK) {
            // This removes sequence slots, not stored frames, so gaps count too. With target 4,
            // nextExpected 10 and frames 10 to 17, slots 10 to 13 go and frame 14 is returned.
            int toRemove = frames.size() - targetFrames;
            for (int i = 0; i < toRemove; i++) {
                frames.remove(nextExpected);
                nextExpected++;
            }
        }

        byte[] head = frames.remove(nextExpected);
        nextExpected++;
        nextPollTimeMs += FRAME_MS;

        if (head != null) {
            lastRealFrameTime = now;
            return head;
        }

        // Missing frame -> return PLC silence
        long maxIdle = senderStopped ? FAST_IDLE_MS : MAX_IDLE_MS;
        // The reset returns null once. The next push then starts a fresh session with a new first
        // sequence.
        if (now - lastRealFrameTime > maxIdle) {
            frames.clear();
            nextExpected = -1;
            playing         = false;
            firstFrameTime  = 0;
            lastRealFrameTime = 0;
            nextPollTimeMs  = 0;
            senderStopped   = false;
            return null;
        }

        // The same shared empty array is returned each time, so callers can test by identity or by
        // zero length.
        return PLC_FRAME;
    }

    public synchronized int size() {
        return frames.size();
    }

    /**
     * Signal that the sender has sent TX_END. Sets senderStopped so that
     * FAST_IDLE_MS of silence ends playback instead of MAX_IDLE_MS.
     */
    public synchronized void signalSenderStopped() {
        senderStopped = true;
    }

    public synchronized void clear() {
        frames.clear();
        nextExpected = -1;
        playing      = false;
        firstFrameTime = 0;
        lastRealFrameTime = 0;
        nextPollTimeMs = 0;
        senderStopped = false;
    }
}
