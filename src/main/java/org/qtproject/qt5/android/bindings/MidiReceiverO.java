/*
 * Forwards each MIDI message received from a device to native code. The bytes are copied into a
 * direct buffer, and the message is tagged with the device's list index.
 */
package org.qtproject.qt5.android.bindings;

import android.media.midi.MidiReceiver;

import java.io.IOException;
import java.nio.ByteBuffer;

class MidiReceiverO extends MidiReceiver
{
    private int m_index;

    public MidiReceiverO(int index, int flag)
    {
        m_index=index;
    }

    @Override
    public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException
    {
        ByteBuffer qdata;
        // A direct buffer of exactly count bytes lets native code read the data in place; count is
        // passed separately because put leaves the position at the end.
        qdata=ByteBuffer.allocateDirect(count);
        qdata.put(data,offset,count);

        MidiIO.onDataFromMidi(m_index,qdata,count);
    }
};
