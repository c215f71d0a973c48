/*
 * Runs the vehicle trip back end: it picks a trip engine for the configured device type, brings up
 * two background handler threads and an upload manager, and optionally scans for the registered
 * Bluetooth device so it can connect when that device appears. A four-value mode (NONE,
 * CONNECTABLE, CONNECTING, CONNECTED) is shared by every path and changes only through changeMode,
 * which reports real changes to the listener and resumes scanning on CONNECTABLE. Trip engine
 * callbacks feed _onTripDataProcessing, which stacks records into the local database, commits
 * uploads, refreshes the vehicle image and notifies the listener. A 3-second periodic callback
 * ages out bt-tag sightings into onBTDetectOut. start must run before the scanning, connect and
 * setup methods, because it creates the handlers they post to, and stop undoes it.
 */
package com.miletec.carcloudvms.servtask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.miletec.app.CZAppBroadcastIDs;
import com.miletec.app.utils.EasyBTScanner;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.lib.VMSReqHelper;
import com.miletec.app.utils.runnable.ExRunnable3;
import com.miletec.scanner.BTSerialConnection;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods run on the caller's thread, the app work handler, or the support handler; only
 * onUserRequestSetupVehicle is synchronized, and the rest rely on the shared mode and status
 * props.
 */
public class BackendApp {

    /**
     * MODE_NONE means not started: isRunning tests against it, start requires it, and the periodic
     * callback stops rescheduling once it is reached.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_CONNECTABLE = 1;
    public static final int MODE_CONNECTING = 2;
    public static final int MODE_CONNECTED = 3;

    /**
     * Codes passed to onDeviceFailToConnect: _connectWithEvent maps a BADACCESSID
     * ConnectionException to 1 and IOEXCEPTION to 2, and uses 99 for everything else, including
     * non-connection exceptions caught by the connect paths.
     */
    public static final int FAILCODE_BADAUTHINFO = 1;
    public static final int FAILCODE_IOERROR = 2;
    public static final int FAILCODE_UNKNOWN = 99;

    /**
     * Period in milliseconds of _easyBTSupportPeriodicCallback on the app work handler.
     */
    private static final int PERIODIC_CALLBACK_INTERVAL = 3000;
    private static final boolean trace = true;
    private static final boolean IMMEDIATELY_COMMIT_WHEN_LOW_PRIVILEGE = true;
    /**
     * Low-privilege update points are stacked only when their ts is at least this many seconds
     * after the last stacked point. Example: last stacked ts 100.4, new 108.9 gives a difference
     * of 8.5, so it is skipped; a new ts of 110.5 gives 10.1, so it is stacked.
     */
    private static final int STACK_RESOLUTION_INTERVALSEC_WHEN_LOW_PRIVILEGE = 10; // 10초
    /**
     * Each sighting of the registered device sets the detect weight to this value, and each
     * periodic tick subtracts one for bt-tag. Example: a sighting at t=0 gives 10; with no further
     * sightings the tenth tick, about 30 s later at 3000 ms per tick, reaches 0 and fires
     * onBTDetectOut.
     */
    private static final int MAX_BTDETECT_WEIGHT = 10;
    /**
     * Published as vsetup.maxstep; the setup worker advances vsetup.step from 1 and reaches this
     * value only when every stage succeeds.
     */
    private static final int MAXSTEP = 6;

    /**
     * Mode changes arrive only when the mode value actually differs; the trip callbacks receive
     * the trimmed trip data built by buildTripData together with the engine's raw driving data.
     */
    public static interface BackendAppEventListener {
        public void onBTDetect_IN(BluetoothDevice device);
        public void onBTDetect_OUT();
        public void onModeChanged(int mode, JSONObject additionalInfo);
        public void onDeviceSynchronized(String daddr, String dname, JSONObject dp0, JSONObject vp0);
        public void onDeviceFailToConnect(int failCode);
        public void onTripStart(JSONObject tripData, JSONObject drivingData);
        public void onTripData(JSONObject tripData, JSONObject drivingData);
        public void onTripStop(JSONObject tripData, JSONObject drivingData);
    }

    /**
     * Thrown by onUserRequest_ChangeMode when the requested mode is not allowed from the current
     * mode or with the current engine type.
     */
    public static class UserRequestExecuteException extends Exception {
        public UserRequestExecuteException(String msg) {
            super(msg);
        }
    };
    /**
     * Thrown by start for a repeated start, an unsupported type and scanning combination, or an
     * unknown device type.
     */
    public static class StartupExcption extends Exception {
        public StartupExcption(String msg) {
            super(msg);
        }
    };

    private Context _appContext;
    /**
     * Source of every shared JSON property set used here: service config, service status,
     * server-synced vehicle and user props, the vehicle image, and device props.
     */
    private MainServ.ServiceContext _serviceContext;

    private int _currentMode;
    private EasyBTScanner _easyBTScanner;
    private TripEngine _tripEngine;
    private TripDataUploadManager _tripdataUploadManager;
    private BackendAppEventListener _backendAppEventListener;

    /**
     * Created fresh in each start; it runs the periodic callback, the direct-connect task and the
     * _deviceConnect task, and it is handed to EasyBTScanner, so it must exist before
     * scanningstep_start.
     */
    private Handler _appWorkHandler;
    private Looper _appWorkHandlerLooper;
    /**
     * Setup and setup-apply work is posted here, so long serial and server exchanges stay off the
     * app work handler's queue.
     */
    private Handler _supportHandler;
    private Looper _supportHandlerLooper;
    /**
     * Supplied by the constructor's caller and passed to the upload manager; stop only drops the
     * reference and does not quit it.
     */
    private Looper _uploadHandlerLooper;

    private static final String TAG=BackendApp.class.getSimpleName();
    static {
        // Loaded when the class initializes, so a missing native library fails on the first use of
        // BackendApp, with an UnsatisfiedLinkError from System.loadLibrary.
        System.loadLibrary("com_miletec_cruzplus_serv_CruzplusTranslator");
    }
    /**
     * Opened once in the constructor and kept across start and stop cycles; the upload manager,
     * the stack helper and rebuildVehicleImage all share it.
     */
    private VehicleDataDB _vdb;
    /**
     * Set by start and cleared by stop; it gates every scanner call made from the Bluetooth state
     * receiver, changeMode, stop and onUserRequest_ChangeMode.
     */
    private boolean _useBTScanningStep=false;
    private BackendApp _this=this;

    /**
     * Reschedules itself every PERIODIC_CALLBACK_INTERVAL while the mode is not NONE. Removing
     * pending copies before posting keeps at most one copy queued, even when scanningstep_resume
     * posted an extra one.
     */
    public Runnable _easyBTSupportPeriodicCallback=new Runnable() {
        @Override
        public void run() {
            if (_currentMode!=MODE_NONE) {
                onEasyBtSupportPeriodicCallbackEvent();
                _appWorkHandler.removeCallbacks(_easyBTSupportPeriodicCallback);
                _appWorkHandler.postDelayed(_easyBTSupportPeriodicCallback, PERIODIC_CALLBACK_INTERVAL);
            }
        } // run
    }; // new Runnable

    /**
     * Used only to log the real gap between periodic callbacks.
     */
    long _lastPeriodicCallbackCalledTime;
    /**
     * Zero means the registered device is not being tracked. A sighting sets it to
     * MAX_BTDETECT_WEIGHT, the periodic callback counts it down for bt-tag, and onStartScan resets
     * it, so the next match counts as a fresh detection.
     */
    private int _traceBTDeviceConnectWeight;

    private EasyBTScanner.onBTEventListener _btEventListener;

