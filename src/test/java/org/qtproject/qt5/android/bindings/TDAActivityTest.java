/*
 * Checks TDAActivity against Robolectric's shadows and QtSide. It covers the statics set at start,
 * the permission request and its bit mask, the volume keys, and each way content reaches Qt: a
 * view or share intent, a picked file, and a content stream copied in the background. Delivery
 * happens only after linkTDA(), and every delivered path is recorded in QtSide.paths.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import stubs.QtSide;

@RunWith(RobolectricTestRunner.class)
public class TDAActivityTest {
    /**
     * The order matters: the request is expected to list exactly this array, and permission i maps
     * to bit 1 << i of wait_for_permissions, so all five missing gives 31.
     */
    private static final String[] ALL = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Before
    public void clear() {
        QtSide.clear();
        // Static, so a URI left by an earlier test would break the assertNull checks.
        TDA.recieved_uri = null;
    }

    private static ActivityController<TDAActivity> launch(Intent intent) {
        return Robolectric.buildActivity(TDAActivity.class, intent).setup();
    }

    /**
     * Linked to a TDA, so received content is expected to be delivered to Qt.
     */
    private static TDAActivity linked() {
        TDAActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        activity.linkTDA(new TDA());
        return activity;
    }

    /**
     * Both extras are always put; a null stream or text lets one helper build each kind of share.
     */
    private static Intent send(String type, Uri stream, String text) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream)
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void startKeepsStaticsAndAsksForEachMissingPermission() {
        TDAActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertSame(activity, TDAActivity.currentActivity);
        assertSame(activity.getApplicationContext(), TDAActivity.currentContext);
        assertSame(activity.getWindow(), TDAActivity.wnd);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(13, request.requestCode);
        assertArrayEquals(ALL, request.requestedPermissions);
        assertEquals(31, activity.wait_for_permissions);

        // With RECORD_AUDIO (bit 1) and CAMERA (bit 16) granted, only the middle three are
        // requested, and 2 + 4 + 8 = 14 bits stay pending.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL[0], ALL[4]);
        activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertArrayEquals(Arrays.copyOfRange(ALL, 1, 4),
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(2 + 4 + 8, activity.wait_for_permissions);
    }

    @Test
    public void startRecordsReceivedUriWithoutDeliveringIt() {
        Uri uri = Uri.parse("file:///sdcard/song.wav");
        // A launch from history is expected not to record the URI.
        launch(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertNull(TDA.recieved_uri);
        launch(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals(uri, TDA.recieved_uri);
        // Recorded but not delivered, because no TDA is linked yet.
        assertTrue(QtSide.paths.isEmpty());
    }

    @Test
    public void permissionAnswersClearGrantedBitsOnly() {
        TDAActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Request code 12 and an empty answer with code 13 are both expected to change nothing.
        activity.onRequestPermissionsResult(12, ALL, new int[] {GRANTED, GRANTED, GRANTED, GRANTED, GRANTED});
        activity.onRequestPermissionsResult(13, new String[0], new int[0]);
        assertEquals(31, activity.wait_for_permissions);
        // Only granted answers clear bits: 31 − 1 − 4 − 16 = 10 = 2 + 8.
        activity.onRequestPermissionsResult(13, ALL, new int[] {GRANTED, DENIED, GRANTED, DENIED, GRANTED});
        assertEquals(2 + 8, activity.wait_for_permissions);
    }

    @Test
    public void volumeKeysMoveTheVoiceCallStream() {
        TDAActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        AudioManager audio = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // Keys other than volume up and down are not consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void contentHandedToTheAppReachesQtOnceLinked() throws Exception {
        ActivityController<TDAActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        // No TDA is linked yet, so nothing reaches Qt.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.mid")));
        assertTrue(QtSide.paths.isEmpty());

        controller.get().linkTDA(new TDA());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.mid")));
        controller.newIntent(send("text/plain", null, "hello, Qt"));
        // A text share is expected to record "text/txt". TDA names the cache file "received." plus
        // the subtype, hence the ".txt" checked below.
        assertEquals("text/txt", TDA.recieved_type);
        controller.newIntent(send("audio/wav", Uri.parse("file:///sdcard/b.wav"), null));
        assertTrue(TDA.recieved_is_audio);
        // A share with neither stream nor text, and an unknown action, are both expected to clear
        // the URI and deliver nothing.
        controller.newIntent(send("image/png", null, null));
        assertNull(TDA.recieved_uri);
        controller.newIntent(new Intent("com.example.UNKNOWN"));
        assertNull(TDA.recieved_uri);

        // Three deliveries: the view URI, the text written to a cache file, and the shared wav.
        assertEquals(3, QtSide.paths.size());
        assertEquals("/sdcard/a.mid", QtSide.paths.get(0));
        assertEquals("hello, Qt", new String(Files.readAllBytes(new File(QtSide.paths.get(1)).toPath())));
        assertTrue(QtSide.paths.get(1).endsWith(".txt"));
        assertEquals("/sdcard/b.wav", QtSide.paths.get(2));
    }

    @Test
    public void pickedFileIsDelivered() {
        TDAActivity activity = linked();
        activity.requestFile("audio/*");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("audio/*", pick.getType());

        Intent result = new Intent().setData(Uri.parse("file:///sdcard/picked.wav"));
        // A cancelled result and a wrong request code are both expected to be ignored.
        activity.onActivityResult(TDAActivity.PICK_A_FILE, Activity.RESULT_CANCELED, result);
        activity.onActivityResult(TDAActivity.PICK_A_FILE + 1, Activity.RESULT_OK, result);
        assertTrue(QtSide.paths.isEmpty());
        // Answers the chooser with its own request code, which should deliver the picked file's
        // path.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals(List.of("/sdcard/picked.wav"), QtSide.paths);
    }

    @Test
    public void contentUriIsCopiedBeforeQtIsTold() throws Exception {
        TDAActivity activity = linked();
        Uri uri = Uri.parse("content://other.app/recording/7");
        // The latch blocks every read, so the background copy can't finish until countDown(). This
        // lets the test see the progress dialog shown while Qt has received nothing yet.
        CountDownLatch gate = new CountDownLatch(1);
        byte[] bytes = "RIFF....WAVE".getBytes();
        InputStream stream = new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.read(b, off, len);
            }
        };
        shadowOf(activity.getContentResolver()).registerInputStream(uri, stream);
        // For a content URI, TDA.parseUriRecievedIntent starts CopyStream and returns "", so Qt is
        // told only by the finished copy.
        activity.onNewIntent(send("audio/wav", uri, null));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(QtSide.paths.isEmpty());

        gate.countDown();
        // The copy runs off the main thread; this waits up to 5 s (500 × 10 ms) for the path.
        for (int i = 0; i < 500 && QtSide.paths.isEmpty(); i++)
            Thread.sleep(10);
        assertEquals(1, QtSide.paths.size());
        assertTrue(QtSide.paths.get(0).endsWith(".wav"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(QtSide.paths.get(0)).toPath()));
        // The dialog is expected to be closed by a task posted to the main looper, which runs only
        // when the looper is idled.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
