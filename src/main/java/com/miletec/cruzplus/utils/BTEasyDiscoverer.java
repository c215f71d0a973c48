/*
 * Runs a Bluetooth device scan and relays its broadcasts to a listener. startDiscovery registers
 * one receiver for the started, found and finished actions and then starts the adapter's scan, and
 * the receiver forwards each broadcast to the matching listener method. stopDiscovery unregisters
 * and cancels the scan, while destroy only unregisters. The receiver stays registered until one of
 * those two is called, even after the finished broadcast arrives.
 */
package com.miletec.cruzplus.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BTEasyDiscoverer {
	private Context       _context;
	private BluetoothAdapter _bluetoothAdapter;
	private DiscoveryEventListener	_discoveryEventListener;

	/**
	 * Callbacks run on the thread that delivers broadcasts to the registering context, normally
	 * the main thread.
	 */
	public static interface DiscoveryEventListener {
		void onDiscoveryStarted();
		void onFoundDevice(BluetoothDevice device);
		void onDiscoveryFinished();
	}

	/**
	 * Thrown by startDiscovery when the adapter is off.
	 */
	public static class DeviceDisabledException extends Exception {
		public DeviceDisabledException(String msg) {
			super(msg);
		}
		private static final long serialVersionUID = 8535359858789448329L;
	}

	/**
	 * The listener is called without a null check, so it must be non-null.
	 */
	private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				_discoveryEventListener.onFoundDevice(device);
			} else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				_discoveryEventListener.onDiscoveryStarted();
			} else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				_discoveryEventListener.onDiscoveryFinished();
			}
		}
	};

	public BTEasyDiscoverer(Context context, BluetoothAdapter bluetoothAdapter, DiscoveryEventListener discoveryEventListener) {
        _bluetoothAdapter = bluetoothAdapter;
        _context = context;
        _discoveryEventListener = discoveryEventListener;
	}

	public boolean startDiscovery() throws DeviceDisabledException {
		if(!_bluetoothAdapter.isEnabled()) {
			throw new DeviceDisabledException("adapter disabled");
		}
		// Returns false without registering when a scan is already running, so no duplicate
		// registration is added.
		if(_bluetoothAdapter.isDiscovering()) return false;
		
		// The same receiver is registered three times, once per action; a single
		// unregisterReceiver call removes all three registrations.
		IntentFilter filter = null;
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		_context.registerReceiver(_broadcastReceiver, filter);
		filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		_context.registerReceiver(_broadcastReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		_context.registerReceiver(_broadcastReceiver, filter);
		
		// The result of the adapter's startDiscovery is ignored, so true means the request was
		// sent, not that scanning began.
		_bluetoothAdapter.startDiscovery();
		return true;
	}

	/**
	 * Unregisters only while the adapter is on, and swallows the error raised when the receiver is
	 * not registered, so a running discovery is still cancelled.
	 */
	public void stopDiscovery() {
		if(!_bluetoothAdapter.isEnabled()) return;
		try { _context.unregisterReceiver(_broadcastReceiver); } catch(Exception e) {}
		_bluetoothAdapter.cancelDiscovery();
	}

	/**
	 * Reports false when the adapter is off instead of querying it.
	 */
	public boolean isDiscovering() {
		if(!_bluetoothAdapter.isEnabled()) return false;
		return _bluetoothAdapter.isDiscovering();
	}
	
	/**
	 * Unregisters whatever the adapter state and ignores the error when nothing is registered, so
	 * it can be called more than once.
	 */
	public void destroy() {
		try { _context.unregisterReceiver(_broadcastReceiver); } catch(Exception e) {}
	}
}
