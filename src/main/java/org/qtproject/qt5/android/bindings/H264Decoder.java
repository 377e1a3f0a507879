/*
 * Wraps an Android MediaCodec H.264 decoder that runs in asynchronous callback mode. It pulls
 * compressed packets and their timestamps from native code, and pushes decoded frames and
 * output-format changes back to native code. create() builds the codec and registers the callback,
 * start(true) configures and starts it, start(false) stops it, and release() frees it. The
 * callback and these control methods share three flags: m_decoder_start decides whether input
 * buffers get filled, m_decoderConfigured decides whether output is forwarded, and m_no_error
 * records failures so that the next start resets the codec first.
 */
package org.qtproject.qt5.android.bindings;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class H264Decoder {

    private static final boolean VERBOSE = false;

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding

    /**
     * Becomes false after any caught exception or unrecoverable codec error; create and start
     * return it, and while it is false, start resets the codec before configuring.
     */
    private boolean m_no_error = true;
    /**
     * Set only by start(); while false, input buffers the codec offers are left unqueued.
     */
    private boolean m_decoder_start = false;
    /**
     * Becomes true only after the codec reports an output format, so output buffers before that
     * are released without reaching native code; cleared by stop and release.
     */
    private boolean m_decoderConfigured = false;
    private MediaCodec m_decoder = null;
    /**
     * Format passed to every configure call; it starts as an 800 by 600 video format and is
     * replaced by each format the codec reports.
     */
    private MediaFormat m_OutputFormat = null;

    public boolean create(){
        try {
            m_decoder = MediaCodec.createDecoderByType(MIME_TYPE);
            m_decoder_start = false;
            m_decoderConfigured = false;
            m_no_error = m_decoder != null;

            if( m_no_error ) {

                m_OutputFormat = MediaFormat.createVideoFormat(MIME_TYPE, 800, 600);

                    // The callback is registered before any configure call, which MediaCodec
                    // requires for asynchronous mode.
                    m_decoder.setCallback(new MediaCodec.Callback() {
                        @Override
                        public void onInputBufferAvailable(MediaCodec codec, int inputBufferId) {
                            if(m_decoder_start) {
                                ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);
                                if (inputBuffer != null) {
                                    // Native code fills the buffer up to its limit and returns the
                                    // byte count; the timestamp fetched next is queued with that
                                    // packet.
                                    int length = getDataToVideoDecode(inputBuffer, inputBuffer.limit());
                                    long pts = getTimeStampToVideoDecode();
                                    int flags = 0;

                                    // a 4-byte packet marks the end of the stream
                                    if (length == 4) {
                                        flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                        length = 0;
                                    }

                                    // For example, a native return of 4 queues zero bytes with the
                                    // end-of-stream flag, so those 4 bytes are never decoded.
                                    codec.queueInputBuffer(inputBufferId, 0, length, pts, flags);
                                }
                            }
                        }
                        @Override
                        public void onOutputBufferAvailable(MediaCodec codec, int outputBufferId, MediaCodec.BufferInfo info) {
                            ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferId);
                            if (outputBuffer != null) {
                                // Empty buffers and codec-config data are skipped, so native code
                                // receives only decoded frame data.
                                if (m_decoderConfigured && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                                    onDataFromVideoDecode(outputBuffer, info.presentationTimeUs);
                                // Every buffer is handed back without rendering, because the codec
                                // was configured with no surface; a held buffer would not be
                                // reused by the codec.
                                codec.releaseOutputBuffer(outputBufferId, false);
                                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    Log.i("H264Decoder", "onOutputBufferAvailable EOS");
                                }
                            }
                        }
                        @Override
                        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                            m_decoderConfigured = true;
                            m_OutputFormat = format;
                            // These keys are read without defaults, except the stride: a format
                            // without it has rows of the width.
                            int w = format.getInteger("width");
                            int h = format.getInteger("height");
                            int colorFormat = format.getInteger("color-format");
                            int stride = format.containsKey("stride") ? format.getInteger("stride") : w;
                            // Native code gets the frame geometry before any frame, because
                            // m_decoderConfigured turns true in this same callback.
                            onVideoDecodeFormatChange(w, h, colorFormat, stride);
                        }
                        @Override
                        public void onError(MediaCodec codec,
                                            MediaCodec.CodecException e) {
                           Log.i("H264Decoder", "Error: " + e.getDiagnosticInfo());
                           // A recoverable error restarts the codec with the last reported format.
                           // Otherwise the codec is reset and m_no_error is cleared, so it stays
                           // idle until the next start configures it again.
                           if(e.isRecoverable()) {
                             codec.stop();
                             codec.configure(m_OutputFormat, null, null, 0);
                             codec.start();
                           }
                           else {
                            m_no_error = false;
                            codec.stop();
                            codec.reset();
                           }
                        }
                    });
            }
        } catch (IOException e) {
            m_no_error = false;
            Log.i("H264Decoder", "createDecoderByType: "+e);
        }
        return m_no_error;
    }

    /**
     * Frees the codec's resources; a failure from release is recorded in m_no_error rather than
     * thrown.
     */
    public void release(){
        if( m_decoder != null) {
            try {
                m_decoder.release();
                Log.i("H264Decoder", "released");
                m_decoderConfigured = false;
            } catch (IllegalStateException e) {
                m_no_error = false;
                Log.i("H264Decoder", "release Error: "+e);
            }
        }
    }

    /**
     * Passing true configures and starts the codec, and passing false stops it; returns
     * m_no_error. Does nothing but return the flag when create has not produced a codec.
     */
    public boolean start(boolean start){
        if( m_decoder != null) {
            if (!m_no_error)
                m_decoder.reset();

            // Clearing this before the 100 ms pause stops new input from being queued while the
            // codec drains before stop.
            m_decoder_start = start;
            if (start)
                try {
                    m_decoder.configure(m_OutputFormat, null, null, 0);
                    m_decoder.start();
                    Log.i("H264Decoder", "start ");
                } catch (IllegalStateException e) {
                    m_no_error = false;
                    Log.i("H264Decoder", "start Error: " + e);
                }
            else {
                SystemClock.sleep(100);
                try {
                    m_decoder.stop();
                    m_decoderConfigured = false;
                    Log.i("H264Decoder", "stop ");
                } catch (IllegalStateException e) {
                    m_no_error = false;
                    Log.i("H264Decoder", "stop Error: " + e);
                }
            }
        }
        return m_no_error;
    }

    /**
     * These are implemented in native code; they are static, so the callback calls them without a
     * decoder instance.
     */
    public static native int getDataToVideoDecode(ByteBuffer data, int buffersize);
    public static native long getTimeStampToVideoDecode();
    public static native void onDataFromVideoDecode(ByteBuffer data, long ts);
    public static native void onVideoDecodeFormatChange(int w, int h, int colorformat, int stride);

}
