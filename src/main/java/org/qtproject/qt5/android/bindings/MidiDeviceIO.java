/*
 * Wraps one Android MIDI device for native code. The constructor starts an asynchronous open, and
 * the main-looper callback opens port 0 in each direction once it completes. sendMidiData writes
 * to the input port, while incoming data reaches a MidiReceiverO that reports it under this
 * wrapper's index. close may run before or after the open completes.
 */
package org.qtproject.qt5.android.bindings;

import android.media.midi.MidiDevice;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;

class MidiDeviceIO
{
    /**
     * Position of this device in MidiIO's list; handed to the receiver so incoming data carries
     * the same index native code uses when sending.
     */
    private int m_index;
    private MidiDevice m_device;
    private android.media.midi.MidiDeviceInfo m_info;

    private MidiInputPort m_inputPort;
    private MidiOutputPort m_outputPort;
    /**
     * Set by close so the open callback, which may run later, knows to shut the device down
     * instead of keeping it.
     */
    private boolean m_closed;

    public MidiDeviceIO(int index,android.media.midi.MidiDeviceInfo info,android.media.midi.MidiManager manager)
    {
        m_index=index;
        m_info=info;

        manager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                if(device!=null)
                {
                    m_device=device;
                    m_info=m_device.getInfo();
                    if(m_info.getInputPortCount()>0)
                    {
                        m_inputPort=m_device.openInputPort(0);
                    }
                    if(m_info.getOutputPortCount()>0)
                    {
                        m_outputPort=m_device.openOutputPort(0);

                        // Messages from the device's output port are routed to a receiver that
                        // reports them under m_index.
                        m_outputPort.connect(new MidiReceiverO(m_index,0));
                    }
                    // A wrapper closed before its open completed closes the device at once.
                    if(m_closed) close();
                }
            }
        },new Handler(Looper.getMainLooper()));
    }

    public void sendMidiData(ByteBuffer data, int count)
    {
        if(m_inputPort!=null)
        {
            try{
                // Copies exactly count bytes from the buffer's current position and advances it;
                // if fewer remain, get throws BufferUnderflowException, which is caught and
                // reported like a send failure.
                byte[] byteArray = new byte[count];
                data.get(byteArray);
                m_inputPort.send(byteArray,0,count);
            } catch (Exception e) {
                ShowMessage(e);
            }
        }
    }

    public void close()
    {
        m_closed=true;
        try{
            if(m_inputPort!=null) m_inputPort.close();
            if(m_outputPort!=null) m_outputPort.close();
            if(m_device!=null) m_device.close();
        } catch (IOException e) {
            ShowMessage(e);
        }
    }

    /**
     * Failures go out on the device-list channel as text starting with "Error Trace" followed by
     * one line per stack frame.
     */
    public void ShowMessage(Exception e)
    {
        StackTraceElement[] errors = e.getStackTrace();
        StringBuffer err=new StringBuffer("");
        err.append("Error Trace");

        for(int i=0; i < errors.length ;i++)
        {
            err.append("\n");
            err.append(errors[i].toString());
        }
        MidiIO.MidiDevicesChanged(err.toString());
    }


}
