package com.syraren.offline;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.syraren.offline.mesh.MeshRelayManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Capacitor plugin: native Opus capture + playback with jitter buffering.
 *
 *   - Outbound:  MeshRelayManager when active, otherwise AudioRouter.send()
 *   - Inbound:   AudioRouter.Receiver via JitterBuffer → Opus decoder → AudioTrack
 *
 *   - Dedicated decode thread reads from JitterBuffer → feeds MediaCodec decoder
 */
@CapacitorPlugin(name = "NativeAudio")
public class NativeAudioPlugin extends Plugin implements AudioRouter.Receiver {

    private static final String TAG = "NativeAudio";

    // ── Audio parameters ──────────────────────────────────────────────────────

    private static final int CAPTURE_SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITRATE = 16000;
    private static final int FRAME_SIZE = CAPTURE_SAMPLE_RATE * 20 / 1000; // 320 frames = 20 ms

    // Minimal OpusHead CSD-0 (19 bytes)
    private static final byte[] OPUS_CSD = {
        0x4F, 0x70, 0x75, 0x73, 0x48, 0x65, 0x61, 0x64,
        0x01, 0x01, 0x38, 0x01, (byte) 0x80, 0x3E,
        0x00, 0x00, 0x00, 0x00, 0x00,
    };

    // ── Session state ─────────────────────────────────────────────────────────

    private volatile String myPeerId = "";
    /**
     * Filled by onAudioPacket and drained by the playback thread.
     */
    private final JitterBuffer jitterBuffer = new JitterBuffer();

    private final AtomicBoolean playbackRunning = new AtomicBoolean(false);
    private final AtomicBoolean captureRunning = new AtomicBoolean(false);
    // Separate from captureRunning: capture thread runs from startTransmit until stopTransmit.
    // Only floorActive gates whether captured audio is encoded and sent.
    private final AtomicBoolean floorActive = new AtomicBoolean(false);

    // Stats
    private final AtomicInteger packetsSent = new AtomicInteger(0);
    private final AtomicInteger packetsReceived = new AtomicInteger(0);
    private final AtomicInteger packetsLost = new AtomicInteger(0);
    private final AtomicInteger outOfOrder = new AtomicInteger(0);
    private final AtomicInteger plcPackets = new AtomicInteger(0);
    /**
     * Shared by audio frames and end packets, and reset only in startAudio.
     */
    private final AtomicInteger sequence = new AtomicInteger(0);
    private final AtomicLong totalEncodeUs = new AtomicLong(0);
    private final AtomicLong totalDecodeUs = new AtomicLong(0);
    private final AtomicLong encodeCount = new AtomicLong(0);
    private final AtomicLong decodeCount = new AtomicLong(0);

    // Debug: first-packet flags (logged once when first packet is sent/received)
    private final AtomicBoolean firstPacketSent = new AtomicBoolean(false);
    private final AtomicBoolean firstPacketReceived = new AtomicBoolean(false);
    // Snapshot of packetsSent at startTransmit for per-turn logging in stopTransmit
    private volatile int packetsSentAtTransmitStart = 0;
    // Timestamp (currentTimeMillis) when floorActive was set true; 0 if not active
    private volatile long floorActivatedAtMs = 0;
    // Counts startTransmit calls, so a deferred stopTransmit teardown can see that a new turn began
    private final AtomicInteger transmitTurn = new AtomicInteger(0);

    private static final long STATS_INTERVAL_MS = 5000;
    private static final long AUDIO_LEVEL_INTERVAL_MS = 50;
    private volatile long lastStatsMs = 0;
    /**
     * Muting changes only what reaches the AudioTrack. Decoding and level events continue.
     */
    private volatile boolean playbackMuted = false;
    private volatile long lastAudioLevelMs = 0;

    // Receive-side sequence tracking for gap detection and PLC
    private final AtomicInteger lastReceivedSeq = new AtomicInteger(-1);
    /** Hash of the peer whose audio is currently in the jitter buffer. */
    private volatile String currentSenderHash = "";

    // ── Encoder / Decoder ─────────────────────────────────────────────────────

    private MediaCodec opusEncoder;
    private MediaCodec opusDecoder;
    private AudioRecord audioRecord;
    /**
     * Volatile because stats are read from other threads while the playback thread swaps the
     * track.
     */
    private volatile AudioTrack audioTrack;

    // ── Threads ───────────────────────────────────────────────────────────────

    private Thread playbackThread;
    private Thread captureThread;

    /** Silence buffer for decoder PLC frames (matches decoder output PCM format). */
    private volatile byte[] plcSilenceBuffer;
    /** Reusable buffer for decoder PCM output; resized if a decoder output buffer is larger. */
    private byte[] decodeBuffer;

    // ── Plugin lifecycle ──────────────────────────────────────────────────────

