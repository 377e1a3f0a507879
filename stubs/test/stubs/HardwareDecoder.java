package stubs;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for a hardware H.264 decoder, on Robolectric's pass-through codec: its format change
 * reports, as a hardware decoder does, the width and height, a YUV 4:2:0 colour format and a
 * stride (unless reportsStride is false, as on many devices); after end of stream it offers no
 * input until it is started again; and fail() raises a codec error as a device does.
 */
@Implements(MediaCodec.class)
public class HardwareDecoder extends ShadowMediaCodec {
    public static boolean reportsStride = true;
    private static HardwareDecoder last;
    @RealObject private MediaCodec codec;
    private boolean ended;

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface,
            MediaCrypto crypto, @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        List<String> names = Arrays.asList(keys);
        if (!names.contains("color-format")) {
            keys = Arrays.copyOf(keys, keys.length + (reportsStride ? 2 : 1));
            values = Arrays.copyOf(values, keys.length);
            keys[names.size()] = "color-format";
            values[names.size()] = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            if (reportsStride) {
                keys[names.size() + 1] = "stride";
                // The stride here is always the width; a hardware decoder may report a larger,
                // aligned stride.
                values[names.size() + 1] = values[names.indexOf("width")];
            }
        }
        last = this;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Override
    @Implementation
    protected void native_start() {
        ended = false;
        super.native_start();
    }

    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        ended |= (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        // After end of stream this stub keeps output buffers, unlike MediaCodec, which returns
        // them.
        if (!ended)
            super.releaseOutputBuffer(index, render);
    }

    /** Raises a codec error on the last configured decoder, recoverable or not. */
    public static void fail(boolean recoverable) {
        int action = recoverable
                ? ReflectionHelpers.getStaticField(MediaCodec.CodecException.class, "ACTION_RECOVERABLE") : 0;
        Object error = ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, action),
                ClassParameter.from(String.class, "decoder error"));
        ReflectionHelpers.callInstanceMethod(MediaCodec.class, last.codec, "postEventFromNative",
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 3),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, error));
    }
}
