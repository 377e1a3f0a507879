/*
 * Drives H264Decoder under Robolectric with QtSide standing in for the Qt half: each test queues
 * H.264 packets in QtSide.packets, calls create() and start(), then idles the main looper so the
 * codec's callbacks run, and reads back what reached Qt from QtSide.formats and QtSide.frames.
 * HardwareDecoder shapes the codec's format, its end of stream and its errors. QtSide and the
 * stride flag are static, so both are reset before each test.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HardwareDecoder;
import stubs.QtSide;
import stubs.QtSide.Packet;

@RunWith(RobolectricTestRunner.class)
public class H264DecoderTest {
    private final H264Decoder decoder = new H264Decoder();

    @Before
    public void clear() {
        QtSide.clear();
        // Static, so it is reset here; otherwise the false set by
        // formatWithoutStrideGivesRowsOfTheWidth would carry into later tests.
        HardwareDecoder.reportsStride = true;
    }

    /**
     * Takes ints so that values such as 0x88, which don't fit a signed byte literal, can be
     * written plainly; each is cast to a byte.
     */
    private static void feed(long timestamp, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        QtSide.packets.add(new Packet(timestamp, data));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Renders each frame as "timestamp:length ", so two frames of 5 and 6 bytes at 10 and 20 give
     * "10:5 20:6 ".
     */
    private static String frames() {
        StringBuilder text = new StringBuilder();
        for (Packet frame : QtSide.frames)
            text.append(frame.timestamp).append(":").append(frame.data.length).append(" ");
        return text.toString();
    }

    @Test
    public void decodesEachPacketAfterTheFormatUntilTheEnd() {
        assertTrue(decoder.create());
        feed(10, 0, 0, 0, 1, 0x67);
        feed(20, 0, 0, 0, 1, 0x65, 0x88);
        // The test expects this four-zero packet to end the run: it gives no frame, and the packet
        // at 40 stays queued, so packets.size() is 1 afterwards.
        feed(30, 0, 0, 0, 0);
        feed(40, 0, 0, 0, 1, 0x41);
        assertTrue(decoder.start(true));
        idle();
        // Width 800, height 600, the semi-planar YUV colour format and a stride of 800.
        assertArrayEquals(new int[] {800, 600,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, 800}, QtSide.formats.get(0));
        assertEquals("10:5 20:6 ", frames());
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88}, QtSide.frames.get(1).data);
        assertEquals(1, QtSide.packets.size());

        // Stopping and starting again resumes with the packet left over, adding "40:5".
        assertTrue(decoder.start(false));
        assertTrue(decoder.start(true));
        idle();
        assertEquals("10:5 20:6 40:5 ", frames());
        decoder.release();
    }

    @Test
    public void formatWithoutStrideGivesRowsOfTheWidth() {
        HardwareDecoder.reportsStride = false;
        decoder.create();
        decoder.start(true);
        idle();
        // With no stride in the codec's format, the stride that reaches Qt is expected to equal
        // the width, 800.
        assertArrayEquals(new int[] {800, 600,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, 800}, QtSide.formats.get(0));
    }

    @Test
    public void recoverableErrorRestartsAndOtherErrorsFailTheNextStart() {
        decoder.create();
        feed(10, 0, 0, 0, 1, 0x67);
        decoder.start(true);
        idle();
        feed(20, 0, 0, 0, 1, 0x41);
        // A recoverable error is expected to restart the decoder: a second format reaches Qt, and
        // so does the frame at 20.
        HardwareDecoder.fail(true);
        idle();
        assertEquals("10:5 20:5 ", frames());
        assertEquals(2, QtSide.formats.size());

        HardwareDecoder.fail(false);
        idle();
        // After a non-recoverable error, the next start() is expected to fail.
        assertFalse(decoder.start(true));
    }
}