    @Override
    public void load() {
        AudioRouter.setReceiver(this);
    }

    @Override
    protected void handleOnDestroy() {
        stopCapture();
        stopPlayback();
        // Unregister so packets arriving after destruction are not delivered to this instance.
        AudioRouter.setReceiver(null);
    }

    // ── AudioRouter.Receiver ──────────────────────────────────────────────────

    /**
     * Pushes received packets to the jitter buffer for the decode thread.
     */
    @Override
    public void onAudioPacket(byte[] raw, String fromNodeId) {
        AudioPacket.Parsed p = AudioPacket.parse(raw);
        if (p == null) return;

        // Type 2 is the end packet sent by stopTransmit with no payload. The sequence reset means
        // the next speaker's first packet is not counted as a gap.
        if (p.type == AudioPacket.TYPE_TX_END) {
            // End of the sender's transmission
            jitterBuffer.signalSenderStopped();
            lastReceivedSeq.set(-1);
            currentSenderHash = "";
            return;
        }

        // Only type 1 carries Opus audio. Unknown types and audio packets without a payload are
        // dropped without counting.
        if (p.type != AudioPacket.TYPE_AUDIO || p.payload == null) return;

        // Edge-detect sender change: clear stale buffer and sequence tracking
        // left over from the previous speaker.
        if (!p.senderHash.isEmpty() && !p.senderHash.equals(currentSenderHash)) {
            // The first sender after a reset (current hash empty) is latched without clearing the
            // buffer. Only a switch between two known senders discards queued frames.
            if (!currentSenderHash.isEmpty()) {
                logEvent("sender changed: " + currentSenderHash + " → " + p.senderHash + " — resetting jitter buffer");
                jitterBuffer.clear();
                lastReceivedSeq.set(-1);
            }
            currentSenderHash = p.senderHash;
        }

        packetsReceived.incrementAndGet();

        // Debug: log first network audio packet so we can confirm flow end-to-end
        if (!firstPacketReceived.getAndSet(true)) {
            logEvent("FIRST packet received: seq=" + p.sequence + " opusBytes=" + p.payload.length);
        }

        // Sequence gap / out-of-order detection
        int prev = lastReceivedSeq.get();
        if (prev >= 0) {
            // Every skipped number counts as lost. prev=10, got 14 → expected 11, lost 3. A late
            // packet that arrives after such a gap is also counted as out-of-order, so the two
            // counters can overlap.
            int gap = p.sequence - prev - 1;
            if (gap > 0) {
                packetsLost.addAndGet(gap);
                logEvent("packet gap: expected seq=" + (prev + 1) + " got=" + p.sequence + " lost=" + gap);
            }
            // Equal sequence numbers (duplicates) count as out-of-order too.
            if (p.sequence <= prev) {
                outOfOrder.incrementAndGet();
            }
        }
        // Advance high-water mark (concurrent-safe via CAS)
        int current;
        // Raise the high-water mark only; a lower or equal sequence never moves it back. The CAS
        // retries if another writer changed it between the read and the set.
        do {
            current = lastReceivedSeq.get();
            if (p.sequence <= current) break;
        } while (!lastReceivedSeq.compareAndSet(current, p.sequence));

        jitterBuffer.push(p.sequence, p.payload);
    }

    // ── Plugin methods ────────────────────────────────────────────────────────

    @PluginMethod
    public void setJitterBuffer(PluginCall call) {
        int frames = call.getInt("frames", 8);
        jitterBuffer.setTargetFrames(frames);
        call.resolve();
    }

