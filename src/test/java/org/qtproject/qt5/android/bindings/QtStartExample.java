/*
 * Runs start-up in Qt's order through TDAActivity, TDA, MidiIO and H264Decoder. Each step prints
 * what Qt would see, so the output can be read as an example rather than checked. Received content
 * is gathered from QtSide.paths and printed, then cleared, so each print shows only what arrived
 * since the last one.
 */
package org.qtproject.qt5.android.bindings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MidiStandIn;
import stubs.QtSide;

/**
 * Plays Qt's part at start-up against the real classes, with the stand-ins of stubs/, and prints
 * what Qt receives. Run: mvn -B -q test -Dtest=QtStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class QtStartExample {
    /**
     * Runs the tasks posted to the main looper, such as MIDI hot-plug callbacks and codec
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads each delivered file and prints its text, then clears the list so later prints don't
     * repeat it.
     */
    private static void printReceived() throws Exception {
        for (String path : QtSide.paths)
            System.out.println("Qt received " + path + ": " + new String(Files.readAllBytes(new File(path).toPath())));
        QtSide.paths.clear();
    }

    @Test
    public void run() throws Exception {
        File song = File.createTempFile("song", ".txt");
        song.deleteOnExit();
        Files.write(song.toPath(), "a start-up file".getBytes());
        ActivityController<TDAActivity> controller = Robolectric.buildActivity(TDAActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))).setup();
        TDAActivity activity = controller.get();
        // TDAActivityTest expects a bit mask with one bit per missing permission, 31 when all five
        // are missing.
        System.out.println("pending permissions: " + activity.wait_for_permissions);
        activity.onRequestPermissionsResult(13, new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        System.out.println("pending permissions after two grants: " + activity.wait_for_permissions);
        AudioManager audio = (AudioManager) TDAActivity.currentContext.getSystemService(Context.AUDIO_SERVICE);
        // Starts at 3; TDAActivityTest expects a volume-up key to move the voice-call stream to 4.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        System.out.print("voice-call volume " + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        System.out.println(", after volume up " + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        TDA tda = new TDA();
        activity.linkTDA(tda);
        System.out.println("start-up file: " + tda.parseUriRecievedIntent());
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "a shared text"));
        Uri content = Uri.parse("content://other.app/take/1");
        shadowOf(activity.getContentResolver()).registerInputStream(content,
                new ByteArrayInputStream("a shared stream".getBytes()));
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("audio/wav")
                .putExtra(Intent.EXTRA_STREAM, content));
        for (int i = 0; i < 500 && QtSide.paths.size() < 2; i++)
            Thread.sleep(10);
        printReceived();

        activity.requestFile("audio/*");
        // requestFile starts a chooser for result; receiveResult answers it with the song, as if
        // it had been picked.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("requestFile: " + chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        printReceived();

        // A keyboard at index 0 and a loopback device at index 1, so the note-on sent to index 1
        // comes straight back to Qt.
        MidiStandIn.install();
        MidiStandIn.plug("Acme", "Keys", false);
        MidiStandIn.plug("Cables", "Loop", true);
        MidiIO midi = new MidiIO();
        System.out.println("MidiIO.create: " + midi.create());
        idle();
        System.out.print("MIDI devices:\n" + QtSide.midiLists.get(0));
        midi.sendMidiData(1, ByteBuffer.wrap(new byte[] {(byte) 0x90, 60, 100}), 3);
        System.out.println("note-on 903c64 sent to device 1, back from device:bytes " + QtSide.midiIn);
        midi.release();

        H264Decoder decoder = new H264Decoder();
        System.out.println("H264Decoder.create: " + decoder.create());
        QtSide.packets.add(new QtSide.Packet(1000, new byte[] {0, 0, 0, 1, 0x67, 0x42}));
        QtSide.packets.add(new QtSide.Packet(2000, new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, 0x40}));
        // Four zero bytes: in H264DecoderTest such a packet ends the run without giving a frame.
        QtSide.packets.add(new QtSide.Packet(3000, new byte[4]));
        System.out.println("start(true): " + decoder.start(true));
        idle();
        int[] format = QtSide.formats.get(0);
        // The format is width, height, colour format and stride, in that order.
        System.out.println("format: " + format[0] + "x" + format[1] + ", colour " + format[2] + ", stride " + format[3]);
        for (QtSide.Packet frame : QtSide.frames)
            System.out.println("buffer at " + frame.timestamp + ": " + frame.data.length + " bytes");
        System.out.println("start(false): " + decoder.start(false));
        decoder.release();
    }
}
