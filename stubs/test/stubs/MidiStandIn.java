/*
 * Imitates Android's MIDI service and devices in memory. The file descriptors it hands out are new
 * FileDescriptor objects that are not open. Messages pass as byte arrays through the shadows'
 * lists, unlike the platform, which sends them through a socket pair.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.IBinder;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for MIDI hardware and Android's MIDI service: install() gives the device the MIDI
 * feature and a MIDI service behind the framework's MidiManager; devices are plugged and unplugged
 * by the caller. Port 0 of each direction works; as on a device, an input port takes one sender
 * until it is closed; a loopback device, as a MIDI loopback cable is, sends out of its output port
 * what reaches its input port.
 */
public class MidiStandIn implements InvocationHandler {
    private static final List<Device> devices = new ArrayList<>();
    private static final List<IMidiDeviceListener> listeners = new ArrayList<>();

    public static void install() {
        devices.clear();
        listeners.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                proxy(IMidiManager.class, new MidiStandIn()));
    }

    public static Device plug(String manufacturer, String name, boolean loopback) throws Exception {
        Device device = new Device(manufacturer, name, loopback);
        devices.add(device);
        for (IMidiDeviceListener listener : new ArrayList<>(listeners))
            listener.onDeviceAdded(device.info);
        return device;
    }

    public static void unplug(Device device) throws Exception {
        devices.remove(device);
        for (IMidiDeviceListener listener : new ArrayList<>(listeners))
            listener.onDeviceRemoved(device.info);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "getDevices":
                MidiDeviceInfo[] infos = new MidiDeviceInfo[devices.size()];
                for (int i = 0; i < infos.length; i++)
                    infos[i] = devices.get(i).info;
                return infos;
            case "registerListener":
                listeners.add((IMidiDeviceListener) args[1]);
                return null;
            case "unregisterListener":
                listeners.remove(args[1]);
                return null;
            case "closeDevice":
                // Does nothing here, so opening the same device again needs no close.
                return null;
            case "openDevice":
                for (Device device : devices)
                    if (device.info.equals(args[1]))
                        ((IMidiDeviceOpenCallback) args[2]).onDeviceOpened(device.server, new Binder());
                return null;
            case "asBinder":
                return new Binder();
            default:
                // Any other service call throws here, where the platform's service would handle
                // it.
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** One MIDI device with one input port and one output port. */
    public static class Device implements InvocationHandler {
        private static int nextId = 1;
        public final MidiDeviceInfo info;
        /** Each message that reached the input port. */
        public final List<byte[]> received = new ArrayList<>();
        private final List<MidiReceiver> outputs = new ArrayList<>();
        private final boolean loopback;
        private boolean inputOpen;
        private final IMidiDeviceServer server = proxy(IMidiDeviceServer.class, this);

        Device(String manufacturer, String name, boolean loopback) {
            Bundle properties = new Bundle();
            properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, manufacturer);
            properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
            info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, nextId++, 1, 1, new String[] {"in"},
                    new String[] {"out"}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
            this.loopback = loopback;
        }

        /** Sends a message out of the output port, as a key pressed on the device would. */
        public void send(byte[] message) throws IOException {
            for (MidiReceiver receiver : outputs)
                receiver.send(message, 0, message.length);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "openInputPort":
                    if (inputOpen || (int) args[1] != 0)
                        return null;
                    inputOpen = true;
                    return new FileDescriptor();
                case "openOutputPort":
                    return (int) args[1] == 0 ? new FileDescriptor() : null;
                case "asBinder":
                    return new Binder();
                default:
                    // Any other device-server call returns null here without acting.
                    return null;
            }
        }
    }

    /** The device end of an input port: what the app sends reaches the device. */
    @Implements(MidiInputPort.class)
    public static class InputPort {
        private Device device;

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int port) {
            device = (Device) Proxy.getInvocationHandler(server);
        }

        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            byte[] message = Arrays.copyOfRange(msg, offset, offset + count);
            device.received.add(message);
            if (device.loopback)
                device.send(message);
        }

        @Implementation
        protected void close() {
            device.inputOpen = false;
        }
    }

    /** The device end of an output port: what the device sends reaches each connected receiver. */
    @Implements(MidiOutputPort.class)
    public static class OutputPort {
        private Device device;
        private final List<MidiReceiver> receivers = new ArrayList<>();

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int port) {
            device = (Device) Proxy.getInvocationHandler(server);
        }

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            receivers.add(receiver);
            device.outputs.add(receiver);
        }

        @Implementation
        protected void close() {
            device.outputs.removeAll(receivers);
            receivers.clear();
        }
    }
}
