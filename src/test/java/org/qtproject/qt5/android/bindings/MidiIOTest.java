/*
 * Checks MidiIO against MidiStandIn's MIDI service and devices. The test expects each device list
 * Qt receives to have one line per device, and each incoming message to arrive as "device
 * index:hex bytes" in QtSide.midiIn. Idling the main looper delivers hot-plug callbacks. An
 * activity is launched before each test so that TDAActivity's statics are set.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MidiStandIn;
import stubs.QtSide;

@RunWith(RobolectricTestRunner.class)
public class MidiIOTest {
    private final MidiIO midi = new MidiIO();

    @Before
    public void launch() {
        QtSide.clear();
        // Launching the activity sets TDAActivity.currentActivity and currentContext, which
        // TDAActivityTest checks after the same setup.
        Robolectric.buildActivity(TDAActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createIsFalseWithoutMidi() {
        // install() is not called here, so there is no MIDI feature and no MIDI service.
        assertFalse(midi.create());
    }

    @Test
    public void deviceListFollowsHotPlugUntilRelease() throws Exception {
        MidiStandIn.install();
        MidiStandIn.plug("Acme", "Keys", false);
        assertTrue(midi.create());
        MidiStandIn.Device loop = MidiStandIn.plug("Cables", "Loop", true);
        idle();
        MidiStandIn.unplug(loop);
        idle();
        midi.release();
        MidiStandIn.plug("Acme", "Pads", false);
        idle();
        // Qt is expected to get three lists: the first one, one after Loop is plugged and one
        // after it is unplugged; the Pads plugged after release() adds none.
        assertEquals(List.of("0:1:1:1:Acme:Keys\n", "0:1:1:1:Acme:Keys\n1:1:1:1:Cables:Loop\n",
                "0:1:1:1:Acme:Keys\n"), QtSide.midiLists);
    }

    @Test
    public void midiOutReachesTheDeviceAndLoopsBackToQt() throws Exception {
        MidiStandIn.install();
        MidiStandIn.Device keys = MidiStandIn.plug("Acme", "Keys", false);
        MidiStandIn.Device loop = MidiStandIn.plug("Cables", "Loop", true);
        midi.create();
        idle();
        byte[] noteOn = {(byte) 0x90, 60, 100};
        midi.sendMidiData(1, ByteBuffer.wrap(noteOn), 3);
        midi.sendMidiData(2, ByteBuffer.wrap(noteOn), 3);
        // Only index 1, the loopback device, exists among 1, 2 and -1. Its echo is expected to
        // come back to Qt once as "1:903c64".
        midi.sendMidiData(-1, ByteBuffer.wrap(noteOn), 3);
        assertArrayEquals(noteOn, loop.received.get(0));
        assertEquals(List.of("1:903c64"), QtSide.midiIn);

        keys.send(new byte[] {(byte) 0x80, 60, 0});
        assertEquals(List.of("1:903c64", "0:803c00"), QtSide.midiIn);

        // The count of 4 is more than the 3 bytes in the buffer: the test expects nothing sent to
        // Keys and an "Error Trace" text as Qt's second list.
        midi.sendMidiData(0, ByteBuffer.wrap(noteOn), 4);
        assertTrue(keys.received.isEmpty());
        assertTrue(QtSide.midiLists.get(1).startsWith("Error Trace\n"));

        MidiStandIn.plug("Acme", "Pads", false);
        idle();
        keys.send(new byte[] {(byte) 0x80, 60, 0});
        // After another device is plugged, a message from Keys is still expected to reach Qt
        // exactly once, and sending to index 0 is expected to reach Keys again.
        assertEquals(List.of("1:903c64", "0:803c00", "0:803c00"), QtSide.midiIn);
        midi.sendMidiData(0, ByteBuffer.wrap(noteOn), 3);
        assertArrayEquals(noteOn, keys.received.get(0));
    }
}
