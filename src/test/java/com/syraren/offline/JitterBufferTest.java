/*
 * Checks JitterBuffer playout through push and poll: when playback starts, how polls are paced,
 * how gaps get PLC_FRAME, how a deep buffer is trimmed and how silence resets it. Several tests
 * use real sleeps, so they depend on the buffer's wall-clock timing.
 */
package com.syraren.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class JitterBufferTest {

    /**
     * Each frame is a single byte holding its sequence number, so the returned frame shows which
     * one played.
     */
    private static byte[] frame(int value) {
        return new byte[] {(byte) value};
    }

    @Test
    public void playbackStartsAtTheTargetDepthOrAfterTheWait() {
        JitterBuffer buffer = new JitterBuffer();
        buffer.setTargetFrames(3);
        buffer.push(0, frame(0));
        buffer.push(1, frame(1));
        // With target 3, two buffered frames are not enough and poll returns null; the third frame
        // starts playback from seq 0.
        assertNull(buffer.poll());
        buffer.push(2, frame(2));
        assertArrayEquals(frame(0), buffer.poll());

        JitterBuffer lone = new JitterBuffer();
        lone.setTargetFrames(3);
        lone.push(7, frame(7));
        // A lone frame is still released once about 520 ms pass without the target being reached.
        Page.sleep(520);
        assertArrayEquals(frame(7), lone.poll());

        JitterBuffer shallow = new JitterBuffer();
        shallow.setTargetFrames(0);
        shallow.push(1, frame(1));
        assertArrayEquals(frame(1), shallow.poll());
    }

    @Test
    public void pollsArePacedAndGapsGetConcealment() {
        JitterBuffer buffer = new JitterBuffer();
        buffer.setTargetFrames(1);
        buffer.push(0, frame(0));
        buffer.push(2, frame(2));
        assertArrayEquals(frame(0), buffer.poll());
        // A second poll right after a frame is held back by pacing; 25 ms later the missing seq 1
        // gets PLC_FRAME, the same instance each time.
        assertNull(buffer.poll());
        Page.sleep(25);
        assertSame(JitterBuffer.PLC_FRAME, buffer.poll());
        Page.sleep(25);
        assertArrayEquals(frame(2), buffer.poll());
        // Seq 1 arriving after seq 2 has played is not played; the next poll returns PLC_FRAME
        // instead.
        buffer.push(1, frame(1));
        Page.sleep(25);
        assertSame(JitterBuffer.PLC_FRAME, buffer.poll());
    }

    @Test
    public void aDeepBufferIsTrimmedToTheTarget() {
        JitterBuffer buffer = new JitterBuffer();
        buffer.setTargetFrames(4);
        for (int seq = 10; seq <= 17; seq++) buffer.push(seq, frame(seq));
        // Eight frames against target 4: seq 10 to 13 are dropped and playback starts at 14,
        // leaving four.
        assertArrayEquals(frame(14), buffer.poll());
    }

    @Test
    public void silenceResetsTheBufferSoonerOnceTheSenderStopped() {
        JitterBuffer buffer = new JitterBuffer();
        buffer.setTargetFrames(1);
        buffer.push(0, frame(0));
        buffer.poll();
        // 260 ms of silence gives PLC_FRAME; after 520 ms the buffer resets, so poll returns null
        // and a new seq 50 plays at once.
        Page.sleep(260);
        assertSame(JitterBuffer.PLC_FRAME, buffer.poll());
        Page.sleep(260);
        assertNull(buffer.poll());
        buffer.push(50, frame(50));
        assertArrayEquals(frame(50), buffer.poll());

        // After signalSenderStopped, 260 ms of silence is already enough to reset the buffer.
        buffer.signalSenderStopped();
        Page.sleep(260);
        assertNull(buffer.poll());
        buffer.push(60, frame(60));
        assertArrayEquals(frame(60), buffer.poll());
    }
}
