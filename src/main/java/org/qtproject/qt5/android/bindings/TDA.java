package org.qtproject.qt5.android.bindings;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The app's object on Qt's side of received content: Qt creates it and links it to TDAActivity.
 */
public class TDA {
    /**
     * The three fields hold the last content handed to the app and stay set across activities, so
     * tests reset them.
     */
    public static Uri recieved_uri = null;
    public static String recieved_type = null;
    public static boolean recieved_is_audio = false;

    // the local path of received content to qt
    public static native void onReceiveIntentInfo(String path);

    /**
     * Gives the local path of recieved_uri. A content URI is copied to the cache first, and Qt is
     * told by the copy itself, so it gives "" here. Cached files take the subtype of
     * recieved_type as their extension.
     */
    public String parseUriRecievedIntent() {
        // Copied once so that every check below uses the same URI.
        Uri uri = recieved_uri;
        if (uri == null)
            return "";
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String name = "received";
        // For example "audio/wav" gives "received.wav". A type without a slash gives plain
        // "received", and each type shares one cache file.
        if (recieved_type != null && recieved_type.indexOf('/') >= 0)
            name += "." + recieved_type.substring(recieved_type.indexOf('/') + 1);
        String path = new File(TDAActivity.currentContext.getCacheDir(), name).getPath();
        if ("content".equals(uri.getScheme())) {
            TDAActivity.currentActivity.CopyStream(path, uri);
            // Empty here does not mean failure.
            return "";
        }
        if ("data".equals(uri.getScheme())) {
            String text = uri.toString();
            try (FileOutputStream out = new FileOutputStream(path)) {
                // Only the text after the first comma is written, undecoded: "data:,hi" writes
                // "hi". Without a comma, indexOf gives -1, so the whole URI is written.
                out.write(text.substring(text.indexOf(',') + 1).getBytes(StandardCharsets.UTF_8));
                return path;
            } catch (IOException ex) {
                Log.e("TDATDA", "parseUriRecievedIntent error", ex);
            }
        }
        // A failed write and any other scheme both give "".
        return "";
    }
}
