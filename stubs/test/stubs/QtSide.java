package stubs;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import org.qtproject.qt5.android.bindings.H264Decoder;
import org.qtproject.qt5.android.bindings.MidiIO;
import org.qtproject.qt5.android.bindings.TDA;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Qt's C++ half, the side behind every native method of the Java half: it records
 * what Qt receives and feeds the video packets that Qt would, from a queue its caller fills.
 */
public class QtSide {
    /** Paths given to TDA.onReceiveIntentInfo. */
    public static final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    /** Device lists and error traces given to MidiIO.MidiDevicesChanged. */
    public static final List<String> midiLists = new ArrayList<>();
    /** Each MIDI message given to MidiIO.onDataFromMidi, as "index:" and its bytes in hex. */
    public static final List<String> midiIn = new ArrayList<>();
    /** Packets for the decoder, each with its timestamp; once empty, Qt sends its 4-byte end. */
    public static final Queue<Packet> packets = new ArrayDeque<>();
    /** Decoded buffers given to H264Decoder.onDataFromVideoDecode. */
    public static final List<Packet> frames = new ArrayList<>();
    /** Each format given to H264Decoder.onVideoDecodeFormatChange: width, height, colour, stride. */
    public static final List<int[]> formats = new ArrayList<>();
    private static long timestamp;

    public static class Packet {
        public final long timestamp;
        public final byte[] data;

        public Packet(long timestamp, byte... data) {
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    public static void clear() {
        paths.clear();
        midiLists.clear();
        midiIn.clear();
        packets.clear();
        frames.clear();
        formats.clear();
    }

    @Implements(TDA.class)
    public static class OfTDA {
        @Implementation
        protected static void onReceiveIntentInfo(String path) {
            paths.add(path);
        }
    }

    @Implements(MidiIO.class)
    public static class OfMidiIO {
        @Implementation
        protected static void onDataFromMidi(int did, ByteBuffer data, int count) {
            StringBuilder message = new StringBuilder(did + ":");
            for (int i = 0; i < count; i++)
                message.append(String.format("%02x", data.get(i)));
            midiIn.add(message.toString());
        }

        @Implementation
        protected static void MidiDevicesChanged(String deviceinfo) {
            midiLists.add(deviceinfo);
        }
    }

    @Implements(H264Decoder.class)
    public static class OfH264Decoder {
        @Implementation
        protected static int getDataToVideoDecode(ByteBuffer data, int buffersize) {
            Packet packet = packets.isEmpty() ? new Packet(timestamp, new byte[4]) : packets.poll();
            data.put(packet.data, 0, Math.min(buffersize, packet.data.length));
            timestamp = packet.timestamp;
            return Math.min(buffersize, packet.data.length);
        }

        @Implementation
        protected static long getTimeStampToVideoDecode() {
            return timestamp;
        }

        @Implementation
        protected static void onDataFromVideoDecode(ByteBuffer data, long ts) {
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            frames.add(new Packet(ts, bytes));
        }

        @Implementation
        protected static void onVideoDecodeFormatChange(int w, int h, int colorformat, int stride) {
            formats.add(new int[] {w, h, colorformat, stride});
        }
    }
}
