package com.syraren.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.getcapacitor.JSObject;
import com.syraren.offline.mesh.MeshPacket;
import com.syraren.offline.mesh.MeshPacketCodec;
import com.syraren.offline.mesh.MeshRelayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioPluginTest {

    private Page page;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final List<byte[]> sent = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        page = new Page();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        AudioRouter.setSender(sent::add);
        // An encoder that takes a 640-byte frame, as the KEY_MAX_INPUT_SIZE asks, and passes it on.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
                new ShadowMediaCodec.CodecConfig(640, 640, (in, out) -> out.put(in)));
        // A microphone that gives one 20 ms frame of 0x0101 samples every 20 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                Page.sleep(20);
                Arrays.fill(audioData, offset, offset + size, (short) 0x0101);
                return size;
            }
        });
    }

    @After
    public void stop() {
        page.close();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Page.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    private static void arrive(String sender, int seq, byte[] opus) {
        AudioRouter.receive(AudioPacket.serialize(sender, seq, 0, AudioPacket.TYPE_AUDIO, opus), sender);
    }

    private static byte[] frame(int value) {
        byte[] b = new byte[8];
        Arrays.fill(b, (byte) value);
        return b;
    }

    private JSObject stats() {
        return page.call("NativeAudio", "getAudioStats", "{}").next();
    }

    @Test
    public void receivedFramesArePlayedInOrderThenSilence() throws Exception {
        Page.Results started = page.listen("NativeAudio", "audioStarted");
        Page.Results levels = page.listen("NativeAudio", "audioLevel");
        Page.Results periodic = page.listen("NativeAudio", "audioStats");
        Page.Results stopped = page.listen("NativeAudio", "audioStopped");
        page.call("NativeAudio", "startAudio", "{\"peerId\":\"me\",\"jitterFrames\":3}").next();
        assertNotNull(started.next());
        arrive("ann", 0, frame(1));
        arrive("ann", 1, frame(2));
        arrive("ann", 3, frame(4));
        arrive("ann", 2, frame(3));
        waitFor(() -> played().length >= 32 + 640);
        byte[] expected = new byte[32 + 640];
        for (int i = 0; i < 4; i++) System.arraycopy(frame(i + 1), 0, expected, 8 * i, 8);
        assertArrayEquals(expected, Arrays.copyOf(played(), 32 + 640));
        assertTrue(levels.next().getDouble("level") > 0);
        assertTrue(periodic.next().has("jitterBufferFrames"));
        JSObject stats = stats();
        assertEquals(4, stats.getInt("packetsReceived"));
        assertEquals(1, stats.getInt("packetsLost"));
        assertEquals(1, stats.getInt("packetsOutOfOrder"));
        assertEquals(16000, stats.getInt("playbackSampleRate"));


        page.call("NativeAudio", "stopAudio", "{}").next();
        assertNotNull(stopped.next());
        arrive("ann", 7, frame(8));
        assertEquals(4, stats().getInt("packetsReceived"));
        assertEquals(0, stats().getInt("playbackSampleRate"));
    }

    @Test
    public void mutedPlaybackWritesZerosOfTheSameLength() throws Exception {
        page.call("NativeAudio", "startAudio", "{\"jitterFrames\":1}").next();
        page.call("NativeAudio", "setPlaybackMuted", "{\"muted\":true}").next();
        arrive("ann", 0, frame(5));
        waitFor(() -> played().length >= 8);
        assertArrayEquals(new byte[8], Arrays.copyOf(played(), 8));
    }

    @Test
    public void aStartDepthOfZeroPlaysTheFirstFrameAtOnce() throws Exception {
        page.call("NativeAudio", "startAudio", "{}").next();
        page.call("NativeAudio", "setJitterBuffer", "{\"frames\":0}").next();
        long t0 = System.currentTimeMillis();
        arrive("ann", 0, frame(9));
        waitFor(() -> played().length >= 8);
        assertTrue(System.currentTimeMillis() - t0 < 400);
    }

    @Test
    public void aNewSenderResetsTheBufferAndClearPeerEmptiesIt() throws Exception {
        arrive("ann", 10, frame(1));
        arrive("ann", 11, frame(2));
        assertEquals(2, stats().getInt("jitterBufferFrames"));
        arrive("bob", 0, frame(3));
        assertEquals(1, stats().getInt("jitterBufferFrames"));
        AudioRouter.receive(AudioPacket.serialize("bob", 1, 0, AudioPacket.TYPE_TX_END, null), "bob");
        arrive("cat", 5, frame(4));
        assertEquals(2, stats().getInt("jitterBufferFrames"));
        assertEquals(0, stats().getInt("packetsLost"));
        page.call("NativeAudio", "notifySenderStopped", "{}").next();
        page.call("NativeAudio", "clearPeer", "{}").next();
        assertEquals(0, stats().getInt("jitterBufferFrames"));
    }

    @Test
    public void transmitSendsEncodedFramesOnlyWithTheFloorAndEndsWithTxEnd() throws Exception {
        Page.Results started = page.listen("NativeAudio", "transmitStarted");
        Page.Results stopped = page.listen("NativeAudio", "transmitStopped");
        page.call("NativeAudio", "startAudio", "{\"peerId\":\"me\"}").next();
        page.call("NativeAudio", "startTransmit", "{}").next();
        assertNotNull(started.next());
        Page.sleep(200);
        assertTrue(sent.isEmpty());
        page.call("NativeAudio", "setFloorActive", "{\"active\":true}").next();
        waitFor(() -> sent.size() >= 3);
        AudioPacket.Parsed first = AudioPacket.parse(sent.get(0));
        assertEquals("me", first.senderHash);
        assertEquals(AudioPacket.TYPE_AUDIO, first.type);
        assertEquals(640, first.payload.length);
        byte[] ones = new byte[640];
        Arrays.fill(ones, (byte) 1);
        assertArrayEquals(ones, first.payload);
        assertEquals(1, AudioPacket.parse(sent.get(1)).sequence);
        page.call("NativeAudio", "stopTransmit", "{}").next();
        assertNotNull(stopped.next());
        AudioPacket.Parsed end = AudioPacket.parse(sent.get(sent.size() - 1));
        assertEquals(AudioPacket.TYPE_TX_END, end.type);
        assertEquals(AudioPacket.parse(sent.get(sent.size() - 2)).sequence + 1, end.sequence);
        assertTrue(stats().getInt("packetsSent") >= 3);
    }

    @Test
    public void aFastTapKeepsTheFloorFor250ms() throws Exception {
        Page.Results stopped = page.listen("NativeAudio", "transmitStopped");
        page.call("NativeAudio", "startTransmit", "{}").next();
        page.call("NativeAudio", "setFloorActive", "{\"active\":true}").next();
        long t0 = System.currentTimeMillis();
        page.call("NativeAudio", "stopTransmit", "{}").next();
        assertNotNull(stopped.next());
        assertTrue(System.currentTimeMillis() - t0 >= 240);
        assertEquals(AudioPacket.TYPE_TX_END, AudioPacket.parse(sent.get(sent.size() - 1)).type);

        // Talking again inside the 250 ms: one capture runs, and the late teardown leaves it alone.
        page.call("NativeAudio", "startTransmit", "{}").next();
        page.call("NativeAudio", "setFloorActive", "{\"active\":true}").next();
        page.call("NativeAudio", "stopTransmit", "{}").next();
        page.call("NativeAudio", "startTransmit", "{}").next();
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("NativeAudio-capture")).count());
        page.call("NativeAudio", "setFloorActive", "{\"active\":true}").next();
        assertNull(stopped.next(400));
        int sentBefore = sent.size();
        waitFor(() -> sent.size() > sentBefore + 2);
        assertEquals(AudioPacket.TYPE_AUDIO, AudioPacket.parse(sent.get(sent.size() - 1)).type);
    }

    @Test
    public void transmitGoesThroughTheMeshWhenItIsActive() throws Exception {
        List<byte[]> meshSent = new CopyOnWriteArrayList<>();
        MeshRelayManager.setTransport(new MeshRelayManager.Transport() {
            @Override public List<String> connectedPeers() { return Collections.singletonList("peer"); }
            @Override public void sendToEndpoint(String endpointId, byte[] payload) { meshSent.add(payload); }
        });
        page.call("NearbyConnections", "initMesh",
                "{\"channelId\":\"ch\",\"nodeId\":\"11111111-2222-3333-4444-555555555555\"}").next();
        page.call("NativeAudio", "startTransmit", "{}").next();
        page.call("NativeAudio", "setFloorActive", "{\"active\":true}").next();
        waitFor(() -> meshSent.stream().anyMatch(p -> MeshPacketCodec.decode(p).type == MeshPacket.TYPE_AUDIO));
        page.call("NativeAudio", "stopTransmit", "{}").next();
        waitFor(() -> MeshPacketCodec.decode(meshSent.get(meshSent.size() - 1)).type == MeshPacket.TYPE_TX_END);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void vibrateReachesTheDeviceVibrator() throws Exception {
        Vibrator vibrator = page.activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        page.call("NativeAudio", "vibrate", "{\"pattern\":[]}").next();
        assertFalse(shadowOf(vibrator).isVibrating());
        page.call("NativeAudio", "vibrate", "{\"pattern\":[45,30,45]}").next();
        assertArrayEquals(new long[] {0, 45, 30, 45}, shadowOf(vibrator).getPattern());
        page.call("NativeAudio", "vibrate", "{\"duration\":35}").next();
        assertArrayEquals(new long[] {0, 35}, shadowOf(vibrator).getPattern());
        assertNull(page.call("NativeAudio", "vibrate", "{}").error());
    }
}