    @PluginMethod
    public void startAudio(PluginCall call) {
        myPeerId = call.getString("peerId", "");
        int jitterFrames = call.getInt("jitterFrames", 8);

        // Reset session
        jitterBuffer.clear();
        jitterBuffer.setTargetFrames(jitterFrames);
        packetsSent.set(0);
        packetsReceived.set(0);
        packetsLost.set(0);
        outOfOrder.set(0);
        plcPackets.set(0);
        totalEncodeUs.set(0);
        totalDecodeUs.set(0);
        encodeCount.set(0);
        decodeCount.set(0);
        sequence.set(0);
        lastReceivedSeq.set(-1);
        currentSenderHash = "";
        playbackMuted = false;
        firstPacketSent.set(false);
        firstPacketReceived.set(false);
        packetsSentAtTransmitStart = 0;
        lastStatsMs = 0;

        // Re-registered because stopAudio unregisters this receiver.
        AudioRouter.setReceiver(this);

        logEvent("startAudio: peerId=" + myPeerId + " jitterFrames=" + jitterFrames);

        try {
            // The decoder must exist before the playback thread starts, because the thread
            // dequeues from it.
            initDecoder();
            setupAudioRouting();
            startPlaybackThread();
            notifyListeners("audioStarted", new JSObject());
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "startAudio failed", e);
            call.reject("startAudio failed: " + e.getMessage());
        }
    }

    /**
     * Start opening mic + encoder. Does NOT activate transmission — mic is captured
     * but frames are discarded until setFloorActive(true) is called.
     */
    @PluginMethod
    public void startTransmit(PluginCall call) {
        // The MediaCodec Opus encoder used by initEncoder is only attempted on API 29+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Opus encoder requires Android 10+ (API 29)");
            return;
        }
        // Each turn starts muted. Only setFloorActive(true) enables encoding.
        floorActive.set(false);    // mute until floor grant
        floorActivatedAtMs = 0;    // disarm grace-period timer for this turn
        firstPacketSent.set(false);
        transmitTurn.incrementAndGet();
        // Baseline for the per-turn txPackets count logged at teardown.
        packetsSentAtTransmitStart = packetsSent.get();

        logEvent("startTransmit: API=" + Build.VERSION.SDK_INT + " peerId=" + myPeerId);

        try {
            // A capture still running (e.g. during a deferred stop) is released before the new one.
            stopCapture();
            initEncoder();
            initAudioRecord();
            startCaptureThread();
            notifyListeners("transmitStarted", new JSObject());
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "startTransmit failed", e);
            // Undo the partial setup so a later startTransmit can create fresh instances.
            if (opusEncoder != null) {
                try { opusEncoder.stop(); opusEncoder.release(); } catch (Exception ignore) {}
                opusEncoder = null;
            }
            if (audioRecord != null) {
                try { audioRecord.release(); } catch (Exception ignore) {}
                audioRecord = null;
            }
            call.reject("startTransmit failed: " + e.getMessage());
        }
    }

    /**
     * Activate or deactivate audio transmission. Capture thread must already
     * be running (call startTransmit first) for audio to be sent. Sets floorActive
     * so the capture loop starts or stops encoding and sending.
     */
    @PluginMethod
    public void setFloorActive(PluginCall call) {
        // getBoolean can yield null. The equals test maps null to false.
        boolean next  = Boolean.TRUE.equals(call.getBoolean("active", false));
        boolean prev  = floorActive.getAndSet(next);
        // Record floor-acquire time so stopTransmit can enforce a minimum TX duration.
        if (!prev && next) floorActivatedAtMs = System.currentTimeMillis();
        if (prev != next) {
            logEvent("setFloorActive: " + prev + " → " + next);
        }
        call.resolve();
    }

    /**
     * Stop encoder + mic entirely (distinct from setFloorActive(false), which
     * only mutes). Safe to call multiple times.
     */
    @PluginMethod
    public void stopTransmit(PluginCall call) {
        // Minimum TX duration: if no packet has been sent yet and the floor was
        // acquired less than 250 ms ago, the tear-down is delayed until 250 ms
        // have passed since the floor was acquired.
        long now = System.currentTimeMillis();
        // Snapshot the activation time before it is cleared below. Otherwise the fast-tap test
        // would always see 0.
        long activeMs    = floorActivatedAtMs;
        // A fast tap means no audio packet has gone out since startTransmit reset firstPacketSent,
        // the floor was granted (activeMs > 0), and the capture thread is still running.
        boolean isFastTap = !firstPacketSent.get() && activeMs > 0 && captureRunning.get();
        // The remainder of the 250 ms window, counted from floor grant. Granted at t, stopped at
        // t+90 → defer 160 ms; stopped at t+300 → max(0, −50) = 0, no deferral.
        long deferMs = isFastTap ? Math.max(0, 250 - (now - activeMs)) : 0;
        int turn = transmitTurn.get();

        // Cleared before the call resolves, so the capture loop stops encoding at its next frame
        // even when teardown is deferred.
        floorActive.set(false);   // signal capture loop to skip encode from this point
        floorActivatedAtMs = 0;   // disarm grace-period timer

        // Resolved before teardown, so JS sees success before the transmitStopped event arrives.
        call.resolve();

        // When deferred, tear-down runs on a background thread so the JS call
        // chain is not blocked by the sleep.
        Runnable doTeardown = () -> {
            int txPackets = packetsSent.get() - packetsSentAtTransmitStart;
            logEvent("stopTransmit: txPackets=" + txPackets + " (total=" + packetsSent.get() + ")");
            // stopCapture returns true only for the call that actually stopped a running capture.
            // Repeated or overlapping stopTransmit calls therefore emit the end packet at most
            // once.
            boolean wasRunning = stopCapture();
            // Broadcast an end packet so the receiver's JitterBuffer is flushed on release.
            // This comes AFTER stopCapture() so no more AUDIO packets are in flight.
            if (wasRunning) {
                MeshRelayManager mesh = MeshRelayManager.getInstance();
                if (mesh.isActive()) {
                    mesh.onLocalTxEnd();
                } else {
                    // The end packet takes the next value from the same counter as audio packets,
                    // so the receiver's sequence space stays continuous.
                    AudioRouter.send(
                            AudioPacket.serialize(myPeerId, sequence.getAndIncrement(),
                                    System.currentTimeMillis(), AudioPacket.TYPE_TX_END, null));
                }
            }
            notifyListeners("transmitStopped", new JSObject());
        };

        if (deferMs > 0) {
            new Thread(() -> {
                try { Thread.sleep(deferMs); } catch (InterruptedException ignored) {}
                // A startTransmit during the wait began a new turn, which this teardown must not stop.
                if (transmitTurn.get() == turn) doTeardown.run();
            }, "stopTransmit-grace").start();
        } else {
            doTeardown.run();
        }
    }

    /**
     * Stop everything: capture + playback + jitter buffer.
     * Use when leaving the channel entirely.
     */
    @PluginMethod
    public void stopAudio(PluginCall call) {
        logEvent("stopAudio: sent=" + packetsSent.get() +
                " recv=" + packetsReceived.get() +
                " lost=" + packetsLost.get() +
                " plc=" + plcPackets.get());
        stopCapture();
        stopPlayback();
        AudioRouter.setReceiver(null);
        notifyListeners("audioStopped", new JSObject());
        call.resolve();
    }

    @PluginMethod
    public void getAudioStats(PluginCall call) {
        call.resolve(buildStatsObject());
    }

    /**
     * Vibrate the device.
     *
     * Accepts either a single duration (ms) or a pattern array:
     *   vibrate({ duration: 35 })  — single pulse
     *   vibrate({ pattern: [45, 45, 45] })  — alternating on/off durations, played once
     *
     * Falls back gracefully when no Vibrator is present.
     */
    @PluginMethod
    public void vibrate(PluginCall call) {
        Integer duration = call.getInt("duration");
        long[] waveform = null;

        if (duration != null) {
            // createWaveform alternates off/on durations starting with off. The leading 0 starts
            // the pulse immediately.
            waveform = new long[]{ 0, duration };
        } else {
            JSArray pattern = call.getArray("pattern");
            if (pattern != null) {
                try {
                    List<Object> raw = pattern.toList();
                    // One slot more than the pattern for the leading zero: [45, 45, 45] → {0, 45,
                    // 45, 45}.
                    waveform = new long[raw.size() + 1];
                    waveform[0] = 0; // start immediately
                    for (int i = 0; i < raw.size(); i++) {
                        waveform[i + 1] = ((Number) raw.get(i)).longValue();
                    }
                } catch (Exception e) {
                    // ignore malformed pattern
                }
            }
        }

        // An empty pattern yields length 1 (only the leading zero) and resolves without vibrating.
        if (waveform == null || waveform.length < 2) {
            call.resolve();
            return;
        }

        try {
            // VibratorManager exists from API 31. Older devices use the Vibrator service directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getContext()
                        .getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) {
                    // Repeat index −1 plays the waveform once.
                    vm.getDefaultVibrator().vibrate(
                            VibrationEffect.createWaveform(waveform, -1));
                }
            } else {
                Vibrator v = (Vibrator) getContext()
                        .getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    v.vibrate(VibrationEffect.createWaveform(waveform, -1));
                }
            }
        } catch (Exception e) {
            // Vibration unavailable — silently ignore
        }

        call.resolve();
    }

    /**
     * Remove a peer from the jitter buffer.
     * Called when a peer disconnects so their stale frames don't linger.
     */
    @PluginMethod
    public void clearPeer(PluginCall call) {
        // Single-peer: clear the buffer entirely
        jitterBuffer.clear();
        // Reset so the next sender's first packet is not counted as a gap.
        lastReceivedSeq.set(-1);
        currentSenderHash = "";
        call.resolve();
    }

    /**
     * Mute or unmute audio playback output (decode still runs so the jitter buffer
     * drains normally).
     */
    @PluginMethod
    public void setPlaybackMuted(PluginCall call) {
        playbackMuted = call.getBoolean("muted", false);
        call.resolve();
    }

    /**
     * Signal the jitter buffer that the current sender's TX has ended.
     * JS can call this when it knows a floor release occurred.
     */
    @PluginMethod
    public void notifySenderStopped(PluginCall call) {
        if (jitterBuffer != null) jitterBuffer.signalSenderStopped();
        call.resolve();
    }

    // ── Decoder / AudioTrack init ─────────────────────────────────────────────

    private void initDecoder() throws IOException {
        MediaFormat fmt = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_OPUS,
                CAPTURE_SAMPLE_RATE,
                CHANNELS);
        // Upper bound in bytes for one queued Opus packet.
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        fmt.setByteBuffer("csd-0", ByteBuffer.wrap(OPUS_CSD));
        ByteBuffer csd1 = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        csd1.putLong(312L * 1_000_000_000L / 48_000); // Opus pre-skip in nanoseconds (312 samples at 48 kHz)
        csd1.flip();
        fmt.setByteBuffer("csd-1", csd1);
        ByteBuffer csd2 = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        csd2.putLong(80_000_000L); // Opus pre-roll in nanoseconds (80 ms)
        csd2.flip();
        fmt.setByteBuffer("csd-2", csd2);

        opusDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        opusDecoder.configure(fmt, null, null, 0);
        opusDecoder.start();
        // AudioTrack is created lazily in drainDecoder() once the decoder reports
        // its actual output sample rate (may differ from the configured input rate).
    }

    /** Build and return a new AudioTrack (not yet playing) at the given PCM sample rate. */
    private AudioTrack buildAudioTrack(int sampleRate) {
        int minBuf = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufSize = Math.max(minBuf, sampleRate / 1000 * 80); // ≥ 80 ms
        logEvent("AudioTrack: sampleRate=" + sampleRate + "Hz bufSize=" + bufSize + "B");
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        AudioFormat afmt = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();
        return new AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(afmt)
                .setBufferSizeInBytes(bufSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Log a message to logcat AND forward it to JS via the audioLog event.
     */
    private void logEvent(String msg) {
        Log.i(TAG, msg);
        JSObject d = new JSObject();
        d.put("message", msg);
        notifyListeners("audioLog", d);
    }

    private JSObject buildStatsObject() {
        long encN = encodeCount.get();
        long decN = decodeCount.get();
        AudioTrack at = audioTrack;
        JSObject s = new JSObject();
        s.put("packetsSent", packetsSent.get());
        s.put("packetsReceived", packetsReceived.get());
        s.put("packetsLost", packetsLost.get());
        s.put("packetsOutOfOrder", outOfOrder.get());
        s.put("plcPackets", plcPackets.get());
        // Mean per-frame latency: total µs ÷ count ÷ 1000. For example, 5000 µs over 10 frames →
        // 0.5 ms.
        s.put("encodeLatencyMs", encN > 0 ? (double) totalEncodeUs.get() / encN / 1000.0 : 0.0);
        s.put("decodeLatencyMs", decN > 0 ? (double) totalDecodeUs.get() / decN / 1000.0 : 0.0);
        s.put("bitrateKbps", BITRATE / 1000.0);
        s.put("jitterBufferFrames", jitterBuffer.size());
        s.put("playbackSampleRate", at != null ? at.getSampleRate() : 0);
        return s;
    }

    private void setupAudioRouting() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        // Communication-device routing exists from API 31. Older devices fall back to the
        // speakerphone flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> outputs = am.getAvailableCommunicationDevices();
            for (AudioDeviceInfo d : outputs) {
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    // The first built-in speaker found is chosen. If none is listed, routing is
                    // left unchanged.
                    am.setCommunicationDevice(d);
                    break;
                }
            }
        } else {
            am.setSpeakerphoneOn(true);
        }
    }

    // ── RMS level ─────────────────────────────────────────────────────────────

    /**
     * Compute RMS level (0.0–1.0) from a 16-bit PCM little-endian buffer.
     * Returns the normalised root-mean-square amplitude of all samples.
     */
    private float computeRms(byte[] pcm, int len) {
        int n = len / 2;
        // Fewer than 2 bytes holds no complete sample, so it returns 0 instead of dividing by
        // zero.
        if (n == 0) return 0f;
        long sum = 0L;
        for (int i = 0; i < n; i++) {
            // Little-endian: the high byte's sign carries into the short. The low byte is masked
            // to stop sign extension.
            short s = (short) ((pcm[i * 2 + 1] << 8) | (pcm[i * 2] & 0xFF));
            sum += (long) s * s;
        }
        // Normalised to full scale. A constant 16384 amplitude gives about 0.5; −32768 samples
        // give slightly over 1.0. The sum of squares fits a long for any realistic frame length.
        return (float) Math.sqrt((double) sum / n) / Short.MAX_VALUE;
    }

    // ── MediaCodec drain helpers ──────────────────────────────────────────────

    /**
     * Drain all available decoder output buffers.
     * Handles INFO_OUTPUT_FORMAT_CHANGED by rebuilding the AudioTrack at the
     * decoder's reported output sample rate.
     * Caller is responsible for queuing input before calling this method.
     */
    private void drainDecoder(MediaCodec.BufferInfo info) {
        while (true) {
            long t0 = System.nanoTime();
            int outIdx = opusDecoder.dequeueOutputBuffer(info, 5_000L);
            if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) break;

            // The AudioTrack is built only once the decoder reports its real output rate. The new
            // track is started and published before the old one is released, so readers of
            // audioTrack never see a released track.
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outFmt = opusDecoder.getOutputFormat();
                int sampleRate = outFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                logEvent("Decoder output format: sampleRate=" + sampleRate + "Hz");
                AudioTrack old = audioTrack;
                AudioTrack t = buildAudioTrack(sampleRate);
                t.play();
                // Pre-allocate decode buffer for 40 ms of PCM at this rate
                int initBufBytes = (sampleRate / 1000) * 40;
                plcSilenceBuffer = new byte[initBufBytes];
                decodeBuffer = new byte[initBufBytes];
                audioTrack = t;
                // The old track exists only if the format changes again. On the first change it is
                // null.
                if (old != null) {
                    try { old.stop(); old.release(); } catch (Exception ignore) {}
                }
                continue;
            }

            // Any other negative index (for example INFO_OUTPUT_BUFFERS_CHANGED) ends this drain
            // pass.
            if (outIdx < 0) break; // INFO_OUTPUT_BUFFERS_CHANGED or other; stop draining

            // Codec-config and empty buffers carry no PCM. They are still released below.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer out = opusDecoder.getOutputBuffer(outIdx);
                AudioTrack at = audioTrack;
                if (out != null && at != null) {
                    byte[] pcm = decodeBuffer;
                    // Grows the reusable buffer when an output buffer is larger. It never shrinks.
                    if (pcm == null || pcm.length < info.size) {
                        pcm = new byte[info.size];
                        decodeBuffer = pcm;
                    }
                    out.get(pcm, 0, info.size);
                    // Decode latency spans the dequeue wait (up to 5 ms) through the PCM copy.
                    totalDecodeUs.addAndGet((System.nanoTime() - t0) / 1000L);
                    decodeCount.incrementAndGet();
                    int pcmLen = info.size;

                    // Audio level: emit at ~20 Hz for UI level meter
                    long nowMs = System.currentTimeMillis();
                    // At a 50 ms interval this is at most about 20 level events per second. The
                    // level is computed before the mute check, so the meter still moves while
                    // muted.
                    if (nowMs - lastAudioLevelMs >= AUDIO_LEVEL_INTERVAL_MS) {
                        lastAudioLevelMs = nowMs;
                        float rms = computeRms(pcm, pcmLen);
                        JSObject levelData = new JSObject();
                        levelData.put("level", rms);
                        notifyListeners("audioLevel", levelData);
                    }

                    if (playbackMuted) {
                        // While muted, zeros of the same length are written so the track is fed at
                        // the same rate as when unmuted.
                        at.write(new byte[pcmLen], 0, pcmLen);
                    } else {
                        at.write(pcm, 0, pcmLen);
                    }
                }
            }
            // Every non-negative index must be returned to the codec, including skipped config or
            // empty buffers.
            opusDecoder.releaseOutputBuffer(outIdx, false);
        }
    }

    /**
     * Drain all available encoder output buffers.
     * Sends each Opus packet via the mesh relay when active, otherwise via
     * AudioRouter.send(), and increments the sequence.
     * @param t0 System.nanoTime() before the input buffer was queued — used for latency stats.
     */
    private void drainEncoder(MediaCodec.BufferInfo info, long t0) {
        while (true) {
            // Zero timeout: output not ready yet is collected on the next captured frame's drain.
            int outIdx = opusEncoder.dequeueOutputBuffer(info, 0L);
            if (outIdx < 0) break;

            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer out = opusEncoder.getOutputBuffer(outIdx);
                if (out != null) {
                    byte[] opusBytes = new byte[info.size];
                    out.get(opusBytes);
                    totalEncodeUs.addAndGet((System.nanoTime() - t0) / 1000L);
                    encodeCount.incrementAndGet();
                    // Later buffers in the same drain measure from the previous output, not from
                    // the original queue time.
                    t0 = System.nanoTime(); // advance timer for next buffer

                    // A sequence number is consumed even on the mesh path, so the counter keeps
                    // advancing per encoded frame either way.
                    int seq = sequence.getAndIncrement();
                    long ts = System.currentTimeMillis();
                    MeshRelayManager mesh = MeshRelayManager.getInstance();
                    if (mesh.isActive()) {
                        mesh.onLocalAudioFrame(opusBytes);
                    } else {
                        AudioRouter.send(AudioPacket.serialize(myPeerId, seq, ts, AudioPacket.TYPE_AUDIO, opusBytes));
                    }
                    packetsSent.incrementAndGet();

                    // Debug: log first encoded audio packet so we can confirm encoder produces output
                    if (!firstPacketSent.getAndSet(true)) {
                        logEvent("FIRST packet sent: seq=" + seq + " opusBytes=" + opusBytes.length);
                    }
                }
            }
            opusEncoder.releaseOutputBuffer(outIdx, false);
        }
    }

    // ── Stats ─────────────────────────────────────────────────────────────────

    private void emitStats() {
        int sent = packetsSent.get();
        int recv = packetsReceived.get();
        int lost = packetsLost.get();
        int ooo = outOfOrder.get();
        int plc = plcPackets.get();
        int buf = jitterBuffer.size();

        long encN = encodeCount.get();
        long decN = decodeCount.get();
        double encMs = encN > 0 ? (double) totalEncodeUs.get() / encN / 1000.0 : 0;
        double decMs = decN > 0 ? (double) totalDecodeUs.get() / decN / 1000.0 : 0;

        AudioTrack at = audioTrack;
        int sampleRate = at != null ? at.getSampleRate() : 0;

        Log.i(TAG, String.format(
                "AudioStats: sent=%d recv=%d lost=%d ooo=%d plc=%d jitter=%d enc=%.2fms dec=%.2fms rate=%dHz",
                sent, recv, lost, ooo, plc, buf, encMs, decMs, sampleRate));

        JSObject d = new JSObject();
        d.put("packetsSent", sent);
        d.put("packetsReceived", recv);
        d.put("packetsLost", lost);
        d.put("packetsOutOfOrder", ooo);
        d.put("plcPackets", plc);
        d.put("encodeLatencyMs", encMs);
        d.put("decodeLatencyMs", decMs);
        d.put("bitrateKbps", BITRATE / 1000.0);
        d.put("jitterBufferFrames", buf);
        d.put("playbackSampleRate", sampleRate);
        notifyListeners("audioStats", d);
    }

    /**
     * Playback decode loop:
     *   - polls JitterBuffer, sleeping 5 ms while it is empty
     *   - feeds each Opus packet to the decoder via input buffer queue
     *   - drains decoder output and writes PCM to AudioTrack
     *   - on PLC sentinel: writes decoder-PCM-sized zeros to AudioTrack (matches decoder rate)
     *   - emits stats every STATS_INTERVAL_MS
     */
    private void startPlaybackThread() {
        playbackRunning.set(true);
        playbackThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long pts = 0L;

            while (playbackRunning.get()) {
                byte[] frame = jitterBuffer.poll();

                if (frame == null) {
                    // Buffer not filled yet or underflow — wait 5 ms
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                // Identity comparison: only the JitterBuffer.PLC_FRAME instance itself marks a
                // concealment slot.
                boolean isPlc = (frame == JitterBuffer.PLC_FRAME);

                if (isPlc) {
                    int n = plcPackets.incrementAndGet();
                    // Log the first 5 PLC occurrences and then every 20th to avoid log spam
                    if (n <= 5 || n % 20 == 0) {
                        logEvent("PLC frame #" + n + " (jitter=" + jitterBuffer.size() + ")");
                    }
                    AudioTrack at = audioTrack;
                    byte[] plc = plcSilenceBuffer;
                    if (at != null && plc != null) {
                        at.write(plc, 0, plc.length);
                    } else {
                        // AudioTrack not ready (pre-format-change) — pace loop to avoid busy-spin
                        try { Thread.sleep(20); } catch (InterruptedException ignored) {}
                    }
                    // PLC frames bypass the decoder but still advance pts by one 20 ms frame.
                    pts += 20_000L; // 20 ms in µs
                } else {
                    // Retry input dequeue up to 3 times with a 20 ms timeout each.
                    int inIdx = -1;
                    // At most 3 × 20 ms = 60 ms of waiting. It gives up early if playback is
                    // stopping.
                    for (int attempt = 0; attempt < 3 && playbackRunning.get(); attempt++) {
                        inIdx = opusDecoder.dequeueInputBuffer(20_000L); // 20 ms timeout
                        if (inIdx >= 0) break;
                    }

                    if (inIdx >= 0) {
                        ByteBuffer in = opusDecoder.getInputBuffer(inIdx);
                        if (in != null) {
                            in.clear();
                            in.put(frame);
                        }
                        opusDecoder.queueInputBuffer(inIdx, 0, frame.length, pts, 0);
                        pts += 20_000L;
                    } else {
                        // Decoder input still full — drop this frame.
                        // pts still advances so timestamps stay in step.
                        if (playbackRunning.get()) {
                            logEvent("decoder input slot unavailable — frame dropped");
                            pts += 20_000L;
                        }
                    }

                    // Drain all available output (handles INFO_OUTPUT_FORMAT_CHANGED)
                    drainDecoder(info);
                }

                // Stats every 5 s
                long now = System.currentTimeMillis();
                // lastStatsMs starts at 0, so the first loop iteration emits stats immediately.
                if (now - lastStatsMs >= STATS_INTERVAL_MS) {
                    lastStatsMs = now;
                    emitStats();
                }
            }
        }, "NativeAudio-playback");
        playbackThread.start();
    }

    /**
     * Capture + encode loop.
     *
     * The AudioRecord and encoder are opened when startTransmit is called, but no
     * frames are sent until floorActive=true (set via setFloorActive).
     */
    private void startCaptureThread() {
        captureRunning.set(true);
        captureThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Recording starts on the capture thread. It is stopped here after the loop or by
            // stopCapture, whichever comes first.
            audioRecord.startRecording();
            short[] pcm = new short[FRAME_SIZE];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while (captureRunning.get()) {
                int read = audioRecord.read(pcm, 0, FRAME_SIZE);
                // Errors (negative) and empty reads skip the frame.
                if (read <= 0) continue;
                // The mic is still read while the floor is inactive so captured audio is discarded
                // rather than left to build up. Transmission then starts with current audio.
                if (!floorActive.get()) continue; // mic warm but no TX yet

                // Non-blocking. If the encoder has no free input slot, this 20 ms frame is
                // dropped.
                int inIdx = opusEncoder.dequeueInputBuffer(0L);
                if (inIdx < 0) continue;

                ByteBuffer in = opusEncoder.getInputBuffer(inIdx);
                if (in != null) {
                    in.clear();
                    for (int i = 0; i < read; i++) in.putShort(pcm[i]);
                }
                long t0 = System.nanoTime();
                // Byte length is samples × 2 (16-bit mono). read ≤ FRAME_SIZE, so it never exceeds
                // the 640-byte KEY_MAX_INPUT_SIZE. The pts is the monotonic clock in µs.
                opusEncoder.queueInputBuffer(inIdx, 0, read * 2, System.nanoTime() / 1000L, 0);
                drainEncoder(info, t0);
            }

            audioRecord.stop();
        }, "NativeAudio-capture");
        captureThread.start();
    }

    // ── Init helpers ──────────────────────────────────────────────────────────

    private void initEncoder() throws IOException {
        MediaFormat fmt = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_OPUS,
                CAPTURE_SAMPLE_RATE,
                CHANNELS);
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        // 640 bytes: one 20 ms frame of 16-bit mono at 16 kHz.
        fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_SIZE * 2);

        opusEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        opusEncoder.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        opusEncoder.start();
    }

    private void initAudioRecord() {
        int bufSize = Math.max(
                AudioRecord.getMinBufferSize(CAPTURE_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                FRAME_SIZE * 2);
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                CAPTURE_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufSize);
        // The AudioRecord constructor reports hardware refusal through getState rather than an
        // exception. Throwing here lets startTransmit's catch release the encoder.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            throw new IllegalStateException("AudioRecord failed to initialize (hardware refused configuration)");
        }
        logEvent("AudioRecord initialized: bufSize=" + bufSize + "B sampleRate=" + CAPTURE_SAMPLE_RATE + "Hz");
    }

    private boolean stopCapture() {
        // getAndSet returns the previous state, making repeated calls harmless and letting callers
        // tell whether capture was actually running.
        boolean wasRunning = captureRunning.getAndSet(false);
        if (audioRecord != null) {
            // Stopping the recorder first unblocks a pending read(), so the capture loop can
            // observe captureRunning=false and exit within the join.
            try { audioRecord.stop(); } catch (Exception ignore) {}
        }
        if (captureThread != null) {
            // Wait up to 1 s for the capture thread before releasing the recorder and encoder it
            // uses.
            try { captureThread.join(1_000); } catch (InterruptedException ignored) {}
            captureThread = null;
        }
        if (audioRecord != null) {
            try { audioRecord.release(); } catch (Exception ignore) {}
            audioRecord = null;
        }
        if (opusEncoder != null) {
            try { opusEncoder.stop(); opusEncoder.release(); } catch (Exception ignore) {}
            opusEncoder = null;
        }
        if (wasRunning) logEvent("capture stopped");
        return wasRunning;
    }

    private void stopPlayback() {
        playbackRunning.set(false);
        // Join the playback thread before releasing the AudioTrack and decoder it drives.
        if (playbackThread != null) {
            try { playbackThread.join(1_000); } catch (InterruptedException ignored) {}
            playbackThread = null;
        }
        teardownAudioRouting();
        // Stop and release the lazily-created AudioTrack (may be null if no packet was decoded)
        AudioTrack old = audioTrack;
        audioTrack = null;
        plcSilenceBuffer = null;
        decodeBuffer = null;
        if (old != null) {
            try { old.stop(); old.release(); } catch (Exception ignore) {}
        }
        if (opusDecoder != null) {
            try { opusDecoder.stop(); opusDecoder.release(); } catch (Exception ignore) {}
            opusDecoder = null;
        }
        jitterBuffer.clear();
        logEvent("playback stopped");
    }

    private void teardownAudioRouting() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Mirrors setupAudioRouting for the same API split.
            am.clearCommunicationDevice();
        } else {
            am.setSpeakerphoneOn(false);
        }
    }
}
