package com.miletec.carcloudvms;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubdevice.ObdDevice;

/**
 * The host's part for Bluetooth (what Android and the radio do and Robolectric does not): the phone's Bluetooth is on
 * with the given stand-in OBD devices in range; discovery finds them (ACTION_FOUND broadcasts, as Android sends them
 * while discovering) and an RFCOMM socket the app opens to one of them is linked to it; a link to a device that leaves
 * the range drops. The two shadows below are registered for every test in robolectric.properties.
 */
public final class AppBluetooth {
    /**
     * Keyed by device address. A concurrent map because the shadows below may run on the app's
     * threads while a test calls inRange.
     */
    static final Map<String, ObdDevice> inRange = new ConcurrentHashMap<>();
    /**
     * The newest socket opened to each address; inRange closes and removes those whose device is
     * no longer listed.
     */
    static final Map<String, BluetoothSocket> links = new ConcurrentHashMap<>();

    private AppBluetooth() {
    }

    /** Bluetooth on; these devices (only) are in range: the app's links to others drop (its reads fail). */
    public static void inRange(ObdDevice... devices) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Replaces rather than adds: a device left out of this call counts as gone.
        inRange.clear();
        for (ObdDevice d : devices) {
            inRange.put(d.addr, d);
            // Name and classic type are set on the device's shadow so that discovery and the app's
            // own lookups of this address see them.
            ShadowBluetoothDevice remote = shadowOf(adapter.getRemoteDevice(d.addr));
            remote.setName(d.name);
            remote.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        }
        for (String addr : links.keySet())
            if (!inRange.containsKey(addr))
                try {
                    // Closing the socket's input stream makes the app's pending or next read fail;
                    // this is how the drop reaches the app.
                    links.remove(addr).getInputStream().close();
                } catch (IOException e) {
                    // already closed by the app
                }
    }

    /** Discovery finds the devices in range. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            // One ACTION_FOUND per device in range, all with RSSI -60; none when nothing is in
            // range.
            boolean started = super.startDiscovery();
            for (ObdDevice d : inRange.values())
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.addr))
                        .putExtra(BluetoothDevice.EXTRA_NAME, d.name).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
            return started;
        }
    }

    /** An insecure RFCOMM socket (the platform's own) whose streams lead to the device in range, if it is. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice real;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // @Direct calls the platform method past this shadow, so there is no recursion and the
            // socket is a real BluetoothSocket.
            BluetoothSocket socket = reflector(DeviceReflector.class, real).createInsecureRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket link = shadowOf(socket);
            ObdDevice d = inRange.get(real.getAddress());
            if (d != null) {
                // Replaces an earlier link to the same address; only this newest socket is closed
                // when the device leaves.
                links.put(d.addr, socket);
                // The device reads what the app writes and feeds what the app reads.
                d.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
            } else {
                // connect() then throws this, and the socket comes back already closed.
                link.setConnectException(new IOException("no device " + real.getAddress() + " in range"));
                socket.close();
            }
            return socket;
        }
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid);
    }
}
