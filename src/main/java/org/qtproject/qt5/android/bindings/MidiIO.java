/*
 * Gives native code access to Android MIDI. create gets the MidiManager from the activity's static
 * context, registers for hot-plug events and publishes the device list. Every publication goes
 * through getMidiDevices, which closes all open MidiDeviceIO wrappers and reopens one per current
 * device. As a result, list positions, sendMidiData's did and the index in incoming data all name
 * the same device. create must succeed before sendMidiData, since m_devices is only built there.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MidiIO
{
    private MidiManager m_manager;
    private Context appcontext;
    private MidiManager.DeviceCallback m_callback;
    private ArrayList <MidiDeviceIO> m_devices;

    /**
     * Returns false when the static context is missing, the API level is below 23, the MIDI
     * feature is absent or no MidiManager is available; every case except the null manager logs a
     * hint.
     */
    public boolean create()
    {
        appcontext=TDAActivity.currentContext;

        if(appcontext==null)
        {
            Log.i("MidiIO", "NO APP CONTEXT CHECK Activity is TDAActivity in AndroidManifest.xml");
            return false;
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && appcontext.getPackageManager().hasSystemFeature (PackageManager.FEATURE_MIDI))
        {
            m_manager = (MidiManager)appcontext.getSystemService(Context.MIDI_SERVICE);

            if(m_manager==null)
                return false;

            m_devices=new ArrayList<MidiDeviceIO>();

            // Any add or remove rebuilds the whole list, so every wrapper's index matches the
            // device's new position.
            m_callback=new MidiManager.DeviceCallback()
            {
                @Override
                public void onDeviceAdded(android.media.midi.MidiDeviceInfo info)
                {
                     MidiDevicesChanged(getMidiDevices());
                }
                @Override
                public void onDeviceRemoved(android.media.midi.MidiDeviceInfo info)
                {
                     MidiDevicesChanged(getMidiDevices());
                }
            };

            // Hot-plug callbacks run on the main thread, the same looper used for device-open
            // callbacks.
            m_manager.registerDeviceCallback(m_callback,new Handler(Looper.getMainLooper()));
            Log.i("MidiIO", "MIDI create OK");

            MidiDevicesChanged(getMidiDevices());

            return true;
        }
        Log.i("MidiIO", "NO MIDI support, api<23 or none <uses-feature> in AndroidManifest.xml");
        return false;
    }
    public void release()
    {
        // m_callback is only set by a successful create, so this guard also means m_manager and
        // m_devices exist.
        if(m_callback!=null)
        {
            m_manager.unregisterDeviceCallback(m_callback);
            for(MidiDeviceIO device : m_devices) device.close();
        }
    }

    // one line per device: index:type:inputs:outputs:manufacturer:name
    public String getMidiDevices()
    {
        MidiDeviceInfo[] infos;
        StringBuffer buf=new StringBuffer("");

        // Without a manager, returns an empty string and leaves the wrappers untouched.
        if(m_manager==null) return buf.toString();

        infos= m_manager.getDevices();

        // Closes the old wrappers' devices and ports; every call reopens all devices.
        for(MidiDeviceIO device : m_devices) device.close();
        if(m_devices.size()>0)m_devices.clear();

        // For a USB device with one input and one output port, the first line begins "0:1:1:1:"
        // followed by manufacturer and name; an absent property is appended as "null".
        for(int i=0;i<infos.length;i++) {
            buf.append(String.valueOf(i));
            buf.append(":");
            buf.append(String.valueOf(infos[i].getType()));
            buf.append(":");
            buf.append(String.valueOf(infos[i].getInputPortCount()));
            buf.append(":");
            buf.append(String.valueOf(infos[i].getOutputPortCount()));

            Bundle properties = infos[i].getProperties();
            buf.append(":");
            buf.append(properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER));
            buf.append(":");
            buf.append(properties.getString(MidiDeviceInfo.PROPERTY_NAME));
            buf.append("\n");

            // The wrapper's index i equals its list position, which sendMidiData and MidiReceiverO
            // rely on.
            m_devices.add(new MidiDeviceIO(i,infos[i],m_manager));
        }

        return buf.toString();
    }

    public void sendMidiData(int did, ByteBuffer data, int count)
    {
        // Ids outside 0..size-1 are silently ignored; with two devices, did 2 or -1 sends nothing.
        if(did>-1&&m_devices.size()>did)
        {
           m_devices.get(did).sendMidiData(data,count);
        }
    }

    //from MidiReceiverO to qt
    public static native void onDataFromMidi(int did, ByteBuffer data, int count);
    //device list and error traces to qt
    public static native void MidiDevicesChanged(String deviceinfo);
}
