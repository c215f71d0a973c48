/*
 * Runs Bluetooth device scans in timed windows, combining classic discovery, whose results arrive
 * through a broadcast receiver, with LE scanning, and reports finds and scan events to one
 * listener. startScan registers the receiver when classic discovery is used and opens the first
 * window. beginWindow starts both scans and schedules _windowEndTask. That task either stops the
 * whole scan or, in continuous mode, closes the window and schedules _resumeTask to open the next
 * one after the pause. _scanning and _inWindow are read and written under the object's monitor, so
 * late callbacks and already-posted tasks can see that a scan or window has ended.
 */
package com.miletec.app.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.HashMap;

/**
 * Scans classic (discovery) and LE devices in scan windows; every callback runs on the given
 * handler. The type handed to onBTFound tells how the device was seen in this scan: 1 classic,
 * 2 LE, 3 both.
 */
public class EasyBTScanner {
    /**
     * Window length in ms until setContinusScanMode sets another; it is also the window length in
     * non-continuous mode.
     */
    private static final int DEFAULT_SCAN_MS = 12000;

    /**
     * onPauseScan and onResumeScan fire only in continuous mode; onStartScan and onStopScan fire
     * once for each startScan or stopScan call that changes the scanning state.
     */
    public static interface onBTEventListener {
        void onBTFound(int type, BluetoothDevice device, int rssi);
        void onResumeScan();
        void onPauseScan();
        void onStartScan();
        void onStopScan();
    }

    /**
     * Thrown by startScan when the adapter is null or disabled, or when LE-only scanning is asked
     * for and the adapter gives no LE scanner.
     */
    public static class ScanException extends Exception {
        public ScanException(String msg) {
            super(msg);
        }
    }

