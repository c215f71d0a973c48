/*
 * Holds one RFCOMM client connection to a Bluetooth device chosen by address. connect cancels
 * discovery, opens an insecure socket to a fixed service UUID and records the address; disconnect
 * closes the socket and moves the address into the last-connected slot. The streams come straight
 * from the live socket, so getInputStream and getOutputStream work only between a successful
 * connect and the next disconnect.
 */
package com.miletec.cruzplus.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTConnection {
	private String	TAG		= getClass().getName();
	private final static boolean trace	= false;

	/**
	 * Service record UUID that getRemoteSocket connects to; the remote device must advertise it.
	 */
	private static final UUID	_UUID	= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	boolean	_connected	= false;

	private BluetoothSocket	_bt_socket	= null;
	private String			_bt_address	= null;
	/**
	 * Filled by disconnect from the current address, so it stays readable after the connection
	 * ends.
	 */
	private String			_bt_lastConnectedAddress	= null;

	public String getAddress() {
		return _bt_address;
	}

	public String getLastConnectedAddress() {
		return _bt_lastConnectedAddress;
	}

	public String getName() {
		if (_bt_socket == null)
			return null;
		return _bt_socket.getRemoteDevice().getName();
	}

	/**
	 * When no socket is open it only clears the flag, leaving the last-connected address
	 * unchanged.
	 */
	public void disconnect() {
		if (_bt_socket != null) {
			try {
				_bt_socket.close();
			} catch (Exception e) {
			}
			_bt_socket = null;
			_bt_lastConnectedAddress = _bt_address;
			_bt_address = null;
		}
		_connected = false;
	}

	public boolean isConnected() {
		return _connected;
	}

	/**
	 * Throws IOException if already connected or if no adapter exists; discovery is cancelled
	 * first because a running scan slows connection setup.
	 */
	public synchronized void connect(String address) throws IOException {
		BluetoothAdapter bluetoothAdapter = null;
		boolean res = false;

		if (_connected)
			throw new IOException("already connected");

		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (null != bluetoothAdapter) {
				try {
					bluetoothAdapter.cancelDiscovery();
				} catch (Exception e) {
				}
			} else {
				throw new IOException("getAdapter failed");
			}
		} catch (RuntimeException e) {
			throw e;
		}

		// The socket is stored before connecting so the finally block can close it if connect
		// fails; on failure the fields are reset and the exception propagates, so the lines after
		// finally run only on success.
		try {
			BluetoothSocket socket = getRemoteSocket(bluetoothAdapter, address);
			_bt_socket = socket;
			socket.connect();
			socket = null;
			res = true;
		} catch (IOException e) {
			throw e;
		} finally {
			if (!res) {
				_bt_address	= null;
				_connected	= false;
				try {
					if (_bt_socket != null)
						_bt_socket.close();
				} catch (Exception e) {
				}
				_bt_socket = null;
				bluetoothAdapter = null;
			}
		}
		_bt_address = address;
		_connected = true;
	}

	protected BluetoothSocket getSocket() {
		return _bt_socket;
	}
	public InputStream getInputStream() throws IOException {
		return _bt_socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return _bt_socket.getOutputStream();
	}

	/**
	 * Subclasses can override this to open a different socket; the insecure variant requests no
	 * authenticated link key.
	 */
	protected BluetoothSocket getRemoteSocket(BluetoothAdapter adapter, String address) throws IOException {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		return device.createInsecureRfcommSocketToServiceRecord(_UUID);
	}
}