    /**
     * Opens the database, listens for adapter on and off, and builds the scanner listener; nothing
     * is scanned or connected until start.
     */
    public BackendApp(Context appContext, MainServ.ServiceContext serviceContext, Looper uploadHandlerLooper, BackendAppEventListener eventListener) {
        _appContext=appContext;
        _serviceContext=serviceContext;
        _currentMode=MODE_NONE;
        _backendAppEventListener=eventListener;
        _uploadHandlerLooper=uploadHandlerLooper;

        _vdb=new VehicleDataDB();
        _vdb.open(new LocalStorageDBCreatingHelper(_appContext, "czlocaldata.db", null, LocalStorageDBCreatingHelper.DBVERSION));

        _appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();
                // EXTRA_STATE defaults to -1, which matches neither branch, so intermediate
                // adapter states are ignored.
                if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        Log.e(TAG, "BT OFF Received");
                        if (_useBTScanningStep) {
                            scanningstep_stop();
                        }
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        Log.e(TAG, "BT ON Event Received");
                        // Only logs; the resume below still runs in any mode when the scanning
                        // step is on.
                        if (_currentMode!=MODE_CONNECTABLE) {
                            Log.e(TAG, "warning !!! bt on , but current not connectable !!!!!!!!");
                        }
                        if (_useBTScanningStep) {
                            scanningstep_resume();
                        }
                    }
                }
            }
        },new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));;

        _btEventListener=new EasyBTScanner.onBTEventListener() {
            @Override
            public void onBTFound(int type, BluetoothDevice device, int rssi) {
                // The raw sighting is broadcast only when the service config enables
                // receive_raw_btfound; the type codes 1, 2 and 3 follow Android's classic, LE and
                // dual device types.
                boolean receiveBTfound=_serviceContext.getServiceConfigProp().optBoolean("receive_raw_btfound");
                if (receiveBTfound) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("name", device.getName());
                        bundle.putString("addr", device.getAddress());
                        bundle.putString("class", (type == 2) ? "le" : ((type == 1) ? "classic" : (type == 3) ? "dual" : "unknown"));
                        bundle.putInt("bondstate", device.getBondState());
                        bundle.putDouble("rssi", rssi);
                        bundle.putLong("tagtime", System.currentTimeMillis());
                        MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.RAW_BT_FOUND, 0, bundle);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // The registered device is the server-synced extraid compared against the MAC
                // address; without an extraid nothing matches.
                String reg_extraid = _serviceContext.getServerSyncedVehicleProp().optString("extraid", null);
                if (reg_extraid != null && reg_extraid.equals(device.getAddress())) {
                    // Only the first sighting after the weight reached zero triggers onBTDetectIn;
                    // later sightings just refill the weight, so a device seen on every scan does
                    // not reconnect repeatedly. The weight is set before the call so that a
                    // re-entrant sighting counts as a touch.
                    if (_traceBTDeviceConnectWeight == 0) {
                        _traceBTDeviceConnectWeight=MAX_BTDETECT_WEIGHT;
                        Log.e(TAG, "btdevice found " + device.getAddress() + "/" + device.getName());
                        onBTDetectIn(device);
                    } else {
                        Log.e(TAG, "btdevice touched");
                        _traceBTDeviceConnectWeight = MAX_BTDETECT_WEIGHT;
                    }
                }
            }
            @Override
            public void onResumeScan() {
                Log.e(TAG, "on resume scan");
            }

            @Override
            public void onPauseScan() {
                Log.e(TAG, "on pause Bt scan");
            }

            @Override
            public void onStartScan() {
                Log.e(TAG, "on connect Bt scan");
                _traceBTDeviceConnectWeight=0;
            }

            @Override
            public void onStopScan() {
                Log.e(TAG, "Bt disconnect");
            }
        };

        // Initial status values; start overwrites them per engine and stop restores them.
        JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripengine", "empty");
        JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripdevice", "notdefined");
    }

    public void destroy() {
        Log.e(TAG,"destory backend app");
        stop();
    }

    public int currentMode() {
        return _currentMode;
    }

    /**
     * Manual tags run without the scanning step and every other extratype with it; a missing
     * extratype becomes none, which the overload rejects as unknown.
     */
    public void start() throws StartupExcption {
        String extraType=_serviceContext.getServerSyncedVehicleProp().optString("extratype", "none");
        if (extraType.equals("manual-tag")) {
            this.start(extraType, false);
        } else {
            this.start(extraType, true);
        }
    }

    public boolean isRunning() {
        return (_currentMode!=MODE_NONE);
    }
    /**
     * Requires mode NONE. Checks and engine creation come before any thread is started, so a
     * rejected type throws before handlers, the upload manager or the scanner exist.
     */
    public void start(String deviceType, boolean useBTScanningStep) throws StartupExcption {
        if (_currentMode!=MODE_NONE) {
            throw new StartupExcption("backendApp already started");
        }
        if (deviceType.equals("bt-tmp-obd") && useBTScanningStep) {
            throw new StartupExcption("TEMPOBD not support bt scanning step");
        }
        if (deviceType.equals("manual-tag") && useBTScanningStep) {
            throw new StartupExcption("MANUAL_TAG not support bt scanning step");
        }
        switch(deviceType) {
            case "bt-tmp-obd": {
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripdevice", "bt-temp-obd");
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripengine", "cztrip");
                // This type alone uses _tempTripEngineEventListener, which reports trips and
                // updates the image but never stacks them to the database or commits uploads.
                _tripEngine=new CZTripEngine(_serviceContext, _appContext, _tempTripEngineEventListener, _tripDeviceEventListener);
                _tripEngine.setSamplingInterval(1000);
                _tripEngine.setNoShowTimeout(0x00ffffff);
                _tripEngine.create();
            } break;
            case "bt-obd": {
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripdevice", "bt-obd");
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripengine", "cztrip");
                _tripEngine=new CZTripEngine(_serviceContext, _appContext, _tripEngineEventListener, _tripDeviceEventListener);
                _tripEngine.setSamplingInterval(1000);
                _tripEngine.setNoShowTimeout(0x00ffffff);
                _tripEngine.create();
            } break;
            case "bt-tag": {
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripdevice", "bt-tag");
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripengine", "bletrip");
                // The BLE and location engines get no device synchronization listener; only the
                // two CZTripEngine cases receive _tripDeviceEventListener.
                _tripEngine = new BLETripEngine(_serviceContext, _appContext, _tripEngineEventListener);
                _tripEngine.create();
            } break;
            case "manual-tag": {
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripdevice", "manual-tag");
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripengine", "locationtrip");
                _tripEngine = new LocationTripEngine(_serviceContext, _appContext, _tripEngineEventListener);
                _tripEngine.create();
            } break;
            default: {
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripdevice", "unknown");
                throw new StartupExcption(String.format("unknown deviceType '%s'",deviceType));
            } // default:
        }

        // Assigned only after a valid engine exists, so a rejected start leaves the previous flag
        // untouched.
        _useBTScanningStep=useBTScanningStep;

        Log.e(TAG, String.format("start backend app (devicetype:%s)",deviceType));
        // Both handler threads are daemon threads at background priority; the app work handler has
        // to exist before scanningstep_start, which hands it to the scanner and posts to it.
        HandlerThread appWorkHandlerThread=new HandlerThread("backend app thread", Process.THREAD_PRIORITY_BACKGROUND);
        appWorkHandlerThread.setDaemon(true);
        appWorkHandlerThread.start();
        _appWorkHandlerLooper =appWorkHandlerThread.getLooper();
        _appWorkHandler=new Handler(_appWorkHandlerLooper);

        HandlerThread supportHandlerThread=new HandlerThread("trip support handle", Process.THREAD_PRIORITY_BACKGROUND);
        supportHandlerThread.setDaemon(true);
        supportHandlerThread.start();
        _supportHandlerLooper =supportHandlerThread.getLooper();
        _supportHandler=new Handler(_supportHandlerLooper);

        // A new upload manager is created on each start with the caller's looper; stop destroys
        // it.
        _tripdataUploadManager=new TripDataUploadManager(_appContext, _serviceContext, _vdb);
        _tripdataUploadManager.create(_uploadHandlerLooper);

        try {
            // A failed START_TRIPSERV broadcast is only printed and does not abort startup.
            MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.START_TRIPSERV, 0, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (_useBTScanningStep) {
            scanningstep_start();
        }

        // change mode to connectable
        if (!deviceType.equals("bt-tmp-obd")) {
            // Every type except bt-tmp-obd moves to CONNECTABLE here. With the scanning step on,
            // changeMode then calls scanningstep_resume, which finds the scanner already scanning
            // and does not start it twice.
            changeMode(MODE_CONNECTABLE, null);
        }
    }

    /**
     * Stores the new mode first, so listener code that calls currentMode sees it, then notifies
     * only on a real change, logs, and resumes scanning on CONNECTABLE.
     */
    private void changeMode(int newMode, JSONObject additionalInfo) {
        int oldMode=_currentMode;
        _currentMode=newMode;
        if (_backendAppEventListener!=null) {
            if (oldMode != _currentMode) {
                _backendAppEventListener.onModeChanged(_currentMode, additionalInfo);
            }
        }
        switch(_currentMode) {
            case MODE_NONE: {
                Log.e(TAG,"change to MODE_NONE");
            }break;
            case MODE_CONNECTABLE: {
                Log.e(TAG,"change to MODE_CONNECTABLE");
            } break;
            case MODE_CONNECTING: {
                Log.e(TAG,"change to MODE_CONNECTING");
            } break;
            case MODE_CONNECTED: {
                Log.e(TAG,"change to MODE_CONNECTED");
            } break;
            default: {
                Log.e(TAG,"change to UNKNOWN_MODE");
            } break;
        }

        // Runs even when the mode was already CONNECTABLE; in strongconnect mode each such call
        // posts the direct-connect task again, which is how failed direct connects retry.
        if (_currentMode==MODE_CONNECTABLE && _useBTScanningStep ) {
            scanningstep_resume();
        }
    }

    public void scanningstep_stop() {
        if (_easyBTScanner!=null)
            _easyBTScanner.stopScan();
    }

    /**
     * Creates a new scanner on each call. With strongconnect the scanner is built but not started
     * and the direct-connect task is posted instead; otherwise the periodic callback is scheduled
     * and scanning begins. Any exception is only printed, which leaves the scanner as far as it
     * got.
     */
    public void scanningstep_start() {
        Log.e(TAG, String.format("use btscan step"));

        boolean strongConnectMode=_serviceContext.getServiceConfigProp().optBoolean("strongconnect");
        try {
            _easyBTScanner=new EasyBTScanner(_appContext, BluetoothAdapter.getDefaultAdapter(), _btEventListener, _appWorkHandler);
            _easyBTScanner.setContinusScanMode(true, 20000, 5000);
            if (strongConnectMode==true) {
                Log.e(TAG, "scanningstep start with no step");
                _appWorkHandler.post(_directConnectingTASKWhenSkipBTScanningStep);
            } else {
                Log.e(TAG, "scanningstep start");
                _appWorkHandler.removeCallbacks(_easyBTSupportPeriodicCallback);
                _appWorkHandler.postDelayed(_easyBTSupportPeriodicCallback, PERIODIC_CALLBACK_INTERVAL);

                _easyBTScanner.startScan();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void scanningstep_resume() {
        // Returns quietly while the adapter is off; the state receiver calls this again when the
        // adapter reports STATE_ON.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            return;
        }
        boolean strongConnectMode=_serviceContext.getServiceConfigProp().optBoolean("strongconnect");
        if (strongConnectMode) {
            Log.e(TAG, "scanningstep resume - skip scanningstep (strongconnect)");
            _appWorkHandler.post(_directConnectingTASKWhenSkipBTScanningStep);
        } else {
            Log.e(TAG, "scanningstep resumt");
            try {
                // Skips an already running scanner, so repeated CONNECTABLE changes do not restart
                // it; a null scanner ends in the catch below.
                if (_easyBTScanner.isScanning()==false) {
                    // Posts without removing pending copies first; the callback removes duplicates
                    // itself the next time it runs.
                    _appWorkHandler.postDelayed(_easyBTSupportPeriodicCallback, PERIODIC_CALLBACK_INTERVAL);
                    _easyBTScanner.startScan();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pending periodic and direct-connect tasks are removed first so they cannot run against an
     * engine being destroyed. Engine teardown and the STOP_TRIPSERV broadcast happen only when
     * running, while the reset of the scanner, the flag, the mode, the loopers and the upload
     * manager always runs, so a second call is harmless.
     */
    public void stop() {
        if (_appWorkHandler!=null) {
            _appWorkHandler.removeCallbacks(_easyBTSupportPeriodicCallback);
            _appWorkHandler.removeCallbacks(_directConnectingTASKWhenSkipBTScanningStep);
        }

        Log.e(TAG, "stop backend");
        int prevMode=_currentMode;
        if (_currentMode!=MODE_NONE) {
            _tripEngine.destroy();
            _tripEngine = null;
            JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripengine", "empty");
            JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "tripdevice", "notdefined");

            if (_useBTScanningStep)
                scanningstep_stop();

            try {
                MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.STOP_TRIPSERV, 0, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        _easyBTScanner=null;
        _useBTScanningStep =false;
        // Reports NONE to the listener only if the mode was something else.
        changeMode(MODE_NONE, null);
        try {
            // Each teardown step swallows its own exception and nulls its field in finally, so one
            // failure does not skip the steps after it.
            if (null!=_appWorkHandlerLooper)_appWorkHandlerLooper.quit();
        } catch(Exception e) {}
        finally {_appWorkHandlerLooper=null;}
        try {
            if (null!=_supportHandlerLooper)_supportHandlerLooper.quit();
        } catch(Exception e) {}
        finally {_supportHandlerLooper=null;}
        _uploadHandlerLooper=null;
        try {
            if (null!= _tripdataUploadManager) _tripdataUploadManager.destroy();
        } catch(Exception e) {}
        finally {_tripdataUploadManager=null;};
    }

    //////////////
    // EVENTS
    //////////////

    public void onUserNotify_ConfirmLocationAccessPrivilege() {
        if (_currentMode != MODE_CONNECTED) {
            _appWorkHandler.post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    public void onUserRequest_ChangeMode(int mode) throws UserRequestExecuteException {
        onUserRequest_ChangeMode(mode, null);
    }

    /**
     * CONNECTED is allowed only from CONNECTABLE with a LocationTripEngine: it stops scanning and
     * starts the trip. CONNECTABLE is refused from NONE and CONNECTING; a DeviceTripEngine is only
     * disconnected here and no mode is set, while a location engine stops its trip and switches at
     * once. CONNECTING needs a CZTripEngine, a mode other than CONNECTED, and a non-null
     * additionalInfo carrying daddr and accessid.
     */
    public void onUserRequest_ChangeMode(int mode, JSONObject additionalInfo) throws UserRequestExecuteException {
        if (mode==BackendApp.MODE_CONNECTED) {
            if (_currentMode==BackendApp.MODE_CONNECTED) {
                return;
            } else if (_currentMode==BackendApp.MODE_NONE || _currentMode==BackendApp.MODE_CONNECTING) {
                throw new UserRequestExecuteException("bad condition, not support on NONE or CONNECTING");
            } else if (!(_tripEngine instanceof LocationTripEngine)) {
                throw new UserRequestExecuteException("only support on LocationTripEngine");
            }
            if (_useBTScanningStep)
                this.scanningstep_stop();
            // start trip
            ((LocationTripEngine)_tripEngine).startTrip();
            changeMode(MODE_CONNECTED, null);
        } else if (mode==BackendApp.MODE_CONNECTABLE) {
            if (_currentMode==BackendApp.MODE_CONNECTABLE) {
                return;
            } else if (_currentMode==BackendApp.MODE_NONE || _currentMode==BackendApp.MODE_CONNECTING) {
                throw new UserRequestExecuteException("bad condition, not supported on NONE or CONNECTING");
            } else if (_tripEngine instanceof DeviceTripEngine) {
                // close
                ((DeviceTripEngine)_tripEngine).disconnect();
            } else if (_tripEngine instanceof LocationTripEngine) {
                // stop trip
                _tripEngine.stopTrip();
                changeMode(MODE_CONNECTABLE, null);
            } else {
                throw new UserRequestExecuteException("bad condition, only by DeviceTripEngine or LocationTripEngine");
            }
        } else if (mode==BackendApp.MODE_CONNECTING) {
            if (_currentMode==BackendApp.MODE_CONNECTING) {
                return;
            } else if (_currentMode==BackendApp.MODE_CONNECTED) {
                throw new UserRequestExecuteException("bad condition, not supported on CONNECTED");
            } else if (!(_tripEngine instanceof CZTripEngine)) {
                throw new UserRequestExecuteException("bad condition, only by DeviceTripEngine");
            }
            // connectable > connecting
            String daddr=additionalInfo.optString("daddr");
            String accessid=additionalInfo.optString("accessid");
            // _deviceConnect acts only when the mode is NONE and returns false otherwise.
            _deviceConnect(daddr, accessid);
        }
    }

    /**
     * Only when connected through a CZTripEngine: sends one fixed command over the engine's serial
     * link on the support handler and stores the reply in vsetup.apply. An IOException stores the
     * script-error code instead; in any other mode the call does nothing.
     */
    public void onUserRequestSetupApply() {
        if (_currentMode==MODE_CONNECTED && _tripEngine instanceof CZTripEngine) {
            _supportHandler.post(new Runnable() {
                @Override
                public void run() {
                    JSONObject sps = _serviceContext.getServiceStatusProp();
                    CZTripEngine czengine = (CZTripEngine) _tripEngine;
                    try {
                        // apply clodo
                        BTSerialConnection serialConnection = czengine.getBTSerialConnection();
                        String vapply_result = BackendAppSupportHelper.safeBtRequest(serialConnection, "*get vodo0.clodo\r");
                        JSONHelper.silentPut(sps, "vsetup.apply", vapply_result);
                    } catch (IOException e) {
                        JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_SCRIPT_RUNNING_ERROR);
                        JSONHelper.silentPut(sps, "vsetup.resultdesc", "ok");
                    } finally {
                    }
                }
            });
        }
    }

    /**
     * The vsetup.running flag is set before posting and cleared in the worker's finally, and this
     * method is synchronized, so the check and the set are atomic and a second request during a
     * setup returns without effect. When not connected through a CZTripEngine, a not-connected
     * result is written at once and nothing is posted.
     */
    public synchronized void onUserRequestSetupVehicle(final String newvpcode, final String dname, final int dver, final String dserial) {
        if ( _serviceContext.getServiceStatusProp().optBoolean("vsetup.running") ) {
            return;
        }

        if (_currentMode == MODE_CONNECTED && _tripEngine instanceof CZTripEngine) {
            final JSONObject sps = _serviceContext.getServiceStatusProp();
            JSONHelper.silentPut(sps, "vsetup.running", true);
            JSONHelper.silentPut(sps, "vsetup.step", 0);
            JSONHelper.silentPut(sps, "vsetup.maxstep", MAXSTEP);

            _supportHandler.post(new Runnable() {
                @Override
                public void run() {
                    JSONObject sps = _serviceContext.getServiceStatusProp();
                    try {
                        // comm.silent is 1 with its request time for the whole run and is reset,
                        // together with vsetup.running, in finally, even if _run throws.
                        JSONHelper.silentPut(sps, "comm.silent", 1);
                        JSONHelper.silentPut(sps, "comm.silent_reqtime", System.currentTimeMillis());

                        _run();
                    } finally {
                        JSONHelper.silentPut(sps, "comm.silent", 0);
                        JSONHelper.silentPut(sps, "vsetup.running", false);
                    }
                }

                // Six stages, each recorded in vsetup.step: fetch a scan script from the server,
                // run it over serial, send the scan result back, run the returned script,
                // reinitialize the translator for the vpcode and refetch DP0, then publish
                // success. Every failure writes vsetup.resultval and vsetup.resultdesc and
                // returns, leaving vsetup.step at the failed stage.
                public void _run() {
                    JSONObject sps = _serviceContext.getServiceStatusProp();
                    String apiURI = _serviceContext.getServiceConfigProp().optString("apiURI");

                    JSONHelper.silentPut(sps, "vsetup.step", 1);
                    // Clears the previous run's results, so a failed run cannot leave stale
                    // scripts that look current.
                    JSONHelper.silentPut(sps, "vsetup.vczscript", null);
                    JSONHelper.silentPut(sps, "vsetup.vexscript", null);
                    JSONHelper.silentPut(sps, "vsetup.vcsid", null);

                    String vpcode=newvpcode;
                    JSONObject res = null;
                    String uri = null;
                    JSONObject jsona = null;
                    String usersid = _serviceContext.getServerSyncedUserProp().optString("usersid", null);
                    String usersession = _serviceContext.getServerSyncedUserProp().optString("usersession", null);
                    String username = _serviceContext.getServerSyncedUserProp().optString("username", null);
                    // One session tag shared by both server calls: the current millisecond time in
                    // lowercase hex, padded to at least 8 digits (1000 ms would give 000003e8).
                    String setupsession = String.format("%08x", System.currentTimeMillis());

                    try {
                        jsona = new JSONObject()
                                .put("vpcode", vpcode)
                                .put("usersid", usersid)
                                .put("username", username)
                                .put("setupsession", setupsession)
                                .put("dname", dname)
                                .put("dver", dver);

                    } catch (JSONException e) {
                        // When building the body fails, jsona stays null and is passed on to the
                        // request as it is.
                        jsona = null;
                    }

                    try {
                        uri = apiURI + "/d/scanscript";
                        res = VMSReqHelper.webInvokeJSON(uri, usersession, jsona);
                    } catch (VMSReqHelper.VMSQueryException e) {
                        JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_SERVER_INVOKE_ERROR);
                        JSONHelper.silentPut(sps, "vsetup.resultdesc", e.getResDesc());
                        return;
                    } catch (IOException e) {
                        JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_SERVER_INVOKE_ERROR);
                        JSONHelper.silentPut(sps, "vsetup.resultdesc", "server ioerror: " + e.getMessage());
                        return;
                    }
                    JSONHelper.silentPut(sps, "vsetup.step", 2);
                    // optString returns an empty string for a missing result key, so the script
                    // run below then receives an empty script.
                    final String vscanscript = res.optString("result");
                    Log.e(TAG,"script : " + vscanscript);
                    final String scanresult;
                    CZTripEngine czengine = (CZTripEngine) _tripEngine;
                    try {
                        BTSerialConnection connection = czengine.getBTSerialConnection();
                        // The clear command goes out before the scan script; its reply is not
                        // used.
                        BackendAppSupportHelper.safeBtRequest(connection, "*clr_call\r");
                        scanresult = BackendAppSupportHelper.runVScript(connection, vscanscript, 2);
                        Log.e(TAG,"scanresult : " + scanresult);
                    } catch (IOException e) {
                        JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_SCRIPT_RUNNING_ERROR);
                        JSONHelper.silentPut(sps, "vsetup.resultdesc", "ok");
                        return;
                    } finally {
                    }
                    JSONHelper.silentPut(sps, "vsetup.step", 3);
                    try {
                        // The second request adds the session key, the device serial and the scan
                        // output to the first request's fields.
                        jsona = new JSONObject()
                                .put("vpcode", vpcode)
                                .put("usersid", usersid)
                                .put("usersession", usersession)
                                .put("username", username)
                                .put("setupsession", setupsession)
                                .put("dver", dver)
                                .put("dserial", dserial)
                                .put("dname", dname)
                                .put("data", scanresult);
                    } catch (JSONException e) {
                        jsona = null;
                    }

                    try {
                        uri = apiURI + "/d/setupscript";
                        res = VMSReqHelper.webInvokeJSON(uri, usersession, jsona);
                    } catch (VMSReqHelper.VMSQueryException e) {
                        JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_SERVER_INVOKE_ERROR);
                        JSONHelper.silentPut(sps, "vsetup.resultdesc", e.getResDesc());
                        return;
                    } catch (IOException e) {
                        JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_SERVER_INVOKE_ERROR);
                        JSONHelper.silentPut(sps, "vsetup.resultdesc", "server ioerror: " + e.getMessage());
                        return;
                    }
                    // optString with a null default gives null for any key the server omitted.
                    final String result_VIN = res.optString("vin", null);
                    final String result_VCSID = res.optString("vcsid", null);
                    final String result_VScript = res.optString("vscript", null);
                    final String result_VExScript = res.optString("vexscript", null);

                    JSONHelper.silentPut(sps, "vsetup.step", 4);
                    Log.e(TAG, "vscript : " + result_VScript);
                    czengine = (CZTripEngine) _tripEngine;
                    try {
                        BTSerialConnection connection = czengine.getBTSerialConnection();
                        String runResult = BackendAppSupportHelper.runVScript(connection, result_VScript, 2);
                        Log.e(TAG, "run vscript result : " + runResult);
                    } catch (IOException e) {
                        JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_SCRIPT_RUNNING_ERROR);
                        JSONHelper.silentPut(sps, "vsetup.resultdesc", "ok");
                        return;
                    } finally {
                    }


                    JSONHelper.silentPut(sps, "vsetup.step", 5);
                    czengine = (CZTripEngine) _tripEngine;
                    // The translator is reinitialized with the new vpcode before DP0 is fetched
                    // again; both failures of the fetch end the run as a script error.
                    czengine.reinitTranslator(0, 0, vpcode);
                    try {
                        czengine.fetchDP0Synchronized();
                    } catch (IOException e) {
                        JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_SCRIPT_RUNNING_ERROR);
                        JSONHelper.silentPut(sps, "vsetup.resultdesc", "ok");
                        return;
                    } catch (JSONException e) {
                        JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_SCRIPT_RUNNING_ERROR);
                        JSONHelper.silentPut(sps, "vsetup.resultdesc", "ok");
                        return;
                    } finally {
                    }

                    JSONHelper.silentPut(sps, "vsetup.step", 6);

                    // Only a run that reaches here writes the OK code and the three script fields
                    // cleared at stage 1.
                    JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_OK);
                    JSONHelper.silentPut(sps, "vsetup.resultdesc", "ok");
                    JSONHelper.silentPut(sps, "vsetup.vczscript", result_VScript);
                    JSONHelper.silentPut(sps, "vsetup.vexscript", result_VExScript);
                    JSONHelper.silentPut(sps, "vsetup.vcsid", result_VCSID);
                }
            });
        } else {
            final JSONObject sps = _serviceContext.getServiceStatusProp();
            JSONHelper.silentPut(sps, "vsetup.resultval", SetupTaskConstant.SETUPTASK_NOTCONNECTED_DEVICE);
            JSONHelper.silentPut(sps, "vsetup.resultdesc", "device not connected");
        }
    }

    /**
     * Updates the given image object in place. trip_odo is sdst plus the truncated dist: sdst
     * 120000 and dist 35.7 give 120035. touchcnt counts calls since the last rebuild, starting
     * from 0, and dduid is -1 without driving data. An exception is printed and leaves the fields
     * written up to that point.
     */
    void updateVehicleImageProp(JSONObject vimage, int vehicleUid, JSONObject dp1_tripdata, JSONObject dp2_drivingdata, JSONObject dp3_snapshot) {
        try {
            vimage.put("vehicleuid", vehicleUid);
            vimage.put("tsid", dp1_tripdata.optString("tsid", "empty"));
            vimage.put("running", dp1_tripdata.optString("running", "u")); // 'u' - unknown
            vimage.put("dduid", dp2_drivingdata != null ? dp2_drivingdata.optInt("dduid") : -1);
            vimage.put("trip_odo", dp1_tripdata.optLong("sdst") + (int) dp1_tripdata.optDouble("dist")); // 이 두가지를 더하면 차량 주행거리..
            vimage.put("touchcnt", vimage.optInt("touchcnt", 0) + 1);
            vimage.put("drivingdate", dp1_tripdata.optString("drivingdate"));

            vimage.put("tripdata", dp1_tripdata.toString());
            vimage.put("drivingdata", dp2_drivingdata != null ? dp2_drivingdata.toString() : "{}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a fixed subset of the engine record into a new object; missing numbers default to 0,
     * and for opt() values a missing key stays absent because org.json's put with a null value
     * removes the key. A CZTripEngine adds five more keys.
     */
    public JSONObject buildTripData(JSONObject dp1) {
        JSONObject dp1_tripdata = new JSONObject();
        try {
            dp1_tripdata.put("tsid", dp1.optString("tsid"));
            dp1_tripdata.put("running", dp1.optString("running"));
            dp1_tripdata.put("sts", dp1.optLong("sts", 0));
            dp1_tripdata.put("ts", dp1.optDouble("ts", 0));
            dp1_tripdata.put("stimestamp", dp1.optLong("stimestamp", 0));
            dp1_tripdata.put("timestamp", dp1.optLong("timestamp", 0));
            dp1_tripdata.put("startdate", dp1.optString("startdate"));
            dp1_tripdata.put("sdst", dp1.opt("sdst"));
            dp1_tripdata.put("dist", dp1.opt("dist"));

            if (_tripEngine instanceof CZTripEngine) {
                dp1_tripdata.put("sfco", dp1.opt("sfco"));
                dp1_tripdata.put("fco", dp1.opt("fco"));
                dp1_tripdata.put("idlefco", dp1.opt("idlefco"));
                dp1_tripdata.put("accfco", dp1.opt("accfco"));
                dp1_tripdata.put("flags", dp1.opt("flags"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dp1_tripdata;
    }

    /**
     * Given only to CZTripEngine instances. A disconnect returns to CONNECTABLE, which also
     * resumes scanning; synchronization stores dp0, stores vp0 under both vp0 and mp0, and marks
     * an empty vp0 with a memo.
     */
    public DeviceTripEngine.DeviceSynronizeEventListener _tripDeviceEventListener=new DeviceTripEngine.DeviceSynronizeEventListener() {
        @Override
        public void onDisconnected() {
            Log.e(TAG, "on disconnected mode to scan mode, because , trip stop ");
            changeMode(MODE_CONNECTABLE, null);
        }

        @Override
        public void onSynchronized(JSONObject dp0, JSONObject vp0) {
            _serviceContext.putDeviceProp("dp0", dp0);
            if (vp0 != null && vp0.length() == 0) {
                JSONHelper.silentPut(vp0, "memo", "empty contents from device");
            }
            _serviceContext.putDeviceProp("vp0", vp0);
            _serviceContext.putDeviceProp("mp0", vp0);
            _backendAppEventListener.onDeviceSynchronized(((DeviceTripEngine) _tripEngine).getDeviceAddr(), ((DeviceTripEngine) _tripEngine).getDeviceName(), dp0, vp0);
        }

        @Override
        public void onCollapsedDetected() {
        }
    };

    public TripEngine.TripEngineEventListener _tripEngineEventListener=new TripEngine.TripEngineEventListener() {
        // Shared path for all three event types. A CZTripEngine first publishes the raw snapshot
        // and the translated driving data as device props. start and end always stack, commit,
        // vibrate and notify; update is throttled by privilege.
        public void _onTripDataProcessing(JSONObject dp, String type) {
            int vehicleuid = _serviceContext.getServiceConfigProp().optInt("@vehicleuid");

            JSONObject dp1_tripdata = buildTripData(dp);
            JSONObject dp2_drivingdata = dp.optJSONObject("drivingdata");
            JSONObject dp3_snapshot = dp.optJSONObject("raw_data");

            if (_tripEngine instanceof CZTripEngine) {
                _serviceContext.putDeviceProp("raw_data", dp3_snapshot);
                _serviceContext.putDeviceProp("translated", dp2_drivingdata != null ? dp2_drivingdata.optJSONObject("jsondata") : null);
            }

            try {
                switch (type) {
                    case "start":
                    {
                        TripStackHelper.stackTripDataWithDrivingData(_serviceContext, _vdb, vehicleuid, dp1_tripdata, dp2_drivingdata);
                        // Remembered as the reference point for the low-privilege throttle below.
                        _prevStackedDrivingData = dp2_drivingdata;

                        updateVehicleImageProp(_serviceContext.getVehicleImageProp(), vehicleuid, dp1_tripdata, dp2_drivingdata, dp3_snapshot);

                        BackendAppSupportHelper.vibrate(_appContext, 200);
                        _tripdataUploadManager.commit();
                        _backendAppEventListener.onTripStart(dp1_tripdata, dp2_drivingdata);
                    }
                    break;
                    case "update": {
                        // Missing driving data is treated as privilege 2, the throttled path, and is
                        // not stacked.
                        int privilege = (dp2_drivingdata == null) ? TripEngine.DD_LOW_PRIVILEGE : (dp2_drivingdata.optInt("privilege"));
                        if (privilege == TripEngine.DD_LOW_PRIVILEGE) {
                            // Without a previously stacked point, for example when no start was
                            // seen, low-privilege points are never stacked; the image is still
                            // updated and the listener still notified.
                            if (_prevStackedDrivingData != null && dp2_drivingdata != null) {
                                // Both tests use ts: equal whole seconds, or less than
                                // STACK_RESOLUTION_INTERVALSEC_WHEN_LOW_PRIVILEGE seconds since
                                // the last stacked point, skip the point.
                                boolean recentEqualStacked = ((int) _prevStackedDrivingData.optDouble("ts") == ((int) dp2_drivingdata.optDouble("ts")));
                                boolean recentCantStacked = (dp2_drivingdata.optDouble("ts") - _prevStackedDrivingData.optDouble("ts")) < STACK_RESOLUTION_INTERVALSEC_WHEN_LOW_PRIVILEGE;
                                if (recentEqualStacked == true || recentCantStacked == true) {
                                    // too close to the last stacked point, skip it
                                } else {
                                    TripStackHelper.stackTripDataWithDrivingData(_serviceContext, _vdb, vehicleuid, dp1_tripdata, dp2_drivingdata);
                                    _prevStackedDrivingData = dp2_drivingdata;
                                    _tripdataUploadManager.commit();
                                }
                            }
                        } else {
                            // Any other privilege stacks and commits every update.
                            TripStackHelper.stackTripDataWithDrivingData(_serviceContext, _vdb, vehicleuid, dp1_tripdata, dp2_drivingdata);
                            _prevStackedDrivingData = dp2_drivingdata;
                            _tripdataUploadManager.commit();
                        }
                        updateVehicleImageProp(_serviceContext.getVehicleImageProp(), vehicleuid, dp1_tripdata, dp2_drivingdata, dp3_snapshot);
                        _backendAppEventListener.onTripData(dp1_tripdata, dp2_drivingdata);
                        break;
                    }
                    case "end": {
                        // short trip without a location: borrow the last point of the previous trip
                        if (dp2_drivingdata != null && dp1_tripdata.optInt("ts",0)<10800&&dp2_drivingdata.optDouble("lati",-1)<0) {
                            try{
                                // The previous trip is the latest one of this vehicle that started
                                // before this trip's start date; its newest driving point supplies
                                // the fallback position.
                                String last_tsid = _vdb.runSQLSelectFirstValue("select tsid from tripdata where vehicleuid=? and startdate<? order by startdate desc limit 1",
                                        new String[] { ""+vehicleuid, dp1_tripdata.optString("startdate") });
                                if (last_tsid != null) {
                                    JSONArray prev_result = new JSONArray();
                                    int rc = _vdb.runSQLSelect(prev_result, "select lati,longi,alti,datetime(drivingdate,'localtime') as drivingdate from drivingdata where vehicleuid=? and tsid=? order by ts desc limit 1",
                                            new String[] { "" + vehicleuid, last_tsid });
                                    if(rc > 0){
                                        JSONObject obj = prev_result.getJSONObject(0);

                                        if(obj.optDouble("lati") > 0.0){
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            // The stored date is converted to local time in SQL
                                            // and parsed in the default time zone, so it lines up
                                            // with the millisecond timestamp. Example: a timestamp
                                            // at 12:00:00 against a stored 11:57:30 gives 150 s
                                            // and the position is borrowed; against 11:54:00 it
                                            // gives 360 s and is not.
                                            long diffMillis = dp2_drivingdata.optLong("timestamp") - formatter.parse(obj.optString("drivingdate")).getTime();  // 밀리세컨(1/1000초) 단위로 차이를 구한다.
                                            long diff = diffMillis / 1000;  // 초 단위로 변경
                                            if (diff > 0 && diff < 300) { // 5분이내
                                                dp2_drivingdata.put("lati", obj.optDouble("lati"));
                                                dp2_drivingdata.put("longi", obj.optDouble("longi"));
                                                dp2_drivingdata.put("alti", obj.optDouble("alti"));
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any lookup or parse failure is only printed; the trip end is
                                // still stacked without a position.
                                e.printStackTrace();
                            }

                        }

                        TripStackHelper.stackTripDataWithDrivingData(_serviceContext, _vdb, vehicleuid, dp1_tripdata, dp2_drivingdata);
                        _prevStackedDrivingData = dp2_drivingdata;

                        updateVehicleImageProp(_serviceContext.getVehicleImageProp(), vehicleuid, dp1_tripdata, dp2_drivingdata, dp3_snapshot);

                        BackendAppSupportHelper.vibrate(_appContext, 200);
                        _tripdataUploadManager.commit();
                        _backendAppEventListener.onTripStop(dp1_tripdata, dp2_drivingdata);
                    }
                    break;
                }
            } finally {
                _prevDrivingData=dp2_drivingdata;
            }
        }

        @Override
        public void onTripStarted(JSONObject obj) {
            Log.e(TAG, "onTripStart");
            this._onTripDataProcessing(obj, "start");
        }

        @Override
        public void onTripEnded(JSONObject obj) {
            Log.e(TAG, "onTripStop");
            this._onTripDataProcessing(obj, "end");
        }

        @WorkerThread
        @Override
        public void onTripUpdated(JSONObject obj) {
            this._onTripDataProcessing(obj, "update");
        }

        private JSONObject _prevDrivingData;
        // Per-listener reference for the throttle; it is set only when a record is actually
        // stacked.
        private JSONObject _prevStackedDrivingData;
    };

    /**
     * Used only for bt-tmp-obd. It keeps device props, the vehicle image and the listener current
     * but writes nothing to the database and commits no uploads; its disconnect handler drops to
     * NONE instead of CONNECTABLE.
     */
    public TripEngine.TripEngineEventListener _tempTripEngineEventListener=new TripEngine.TripEngineEventListener() {
        public void _onTripDataProcessing(JSONObject dp, String type) {
            int vehicleuid = _serviceContext.getServiceConfigProp().optInt("@vehicleuid");

            JSONObject dp1_tripdata = buildTripData(dp);
            JSONObject dp2_drivingdata = dp.optJSONObject("drivingdata");
            JSONObject dp3_snapshot = dp.optJSONObject("raw_data");

            try {
                if (_tripEngine instanceof CZTripEngine) {
                    _serviceContext.putDeviceProp("raw_data", dp3_snapshot);
                    _serviceContext.putDeviceProp("translated", dp2_drivingdata != null ? dp2_drivingdata.optJSONObject("jsondata") : null);
                }

                // The image is updated before the switch, so it changes for every event, including
                // a type string matching no case.
                updateVehicleImageProp(_serviceContext.getVehicleImageProp(), vehicleuid, dp1_tripdata, dp2_drivingdata, dp3_snapshot);

                switch (type) {
                    case "start": {
                        _backendAppEventListener.onTripStart(dp1_tripdata, dp2_drivingdata);
                    }
                    break;
                    case "update": {
                        _backendAppEventListener.onTripData(dp1_tripdata, dp2_drivingdata);
                    }
                    break;
                    case "end": {
                        _backendAppEventListener.onTripStop(dp1_tripdata, dp2_drivingdata);
                    }
                    break;
                }
            } finally {
                _prevDrivingData = dp2_drivingdata;
            }
        } // _onTripDataProcessing

        @Override
        public void onTripStarted(JSONObject tripdetector_dp) {
            this._onTripDataProcessing(tripdetector_dp, "start");
        }

        @Override
        public void onTripEnded(JSONObject tripdetector_dp) {
            this._onTripDataProcessing(tripdetector_dp, "end");
        }

        @WorkerThread
        @Override
        public void onTripUpdated(JSONObject tripdetector_dp) {
            this._onTripDataProcessing(tripdetector_dp, "update");
        }

        public void onDisconnected() {
            changeMode(MODE_NONE, null);
        }

        // Stores dp0, stores vp0 under vp0 and mp0, marks an empty vp0, and reports the engine's
        // address and name, cast as a DeviceTripEngine.
        public void onSynchronized(JSONObject dp0, JSONObject vp0) {
            _serviceContext.putDeviceProp("dp0", dp0);
            if (vp0 != null && vp0.length() == 0) {
                JSONHelper.silentPut(vp0, "memo", "empty contents from device");
            }
            _serviceContext.putDeviceProp("vp0", vp0);
            _serviceContext.putDeviceProp("mp0", vp0);
            _backendAppEventListener.onDeviceSynchronized(((DeviceTripEngine) _tripEngine).getDeviceAddr(), ((DeviceTripEngine) _tripEngine).getDeviceName(), dp0, vp0);
        }

        public void onCollapsedDetected() {
        }

        JSONObject _prevDrivingData;
    };

    /**
     * Restores the vehicle image and device props from the stored vehiclestatus row for this
     * vehicle; with no row everything is left as it is. touchcnt restarts at 0 and trip_odo comes
     * from the stored mileage.
     */
    public void rebuildVehicleImage()
    {
        Log.e(TAG, "rebuildVehicleImage");

        JSONObject oldVehicleImage = _serviceContext.getVehicleImageProp();
        int vehicleuid=_serviceContext.getServiceConfigProp().optInt("@vehicleuid");

        JSONArray result=new JSONArray();
        int rc=0;

        try {
            rc = _vdb.runSQLSelect(result,
                    "select vehicleuid,running,tsid,dduid,mileage,datetime(drivingdate,'localtime') as drivingdate,jsondata from vehiclestatus where vehicleuid=?",
                    new String[]{
                            Integer.toString(vehicleuid)
                    });
            if (rc==0)
            {
                return;
            }
            JSONObject firstResult=result.optJSONObject(0);
            oldVehicleImage.put("vehicleuid", vehicleuid);
            oldVehicleImage.put("running", firstResult.optString("running", "u"));
            oldVehicleImage.put("tsid", firstResult.optString("tsid", "empty"));
            oldVehicleImage.put("dduid", firstResult.optLong("dduid", -1));
            oldVehicleImage.put("trip_odo", firstResult.optLong("mileage"));
            oldVehicleImage.put("touchcnt", 0);
            oldVehicleImage.put("drivingdate", firstResult.optString("drivingdate"));

            JSONObject translateJsonObj=new JSONObject(firstResult.optString("jsondata", "{}"));
            // With a snapshot, translation needs the synced vpcode; without it the method returns
            // after the image fields above are already written. Only a CZTripEngine translates;
            // other engines keep an empty object, which softCopy then combines with the snapshot.
            if (translateJsonObj.has("snapshot") == true) {
                JSONObject snapshot = translateJsonObj.optJSONObject("snapshot_sensored");
                String vpcode = _serviceContext.getServerSyncedVehicleProp().optString("vpcode", null);
                if (vpcode==null) {
                    return;
                }

                String fullOBDJSON = "{}";
                if (_tripEngine instanceof CZTripEngine) {
                    CZTripEngine czEngine = (CZTripEngine) _tripEngine;
                    // Translation ~
                    czEngine.reinitTranslator(0, 0, vpcode);
                    fullOBDJSON = czEngine.translate(snapshot.getString("vimage"), snapshot.getString("crmsgs"));
                }

                JSONObject fullOBDJSONObj=new JSONObject(fullOBDJSON);
                JSONHelper.softCopy(fullOBDJSONObj /* side a*/,snapshot /*side b*/);
                _serviceContext.putDeviceProp("raw_data", snapshot);
                _serviceContext.putDeviceProp("translated", fullOBDJSONObj);

                oldVehicleImage.put("jsondata", fullOBDJSONObj);
            } else {
                // Without a snapshot the stored JSON is used unchanged as the image data and as
                // both device props.
                oldVehicleImage.put("jsondata", translateJsonObj);
                _serviceContext.putDeviceProp("raw_data", oldVehicleImage.optJSONObject("jsondata"));
                _serviceContext.putDeviceProp("translated", oldVehicleImage.optJSONObject("jsondata"));
            }
        } catch (Exception e) {
            // Any failure, including a missing snapshot field, is printed and may leave the image
            // partly updated.
            e.printStackTrace();
        }
    }


    public VehicleDataDB getVehicleDataDB() {
        return _vdb;
    }

    /**
     * Acts only in CONNECTABLE. It moves to CONNECTING, records the detection with a 30000 valid
     * time, notifies the listener, and stops scanning for every registered type except bt-tag. An
     * engine implementing IDCaptureEventListener is given the captured ID; any other engine is
     * connected synchronously on this thread. Either way ends in CONNECTED, or on an exception
     * back in CONNECTABLE, which resumes scanning.
     */
    public void onBTDetectIn(BluetoothDevice bTDevice) {
        if (_currentMode==MODE_CONNECTABLE) { // if connectable state, try connect now

            JSONObject addi=null;
            try {
                addi=new JSONObject()
                        .put("daddr", bTDevice.getAddress())
                        .put("dname", bTDevice.getName());
            } catch (JSONException e) {

            }
            changeMode(MODE_CONNECTING, addi);

            JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "btdetect", bTDevice.getAddress());
            JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "btdetect_timestamp", System.currentTimeMillis());
            JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "btdetect_validtime", 30000);

            if (_backendAppEventListener!=null) {
                _backendAppEventListener.onBTDetect_IN(bTDevice);
            }
            JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "location_enabled", true);

            String accessid = _serviceContext.getServerSyncedVehicleProp().optString("accessid", null);
            String reg_extratype = _serviceContext.getServerSyncedVehicleProp().optString("extratype", null);

            Log.e(TAG, "connecting");

            if (!reg_extratype.equals("bt-tag")) {
                Log.e(TAG, String.format(" stop bt easy scanning op.because this is not %s", "bt-tag"));
                _easyBTScanner.stopScan();
            }

            JSONObject additionalInfo = null;
            try {
                additionalInfo = new JSONObject()
                        .put("daddr", bTDevice.getAddress())
                        .put("dname", bTDevice.getName());
            } catch (JSONException o) {}
            try {
                if (_tripEngine instanceof IDCaptureEventListener) // a tag is not connected: its capture starts the trip
                    ((IDCaptureEventListener) _tripEngine).onIDCaptured(bTDevice.getAddress(), bTDevice.getName());
                else
                    _connectWithEvent(bTDevice, accessid, null);
                changeMode(MODE_CONNECTED, additionalInfo);
            } catch(Exception e) {
                // fail to connect
                if (!(e instanceof DeviceTripEngine.ConnectionException)) {
                    if (_backendAppEventListener!=null) {
                        _backendAppEventListener.onDeviceFailToConnect(FAILCODE_UNKNOWN);
                    }
                }
                changeMode(MODE_CONNECTABLE, null);
            }
        } else {
            Log.e(TAG, "진입 감지됨 무시함");
        }
    }

    /**
     * Acts only in CONNECTED: clears the detection keys, hands the last detected address to a
     * capture engine, and returns to CONNECTABLE. The OUT notification is sent even when that work
     * threw.
     */
    public void onBTDetectOut() {
        if (_currentMode==MODE_CONNECTED) {
            try {
                // optString gives an empty string when no detection was recorded.
                String last_btdetect = _serviceContext.getServiceStatusProp().optString("btdetect");
                _serviceContext.getServiceStatusProp().remove("btdetect");
                _serviceContext.getServiceStatusProp().remove( "btdetect_timestamp");
                _serviceContext.getServiceStatusProp().remove( "btdetect_validtime");

                if (_tripEngine instanceof IDCaptureEventListener) {
                    ((IDCaptureEventListener) _tripEngine).onIDReleased(last_btdetect);
                }

                changeMode(MODE_CONNECTABLE, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (_backendAppEventListener != null) {
                _backendAppEventListener.onBTDetect_OUT();
            }
        }
    }

    @WorkerThread
    public void onEasyBtSupportPeriodicCallbackEvent() {
        if (_traceBTDeviceConnectWeight > 0 ) { // _tracing.
            String extratype = _serviceContext.getServerSyncedVehicleProp().optString("extratype", "none");
            Log.i(TAG, String.format("periodicCallback called after %.1fs , devtype:%s ", (System.currentTimeMillis() - _lastPeriodicCallbackCalledTime) / 1000.0, extratype));
            if (extratype.equals("bt-tag")) {
                Log.e(TAG, String.format("bt-tag weight:%d (mode:%s)", --_traceBTDeviceConnectWeight, (_currentMode == MODE_CONNECTED) ? "acquisio" : ((_currentMode == MODE_CONNECTABLE) ? "scan" : "none")));
                if (_traceBTDeviceConnectWeight == 0) {
                    onBTDetectOut();
                }
            }
        }
        _lastPeriodicCallbackCalledTime=System.currentTimeMillis();
    }

    public TripDataUploadManager getTripdataUploadManager() {
        return _tripdataUploadManager;
    }

    /**
     * Runs only from NONE and returns false otherwise. It reports CONNECTING, then connects on the
     * app work handler, ending in CONNECTED or, on failure, back in NONE, unlike the scan paths,
     * which fall back to CONNECTABLE. getRemoteDevice throws for a malformed address before any
     * mode change.
     */
    private boolean _deviceConnect(String address, String accessid) {
        if (_currentMode!=MODE_NONE) {
            return false;
        }
        BluetoothDevice bTDevice=BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        JSONObject additionalInfo = null;
        try {
            additionalInfo = new JSONObject()
                    .put("daddr", bTDevice.getAddress())
                    .put("dname", bTDevice.getName());
        } catch (JSONException o) {}
        changeMode(MODE_CONNECTING, additionalInfo);

        _appWorkHandler.post(new ExRunnable3<BluetoothDevice, JSONObject, String>(bTDevice, additionalInfo, accessid) {
            @Override
            public void run() {
                BluetoothDevice dev=getParam();
                JSONObject addi=getParam2();
                String accessid=getParam3();;
                try {
                    _connectWithEvent(dev, accessid, null);
                    changeMode(MODE_CONNECTED, addi);
                }
                catch(Exception e) {
                    if (!(e instanceof DeviceTripEngine.ConnectionException)) {
                        if (_backendAppEventListener!=null) {
                            _backendAppEventListener.onDeviceFailToConnect(FAILCODE_UNKNOWN);
                        }
                    }

                    changeMode(MODE_NONE, null);
                }
            }
        });
        return true;
    }

    /**
     * Wraps the accessid into the connect parameters, maps a ConnectionException to a fail code
     * for the listener, and rethrows it. The finally block disconnects after any failure,
     * including runtime exceptions, and ignores errors from that disconnect. The engine must be a
     * DeviceTripEngine; otherwise the cast fails and callers report the failure as unknown.
     */
    private void _connectWithEvent(BluetoothDevice btdevice, String accessid, DeviceTripEngine.OnConnectListener onConnectListener) throws DeviceTripEngine.ConnectionException {
        boolean success=false;
        try {
            JSONObject params=new JSONObject();
            JSONHelper.silentPut(params, "accessid", accessid);
            ((DeviceTripEngine)_tripEngine).connect(btdevice, params, onConnectListener);
            success=true;
            Log.e(TAG, String.format("trip engined connected to %s", btdevice.getAddress()));
        }
        catch(DeviceTripEngine.ConnectionException e) {
            if (e.getErrCode()== DeviceTripEngine.ConnectionException.BADACCESSID) { // bad accessid!!
                if (_backendAppEventListener!=null) {
                    _backendAppEventListener.onDeviceFailToConnect(FAILCODE_BADAUTHINFO);
                }
            } else if (e.getErrCode()==DeviceTripEngine.ConnectionException.IOEXCEPTION) {
                if (_backendAppEventListener!=null) {
                    _backendAppEventListener.onDeviceFailToConnect(FAILCODE_IOERROR);
                }
            } else {
                if (_backendAppEventListener!=null) {
                    _backendAppEventListener.onDeviceFailToConnect(FAILCODE_UNKNOWN);
                }
            }
            throw e;
        }
        finally {
            if (success==false) {
                try {
                    ((DeviceTripEngine)_tripEngine).disconnect();
                }
                catch(Exception e) {}
            }
        }
    }

    /**
     * Strongconnect path: connects straight to the registered extraid without waiting for a scan
     * sighting. The engine's onConnect callback reports CONNECTING from inside connect, and
     * CONNECTED follows once connect returns. On failure the switch to CONNECTABLE goes through
     * scanningstep_resume, which posts this task again, so attempts repeat with no delay while the
     * adapter is on and the scanning step is active.
     */
    public Runnable _directConnectingTASKWhenSkipBTScanningStep=new Runnable() {
        @Override
        public void run() {
            String addr = _serviceContext.getServerSyncedVehicleProp().optString("extraid", null);
            BluetoothDevice device=BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
            Log.e(TAG,"강제로 bt 접속 시도");
            final JSONObject btConnectParams;

            try {
                btConnectParams=new JSONObject().put("daddr", device.getAddress()).put("dname", device.getName());

                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "btdetect", device.getAddress());
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "btdetect_timestamp", System.currentTimeMillis());
                JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "btdetect_validtime", 30000);

                String accessid=_serviceContext.getServerSyncedVehicleProp().optString("accessid", null);
                String extraType=_serviceContext.getServerSyncedVehicleProp().optString("extratype", null);

                _connectWithEvent(device, accessid, new DeviceTripEngine.OnConnectListener() {
                    @Override
                    public void onConnect(Object param) {
                        changeMode(MODE_CONNECTING, btConnectParams);
                    }
                });

                Log.e(TAG,"연결됨");

                // Drops copies queued by repeated resume calls, so a connected device is not
                // connected again.
                _appWorkHandler.removeCallbacks(_directConnectingTASKWhenSkipBTScanningStep);
                changeMode(MODE_CONNECTED, btConnectParams);
            } catch(Exception e) {
                if (!(e instanceof DeviceTripEngine.ConnectionException)) {
                    if (_backendAppEventListener != null) {
                        _backendAppEventListener.onDeviceFailToConnect(FAILCODE_UNKNOWN);
                    }
                }
                changeMode(MODE_CONNECTABLE, null);
            }
        }
    }; // _directConnectingTASKWhenSkipBTScanningStep
}