    private Context _context;
    private BluetoothAdapter _bluetoothAdapter;
    private onBTEventListener _listener;
    private Handler _handler;
    private BluetoothLeScanner _leScanner;
    private boolean _onlyLE = false;
    private boolean _continuous = false;
    private int _scanMs = DEFAULT_SCAN_MS;
    private int _pauseMs = 0;
    /**
     * True from startScan until stopScan; the window tasks check it, so a task that was already
     * running when stopScan removed the callbacks does nothing.
     */
    private boolean _scanning = false;
    /**
     * True only between beginWindow and endWindow; found drops results outside a window, and the
     * receiver restarts discovery only inside one.
     */
    private boolean _inWindow = false;
    /**
     * Maps a device address to the OR of how-codes seen since the last startScan, so a device seen
     * first by classic discovery and later by LE is reported as 3 on the later sighting.
     */
    private HashMap<String, Integer> _foundTypes = new HashMap<>();

    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // A missing RSSI extra comes through as Short.MIN_VALUE; the receiver is
                // registered with _handler, so found runs on that thread.
                found(1, (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                        intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
            } else {
                // discovery ends by itself after about 12 s: keep it going until the window ends
                synchronized (EasyBTScanner.this) {
                    // Only ACTION_DISCOVERY_FINISHED, the other registered action, reaches this
                    // branch.
                    if (_inWindow && !_bluetoothAdapter.isDiscovering())
                        _bluetoothAdapter.startDiscovery();
                }
            }
        }
    };

    private ScanCallback _leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // LE results arrive on a binder thread; posting moves found onto the handler thread
            // that the classic path already uses.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    found(2, result.getDevice(), result.getRssi());
                }
            });
        }
    };

    private Runnable _windowEndTask = new Runnable() {
        @Override
        public void run() {
            // In non-continuous mode the first window end stops the whole scan, which also posts
            // onStopScan.
            if (!_continuous) {
                stopScan();
                return;
            }
            synchronized (EasyBTScanner.this) {
                // stopScan may have run after this task was queued.
                if (!_scanning) return;
                endWindow();
                // Each window is followed by _pauseMs of idle time before _resumeTask reopens
                // scanning.
                _handler.postDelayed(_resumeTask, _pauseMs);
            }
            // Called outside the monitor, after the next resume is already scheduled.
            _listener.onPauseScan();
        }
    };

    private Runnable _resumeTask = new Runnable() {
        @Override
        public void run() {
            synchronized (EasyBTScanner.this) {
                if (!_scanning) return;
                // beginWindow schedules the next window end, so windows and pauses keep
                // alternating until stopScan.
                beginWindow();
            }
            _listener.onResumeScan();
        }
    };

    /**
     * Nothing scans until startScan; the handler's thread is where window timing runs and where
     * every listener method is called.
     */
    public EasyBTScanner(Context context, BluetoothAdapter bluetoothAdapter, onBTEventListener listener, Handler handler) {
        _context = context;
        _bluetoothAdapter = bluetoothAdapter;
        _listener = listener;
        _handler = handler;
    }

    public void enableOnlyLEScan(boolean onlyLE) {
        // Read by startScan, stopScan and each window, so it is meant to be changed only while not
        // scanning.
        _onlyLE = onlyLE;
    }

    /**
     * Continuous mode scans for scanMs, pauses for pauseMs and scans again until stopScan;
     * otherwise one scan window ends the scan.
     */
    public void setContinusScanMode(boolean continuous, int scanMs, int pauseMs) {
        // The values are read when each window or pause is scheduled, so a change made during a
        // scan applies from the next window.
        _continuous = continuous;
        _scanMs = scanMs;
        _pauseMs = pauseMs;
    }

    public synchronized boolean isScanning() {
        return _scanning;
    }

    public synchronized void startScan() throws ScanException {
        if (_bluetoothAdapter == null || !_bluetoothAdapter.isEnabled()) {
            throw new ScanException("bluetooth disabled");
        }
        // A repeat call while scanning does nothing, but the adapter check comes first, so a
        // disabled adapter still throws.
        if (_scanning) return;
        // When this is null and LE-only is off, the scan runs with classic discovery alone.
        _leScanner = _bluetoothAdapter.getBluetoothLeScanner();
        if (_onlyLE && _leScanner == null) {
            throw new ScanException("LE scan not supported");
        }
        _scanning = true;
        // Cleared per scan, so the type codes reflect only sightings since this start.
        _foundTypes.clear();
        if (!_onlyLE) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            _context.registerReceiver(_broadcastReceiver, filter, null, _handler);
        }
        // Posted rather than called, so onStartScan runs on the handler thread after startScan has
        // released the monitor.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onStartScan();
            }
        });
        // The first window opens at once, with no pause before it.
        beginWindow();
    }

    public synchronized void stopScan() {
        if (!_scanning) return;
        _scanning = false;
        // Removing both tasks keeps a queued window end or resume from running after the stop.
        _handler.removeCallbacks(_windowEndTask);
        _handler.removeCallbacks(_resumeTask);
        // endWindow cancels discovery while the receiver is still registered; the finish broadcast
        // that follows either sees _inWindow false or is no longer delivered.
        endWindow();
        if (!_onlyLE) {
            // An exception here, for example when the receiver is not registered, is ignored.
            try { _context.unregisterReceiver(_broadcastReceiver); } catch (Exception e) {}
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onStopScan();
            }
        });
    }

    private synchronized void beginWindow() {
        _inWindow = true;
        // Skips startDiscovery while a discovery is already running, such as one restarted by the
        // receiver.
        if (!_onlyLE && !_bluetoothAdapter.isDiscovering()) {
            _bluetoothAdapter.startDiscovery();
        }
        if (_leScanner != null) {
            // In mixed mode the LE scan runs alongside classic discovery whenever the adapter gave
            // an LE scanner.
            _leScanner.startScan(_leScanCallback);
        }
        _handler.postDelayed(_windowEndTask, _scanMs);
    }

    private synchronized void endWindow() {
        // Makes a second endWindow a no-op, for example stopScan running right after a window
        // already ended.
        if (!_inWindow) return;
        _inWindow = false;
        if (!_onlyLE) {
            _bluetoothAdapter.cancelDiscovery();
        }
        if (_leScanner != null) {
            try { _leScanner.stopScan(_leScanCallback); } catch (Exception e) {} // adapter already off
        }
    }

    private void found(int how, BluetoothDevice device, int rssi) {
        int type;
        synchronized (this) {
            // Drops results that arrive after the window closed, such as an LE result posted just
            // before endWindow, and intents without a device.
            if (!_inWindow || device == null) return;
            Integer seen = _foundTypes.get(device.getAddress());
            // Example: a first classic sighting stores 1; a later LE sighting gives 1 | 2 = 3;
            // further sightings of either kind keep 3.
            type = (seen == null) ? how : (seen | how);
            _foundTypes.put(device.getAddress(), type);
        }
        // The listener runs outside the monitor, so a slow listener does not hold up startScan or
        // stopScan on other threads.
        _listener.onBTFound(type, device, rssi);
    }
}
