/*
 * Declares a serial Bluetooth link contract: connect to a device, exchange plain or JSON text
 * requests, disconnect, and still read the last connected address afterwards.
 */
package com.miletec.scanner;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface BTSerialConnection {
    boolean isConnected();

    String getLastConnectedAddress();

    void connect(final BluetoothDevice device) throws IOException;

    String sendRequest(String msg) throws IOException;

    JSONObject sendJSONRequest(String msg) throws IOException, JSONException;

    void disconnect();

    String getName();
}
