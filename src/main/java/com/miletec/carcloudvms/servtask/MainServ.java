/*
 * Runs a bound service that takes requests from client apps over a Messenger, runs them one at a
 * time on a worker executor keyed by a function id, and answers each requester with a
 * MSG_FROM_SERVICE reply. onCreate starts one thread for incoming messages and one for server
 * uploads, loads the JSON data sets from SharedPreferences or creates default config on first run,
 * and builds a BackendApp whose event callbacks become MSG_BROADCAST messages to every registered
 * client and foreground-notification changes. The config, status, user, vehicle, account,
 * vehicle-image and device JSON objects are shared in-memory state: BackendApp reaches them
 * through ServiceContext, and clients read or replace them with read_data_set and write_data_set.
 * onStartCommand starts the backend once a user session and vehicle id exist, and onDestroy saves
 * the data sets and may schedule a restart.
 */
package com.miletec.carcloudvms.servtask;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.widget.Toast;

import com.miletec.carcloudvms.R;
import com.miletec.app.CZAppBroadcastIDs;
import com.miletec.app.utils.JSONHelper;
import com.miletec.app.utils.lib.VMSReqHelper;
import com.miletec.app.utils.runnable.ExRunnable;
import com.miletec.app.utils.runnable.ExRunnable3;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainServ extends Service {

    public static final boolean trace = true;

    private static final boolean _traceMethodCall = false;
    /**
     * Name of the SharedPreferences file opened in onCreate; the code here writes the
     * "file_created" flag and the "servcfg" string to it on first run.
     */
    private static final String SERVSTORAGE_PREFRENCENAME = "preference";
    /**
     * Static, so every instance shares it; onStartCommand reassigns it on each call from the
     * power-manager whitelist check, and while it is true the connectable mode removes the
     * foreground notification instead of showing one.
     */
    public static boolean USE_UNREVEAL_RESTART = false;

    /**
     * Command to the service to register a client, receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client where callbacks should be sent.
     */
    public static final int MSG_REGISTER_CLIENT = 1;

    /**
     * Command to the service to unregister a client, or stop receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client as previously given with MSG_REGISTER_CLIENT.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;

    /**
     * Client request: arg1 carries the exec type, replyTo the Messenger for the answer, and the
     * data Bundle holds "funid" plus optional "arg0", "arg1" and "params".
     */
    public static final int MSG_TO_SERVICE = 3;

    /**
     * Reply to a single requester: arg1 echoes the exec type and arg2 is 0 on success or 1 on
     * failure, with funid and either datatype/data or retcode/retdesc in the Bundle.
     */
    public static final int MSG_FROM_SERVICE = 4;


    /**
     * The only exec type onClientAppRequest acts on; a request with any other value gets no reply
     * at all.
     */
    public static final int SERV_RUNFUN = 1;
    public static final int SERV_BROADCAST = 2;

    /**
     * Pushed to every registered client by broadcastMessage; arg1 holds the broadcast id and arg2
     * an error code.
     */
    public static final int MSG_BROADCAST = 5;


    /**
     * Taken from the runtime class, so a subclass would log under its own simple name.
     */
    protected String TAG = getClass().getSimpleName();

    /**
     * Lets anonymous listeners and runnables below pass the service itself, where a bare this
     * would mean the inner object.
     */
    private MainServ _this = this;
    /**
     * Looper of the "messengerRtxThread" HandlerThread; ServHandler is bound to it in onCreate, so
     * client messages are handled off the main thread.
     */
    private Looper _remoteCommHandlerLooper;
    private Handler _remoteCommHandler;
    // requests run one at a time on the service's own thread, not on the serial executor its clients share
    private final Executor _requestExecutor = Executors.newSingleThreadExecutor();




    /**
     * Service configuration; the keys read here are "alwayson", "sound_on_connect" and "apiURI".
     * It is filled by initServCfgDataSet on first run and stored under "servcfg".
     */
    JSONObject _servCfg = new JSONObject();
    /**
     * User data set; "usersession" gates backend start and the restart alarm, and "push_token"
     * holds the last token accepted by the server.
     */
    JSONObject _usercfg = new JSONObject();
    /**
     * Vehicle data set; "vehicleid" gates backend start, and "vehiclename" falling back to
     * "vpname" supplies the notification text.
     */
    JSONObject _vehiclecfg = new JSONObject();
    JSONObject _accountcfg = new JSONObject();
    /**
     * Runtime status such as "createdate", "backend_mode", "clientscnt", "clients" and
     * "push_token"; write_data_set merges into it without saving it.
     */
    JSONObject _servStatus = new JSONObject();
    JSONObject _vehicleImage = new JSONObject();
    /**
     * Per-device JSON keyed by a device token; clients read an entry with read_data_set and an
     * arg1 of "dev." followed by the token, and BackendApp writes through putDeviceProp.
     */
    HashMap<String, JSONObject> _deviceProperties = new HashMap<>();
    final Object _mainDataMap = new Object();

    /**
     * View of the service state handed to BackendApp and to the static broadcastMessage; the
     * getters return the live objects, so any change a caller makes to them changes the service
     * state directly.
     */
    public interface ServiceContext {
        JSONObject getServiceConfigProp();
        JSONObject getDeviceProp(String name);
        JSONObject getServerSyncedServiceSpecProp();
        JSONObject getServiceStatusProp();
        JSONObject getServerSyncedAccountProp();
        JSONObject getServerSyncedUserProp();
        JSONObject getServerSyncedVehicleProp();
        JSONObject getVehicleImageProp();
        void putDeviceProp(String name, JSONObject prop);
        List<Messenger> clients();
    }

    public ServiceContext  _serviceContext = new ServiceContext() {
        @Override
        public JSONObject getServiceConfigProp() {
            return _servCfg;
        }

        @Override
        public JSONObject getServiceStatusProp() {
            return _servStatus;
        }

        @Override
        public JSONObject getDeviceProp(String name) {
            return _deviceProperties.get(name);
        }

        @Override
        public JSONObject getServerSyncedServiceSpecProp() {
            // Always null here, so a caller of this getter must cope with a missing spec data set.
            return null;
        }

        @Override
        public void putDeviceProp(String name, JSONObject prop) {
            _deviceProperties.put(name,  prop);
        }

        @Override
        public JSONObject getServerSyncedAccountProp() {
            return _accountcfg;
        }

        @Override
        public JSONObject getServerSyncedUserProp() {
            return _usercfg;
        }

        @Override
        public JSONObject getServerSyncedVehicleProp() {
            return _vehiclecfg;
        }

        @Override
        public JSONObject getVehicleImageProp() {
            return _vehicleImage;
        }
        @Override
        public List<Messenger> clients() {
            // Returns the live list, which broadcastMessage shrinks when it finds dead clients; it
            // is null before onCreate and after onDestroy.
            return _clients;
        }
    };


    public MainServ() {
    }

    // BEGIN SERVICE COMMU
    /**
     * Handler of incoming messages from clients.
     */
    private class ServHandler extends Handler {

        /**
         * onCreate builds the handler with the messenger thread's looper; the no-argument form
         * below binds to the calling thread's looper instead.
         */
        public ServHandler(Looper looper) {
            super(looper);
        }

        public ServHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // Register and unregister change _clients on the messenger thread right away, while
            // requests go to the executor so a slow request cannot hold up registrations.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // A Messenger registered twice sits in the list twice and gets each broadcast
                    // twice; unregister removes only one entry.
                    _clients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // Messenger equality follows the underlying binder, so a fresh Messenger
                    // object wrapping the same client binder still matches.
                    _clients.remove(msg.replyTo);
                    break;
                case MSG_TO_SERVICE:
                    // replyTo, arg1 and the data Bundle are read into the runnable now, because
                    // the Message is recycled once handleMessage returns and would not be valid
                    // when the executor runs.
                    _requestExecutor.execute(new ExRunnable3<Messenger, Integer, Bundle>(msg.replyTo, msg.arg1, msg.getData()) {
                        @Override
                        public void run() {
                            onClientAppRequest(getParam(), getParam2(), getParam3());
                        }
                    });
                    break;
                default:
                    // Codes other than the three above fall through to the base Handler.
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * Sends one MSG_BROADCAST with the given id, error code and Bundle to each client; clients
     * whose process has died are gathered and dropped from the list after the loop, since removing
     * them mid-iteration would throw ConcurrentModificationException. Other RemoteExceptions are
     * ignored and the client stays registered.
     */
    public static void broadcastMessage(ServiceContext servCtx, int api, int errcode, Bundle dat) throws RemoteException {

        ArrayList<Messenger> deadClients = null;
        for(Messenger oit: servCtx.clients()) {
            // A new Message is obtained for each client because a sent Message cannot be reused;
            // every one of them carries the same Bundle, or none when dat is null.
            Message msg = Message.obtain(null, MSG_BROADCAST, api, errcode);

            try {
                msg.setData(dat);
                oit.send(msg);
            } catch (DeadObjectException dex) {
                if(deadClients == null) deadClients = new ArrayList<>();
                deadClients.add(oit);
            }   catch (RemoteException ex) {
                // The ServiceConnection will handle the exception on its own.
            }

        }

        // Removal happens only after the loop; for example with clients A, B, C where B has died,
        // A and C are sent to and then B is removed, leaving two entries.
        if(deadClients != null) {
            for(Messenger oit: deadClients) {
                servCtx.clients().remove(oit);
            }
            deadClients.clear();
        }

    }


    /**
     * Returned as the binder by onBind; nulled in onDestroy.
     */
    private Messenger _servRxMessenger;

    /**
     * Looper of the lowest-priority "serverUploadThread"; BackendApp receives it in onCreate and
     * update_push_token posts its network call to the handler built on it.
     */
    private Looper _serverUploadHandlerLooper;
    private Handler _serverUploadHandler;
    /**
     * Registered reply Messengers; touched from the messenger thread, the request executor and
     * BackendApp callbacks.
     */
    private List<Messenger> _clients;

    /**
     * Runs on _requestExecutor, so requests are handled one after another in arrival order. Each
     * funid case does its work and then sends a MSG_FROM_SERVICE reply to msgr; only the test,
     * read_data_set, write_data_set and default cases skip the reply when msgr is null.
     */
    @WorkerThread
    public void onClientAppRequest(Messenger msgr, int execType, Bundle params) {
        if(execType == SERV_RUNFUN) {
            // A Bundle without "funid" gives null here, and the string switch below then throws
            // NullPointerException on the executor thread with no reply sent.
            String funid = params.getString("funid");
            String strArg1 = params.getString("arg1", null);
            // arg0 is logged as 0 when absent, since Bundle.getInt defaults to 0.
            Log.e(TAG, String.format("requset runfun funID:%s arg0:%d arg1:%s", funid, params.getInt("arg0"), strArg1));
            switch (funid) {
                case "test": {
                    if(msgr != null) {
                        // Replies with a fixed string payload and datatype "string", letting a
                        // client check the request path end to end.
                        Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);

                        try {
                            Bundle retpack = new Bundle();
                            retpack.putString("funid", funid);
                            retpack.putString("datatype", "string");
                            retpack.putString("data", String.format("{ 'retdata': 'test' }"));
                            msg.setData(retpack);
                            msgr.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }break;
                // Expects "params" as a JSON string with "daddr" and "accessid" and asks the
                // backend to switch to connecting mode with them; on success the data is always
                // "{}", and any exception turns into arg2 1, retcode 1 and the exception message.
                case "request_tripengine_connect_to": {
                    int arg0 = params.getInt("arg0", -1);
                    String arg1 = params.getString("arg1", null);
                    JSONObject rquestParams = JSONHelper.silentCreateJSONObject(params.getString("params", "{}"));
                    JSONObject retjdo = new JSONObject();

                    Log.e(TAG, String.format("request_tripengine_connect_to -> %s", rquestParams.optString("daddr")));

                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    Bundle retpack;
                    try {
                        JSONObject userRequestObj = new JSONObject()
                                .put("daddr", rquestParams.optString("daddr"))
                                .put("accessid", rquestParams.optString("accessid"));
                        // 2: connecting mode
                        _backendApp.onUserRequest_ChangeMode(BackendApp.MODE_CONNECTING, userRequestObj);
                        retpack = new Bundle();
                        retpack.putString("funid", funid);
                        retpack.putString("datatype", "json");
                        retpack.putString("data", retjdo.toString());
                        msg.setData(retpack);
                    } catch (Exception ex) {
                        // arg2 is set on the already obtained Message so the failure shows in the
                        // message fields as well as in the Bundle.
                        msg.arg2 = 1;
                        retpack = new Bundle();
                        retpack.putString("funid", funid);
                        retpack.putInt("retcode", 1);
                        retpack.putString("retdesc", ex.getMessage());
                        msg.setData(retpack);
                    }

                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }break;
                // Starts the backend with the fixed name "bt-tmp-obd" and false as its second
                // argument; a StartupExcption gives arg2 1 with its message as retdesc.
                case "start_backend_app_oncemode": {
                    int arg0 = params.getInt("arg0", -1);
                    String arg1 = params.getString("arg1", null);
                    JSONObject rquestParams = JSONHelper.silentCreateJSONObject(params.getString("params", "{}"));
                    JSONObject retjdo = new JSONObject();

                    Message msg;
                    try {
                        _backendApp.start("bt-tmp-obd", false);

                        msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                        Bundle retpack = new Bundle();
                        retpack.putString("funid", funid);
                        retpack.putString("datatype", "json");
                        retpack.putString("data", retjdo.toString());
                        msg.setData(retpack);
                    } catch (BackendApp.StartupExcption startupExcption) {
                        msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 1);

                        Bundle retpack = new Bundle();
                        retpack.putString("funid", funid);
                        retpack.putInt("retcode", 1);
                        retpack.putString("retdesc", startupExcption.getMessage());
                        msg.setData(retpack);

                    }

                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }break;
                // Unlike the once-mode case, a StartupExcption is not reported as a failure: the
                // reply still has arg2 0 and only the memo changes from "ok" to "already started".
                case "start_backend_app": {
                    int arg0 = params.getInt("arg0", -1);
                    String arg1 = params.getString("arg1", null);
                    JSONObject rquestParams = JSONHelper.silentCreateJSONObject(params.getString("params", "{}"));
                    JSONObject retjdo = new JSONObject();

                    try {
                        _backendApp.start();
                        JSONHelper.silentPut(retjdo, "memo", "ok");
                    } catch (BackendApp.StartupExcption startupExcption) {
                        JSONHelper.silentPut(retjdo, "memo", "already started");
                    }

                    Message msg;
                    msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    Bundle retpack;
                    retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "json");
                    retpack.putString("data", retjdo.toString());
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }break;
                // An exception thrown from stop leaves this case before the reply is built, so the
                // client then gets no answer.
                case "stop_backend_app": {
                    stopBackendApp();
                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    Bundle retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "json");
                    retpack.putString("data", new JSONObject().toString());
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }break;
                // Stop errors are printed and ignored so the data reset still runs; the detach
                // clear is applied, all data sets are saved, and then every table of the vehicle
                // database is truncated before the empty reply.
                case "detatch" : {

                    try {
                        _backendApp.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Detach uses clearMainDataSetForDetatch while logout below uses
                    // clearMainDataSetAll; both are followed by saving all data sets, so the
                    // cleared state is what persists.
                    MainServSupportHelper.clearMainDataSetForDetatch(_this);
                    MainServSupportHelper.saveMainDataSetAll(_this);

                    _backendApp.getVehicleDataDB().truncateAll();

                    Message msg;
                    msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    Bundle retpack;
                    retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "json");
                    retpack.putString("data", new JSONObject().toString());
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }break;
                // Same sequence as detatch, except that clearMainDataSetAll is applied before
                // saving.
                case "logout" : {

                    try {
                        _backendApp.stop();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    MainServSupportHelper.clearMainDataSetAll(_this);
                    MainServSupportHelper.saveMainDataSetAll(_this);

                    _backendApp.getVehicleDataDB().truncateAll();

                    Message msg;
                    msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    Bundle retpack;
                    retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "json");
                    retpack.putString("data", new JSONObject().toString());
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }break;
                // Commits the trip upload manager synchronously on the executor and always replies
                // with empty JSON; there is no error branch.
                case "commitUpload": {
                    _backendApp.getTripdataUploadManager().commit();

                    Message msg;
                    msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    Bundle retpack;
                    retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "json");
                    retpack.putString("data", new JSONObject().toString());
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }break;
                // arg1 picks the data set: "dev.AA" strips the four-character prefix and looks up
                // token "AA", answering "{}" with success when no such device exists; a name not
                // in the switch gives null, which becomes arg2 1 and retcode 2.
                case "read_data_set" : {
                    if(msgr != null) {
                        // A request without "arg1" gives null here, and startsWith then throws
                        // NullPointerException.
                        String arg1 = params.getString("arg1");

                        String jsondatastr = "{}";
                        if(arg1.startsWith("dev.")) {
                            String devToken = arg1.substring(4);
                            if(_deviceProperties.containsKey(devToken)) {
                                JSONObject jdo = _deviceProperties.get(devToken);
                                jsondatastr = jdo.toString();
                            }
                        } else {
                            switch(arg1) {
                                case "servcfg": {
                                    jsondatastr = _servCfg.toString();
                                }break;
                                case "servstatus": {
                                    // Refreshes the client count and list inside _servStatus
                                    // before serializing, so those keys stay in the status object;
                                    // with two clients this yields clientscnt 2 and an array of
                                    // two Messenger toString values.
                                    JSONHelper.silentPut(_servStatus, "clientscnt", new Integer(_clients.size()) );
                                    JSONArray ja = new JSONArray();
                                    for(int ix = 0; ix < _clients.size(); ix++) {
                                        ja.put(_clients.get(ix).toString());
                                    }
                                    JSONHelper.silentPut(_servStatus, "clients", ja);
                                    jsondatastr = _servStatus.toString();
                                }break;
                                case "vehicleimage": {
                                    jsondatastr = _vehicleImage.toString();
                                }break;
                                case "user": {
                                    jsondatastr = _usercfg.toString();
                                }break;
                                case "vehicle": {
                                    jsondatastr = _vehiclecfg.toString();
                                }break;
                                case "account": {
                                    jsondatastr = _accountcfg.toString();
                                }break;
                                default: {
                                    jsondatastr = null;
                                }break;
                            }
                        }
                        // arg2 is 1 exactly when the requested name was not recognised.
                        Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, jsondatastr == null ? 1 : 0);

                        try {
                            Bundle retpack = new Bundle();
                            retpack.putString("funid", funid);
                            retpack.putString("arg1", arg1);
                            if (jsondatastr == null) {
                                retpack.putInt("retcode", 2);
                                retpack.putString("retdesc", String.format("not found arg1 for '%s'", arg1));
                            } else {
                                retpack.putString("datatype", "json");
                                retpack.putString("data", jsondatastr);
                            }
                            msg.setData(retpack);
                            msgr.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }break;
                // Parses "params" as a JSON object and applies it to the data set named by arg1;
                // if parsing fails inputJdo stays null and the reply carries arg2 1 and retcode 3.
                // Once parsing succeeds the reply reports success even when arg1 matches no case
                // or a later step throws.
                case "write_data_set" : {
                    if(msgr != null) {
                        String arg1 = params.getString("arg1");

                        JSONObject inputJdo = null;
                        try {
                            inputJdo = new JSONObject(params.getString("params", "{}"));

                            switch (arg1) {
                                case "servcfg": {
                                    // servcfg is first passed through initServCfgDataSet and then
                                    // receives the input by softCopy, while servstatus is
                                    // softCopied onto its current content and is not saved.
                                    MainServSupportHelper.initServCfgDataSet(_servCfg);
                                    JSONHelper.softCopy(_servCfg, inputJdo);
                                    MainServSupportHelper.saveMainDataSet(_this, "servcfg");
                                }
                                break;
                                case "servstatus": {
                                    JSONHelper.softCopy(_servStatus, inputJdo);
                                }
                                break;
                                case "user": {
                                    // user, vehicle and account are cleared before the copy, so
                                    // keys missing from the input do not survive, and each is
                                    // saved under its own name.
                                    JSONHelper.clear(_usercfg);
                                    JSONHelper.softCopy(_usercfg, inputJdo);
                                    MainServSupportHelper.saveMainDataSet(_this, "user");
                                }
                                break;
                                case "vehicle": {
                                    JSONHelper.clear(_vehiclecfg);
                                    JSONHelper.softCopy(_vehiclecfg, inputJdo);
                                    MainServSupportHelper.saveMainDataSet(_this, "vehicle");
                                }
                                break;
                                case "account": {
                                    JSONHelper.clear(_accountcfg);
                                    JSONHelper.softCopy(_accountcfg, inputJdo);
                                    MainServSupportHelper.saveMainDataSet(_this, "account");
                                }
                                break;
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // arg2 reflects only whether the input parsed, not whether the chosen data
                        // set was written.
                        Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, inputJdo == null ? 1 : 0);

                        try {
                            Bundle retpack = new Bundle();
                            retpack.putString("funid", funid);
                            retpack.putString("arg1", arg1);
                            if (inputJdo == null) {
                                retpack.putInt("retcode", 3);
                                retpack.putString("retdesc", String.format("bad input data for '%s'", arg1));
                            }
                            msg.setData(retpack);
                            msgr.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }break;
                // arg1 is the SQL text and "params" an optional string array of bind values; the
                // modified row count comes back as an int in data, and any exception becomes arg2
                // 1 and retcode 1 with the exception text.
                case "sqlUpdate" : {
                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);

                    Bundle retpack = new Bundle();
                    retpack.putString("funid", funid);

                    String sqlstr = params.getString("arg1");
                    String[] sqlparams = params.getStringArray("params");
                    try {
                        // A missing or empty parameter array is passed as null rather than as a
                        // zero-length array.
                        int modifiedCount = _backendApp.getVehicleDataDB().runSQLUpdate(sqlstr, sqlparams == null || sqlparams.length == 0 ? null : sqlparams);
                        retpack.putInt("retcode", 0);
                        retpack.putString("retdesc", "ok");
                        retpack.putInt("data", modifiedCount);
                    } catch (Exception ex) {
                        msg.arg2 = 1;
                        retpack.putInt("retcode", 1);
                        retpack.putString("retdesc", ex.toString());
                    }

                    try {
                        msg.setData(retpack);
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }break;
                // Rows are collected into a JSONArray by runSQLSelect and returned serialized in
                // data; errors are reported as in sqlUpdate.
                case "sqlQuery": {
                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);

                    Bundle retpack = new Bundle();
                    retpack.putString("funid", funid);

                    String sqlstr = params.getString("arg1");
                    String[] sqlparams = params.getStringArray("params");
                    JSONArray outputData = new JSONArray();
                    try {
                        _backendApp.getVehicleDataDB().runSQLSelect(outputData, sqlstr, sqlparams == null || sqlparams.length == 0 ? null : sqlparams);
                        retpack.putInt("retcode", 0);
                        retpack.putString("retdesc", "ok");
                        retpack.putString("data", outputData.toString());
                    } catch (Exception ex) {
                        msg.arg2 = 1;
                        retpack.putInt("retcode", 1);
                        retpack.putString("retdesc", ex.toString());
                    }

                    try {
                        msg.setData(retpack);
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }break;
                // Reports the size of the local database file; File.length gives 0 when the file
                // does not exist.
                case "dbsize" : {
                    File dbfile = getDatabasePath("czlocaldata.db");
                    long filesize = dbfile.length();

                    Log.e(TAG, "filesize:" + filesize);

                    Bundle retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "int");
                    retpack.putInt("retcode", 0);
                    retpack.putString("retdesc", "ok");
                    // The long is cast to int, so sizes above 2,147,483,647 bytes wrap;
                    // 3,000,000,000 bytes would be sent as -1,294,967,296.
                    retpack.putInt("data", (int)filesize);

                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }break;
                // Reads "lati" and "longi" as doubles from the request Bundle, which default to
                // 0.0 when absent, and asks the backend for connected mode with those coordinates;
                // a UserRequestExecuteException becomes arg2 1 and retcode 1.
                case "manual_start_trip": {
                    Message msg = null;
                    try {
                        Log.e(TAG, "start trip manually");
                        double lattitute = params.getDouble("lati");
                        double longitute = params.getDouble("longi");

                        JSONObject jsdo = new JSONObject();
                        JSONHelper.silentPut(jsdo, "lati", lattitute);
                        JSONHelper.silentPut(jsdo, "longi", longitute);

                        // 3: manual trip mode
                        _backendApp.onUserRequest_ChangeMode(BackendApp.MODE_CONNECTED, jsdo);
                        msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                        Bundle retpack = new Bundle();
                        retpack.putString("funid", funid);
                        retpack.putString("datatype", "json");
                        retpack.putString("data", new JSONObject().toString());
                        msg.setData(retpack);
                        try {
                            msgr.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } catch (BackendApp.UserRequestExecuteException execEx) {
                        msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 1);
                        Bundle retpack = new Bundle();
                        retpack.putString("funid", funid);
                        retpack.putInt("retcode", 1);
                        retpack.putString("retdesc", execEx.getMessage());
                        msg.setData(retpack);
                        try {
                            msgr.send(msg);
                        } catch (RemoteException rex) {
                            execEx.printStackTrace();
                        }
                    }

                }break;
                // Tells the backend the user confirmed location access and always answers with
                // empty JSON.
                case "confirm_location": {
                    Log.e(TAG, "user confirm location");

                    _backendApp.onUserNotify_ConfirmLocationAccessPrivilege();

                    Bundle retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "json");
                    retpack.putString("data", new JSONObject().toString());

                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }break;
                // Always replies retcode 0 with int data 0, whatever arg1 holds.
                case "rstodo" : {
                    // result request todo


                    String todosession = params.getString("arg1", null);

                    Bundle retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "int");
                    retpack.putInt("retcode", 0);
                    retpack.putString("retdesc", "ok");
                    retpack.putInt("data", 0);

                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }break;
                // Takes vpcode, dname and dserial from the "params" JSON, each null when absent,
                // and dver, which optInt makes 0 when absent, and passes them to the backend
                // vehicle setup.
                case "vsetup": {
                    JSONObject jdo = JSONHelper.silentCreateJSONObject(params.getString("params", "{}"));

                    String vpcode = jdo.optString("vpcode", null);
                    String dname = jdo.optString("dname", null);
                    String dserial = jdo.optString("dserial", null);
                    int dver = jdo.optInt("dver");

                    _backendApp.onUserRequestSetupVehicle(vpcode, dname, dver, dserial);

                    Bundle retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "json");
                    retpack.putString("data", new JSONObject().toString());

                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }break;
                // The backend apply call takes no arguments, so nothing from "params" reaches it.
                case "vsetup_apply": {
                    JSONObject jdo = JSONHelper.silentCreateJSONObject(params.getString("params", "{}"));

                    _backendApp.onUserRequestSetupApply();

                    Bundle retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "json");
                    retpack.putString("data", new JSONObject().toString());

                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }break;
                // Asks the backend for connectable mode with no parameters; a
                // UserRequestExecuteException becomes arg2 1 and retcode 1.
                case "make_connectable": {
                    Message msg = null;
                    try {
                        // 1: connectable mode
                        _backendApp.onUserRequest_ChangeMode(BackendApp.MODE_CONNECTABLE);

                        Log.e(TAG, "forcely disconnect");
                        Bundle retpack = new Bundle();
                        retpack.putString("funid", funid);
                        retpack.putString("datatype", "json");
                        retpack.putString("data", new JSONObject().toString());

                        msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                        msg.setData(retpack);
                        try {
                            msgr.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } catch (BackendApp.UserRequestExecuteException execEx) {
                        msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 1);
                        Bundle retpack = new Bundle();
                        retpack.putString("funid", funid);
                        retpack.putInt("retcode", 1);
                        retpack.putString("retdesc", execEx.getMessage());
                        msg.setData(retpack);
                        try {
                            msgr.send(msg);
                        } catch (RemoteException rex) {
                            execEx.printStackTrace();
                        }
                    }
                }break;
                // Rebuilds the vehicle image synchronously on the executor, so the reply is sent
                // only after the rebuild returns.
                case "rebuild_vimage" : {
                    Log.e(TAG, "REBUILD VehicleImage");

                    _backendApp.rebuildVehicleImage();

                    Bundle retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "json");
                    retpack.putString("data", new JSONObject().toString());

                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }break;
                // The upload is posted to the upload thread and the reply below goes out right
                // away, so a success reply does not mean the server accepted the token.
                case "update_push_token" : {

                    _serverUploadHandler.post(new ExRunnable<Bundle>(params) {
                        @Override
                        public void run() {
                            // getParam returns the Bundle captured when the runnable was created.
                            String newPushToken = getParam().getString("arg1");
                            String oldtoken = _usercfg.optString("push_token", null);

                            // When the stored token already equals the new one the network call is
                            // skipped.
                            if(oldtoken != null && oldtoken.equals(newPushToken)) {
                                Log.e(TAG, "update push token but save so update quit");
                                return;
                            }

                            String _apiURI = _servCfg.optString("apiURI");

                            Log.e(TAG, String.format("update push_token on %s ", _apiURI));

                            // The status object takes the new token before the upload, while the
                            // user data set takes it only after the upload succeeds; after a
                            // failed upload the stored token still differs, so the next request
                            // with the same token tries again.
                            JSONHelper.silentPut(_servStatus, "push_token", newPushToken);

                            try {
                                VMSReqHelper.uploadPushToken(_apiURI, _usercfg.optString("usersession", null), newPushToken);
                                JSONHelper.silentPut(_usercfg, "push_token", newPushToken);
                                MainServSupportHelper.saveMainDataSet(_this, "user");
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (VMSReqHelper.VMSQueryException exvms) {
                                exvms.printStackTrace();
                            }

                        }
                    });

                    Bundle retpack = new Bundle();
                    retpack.putString("funid", funid);
                    retpack.putString("datatype", "json");
                    retpack.putString("data", new JSONObject().toString());

                    Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 0);
                    msg.setData(retpack);
                    try {
                        msgr.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }break;
                // Unknown function ids get arg2 1 and retcode 1 naming the funid.
                default: {
                    if(msgr != null) {
                        Bundle retpack = new Bundle();
                        retpack.putString("funid", funid);
                        retpack.putInt("retcode", 1);
                        retpack.putString("retdesc", String.format("no function for '%s'", funid));
                        Message msg = Message.obtain(null, MSG_FROM_SERVICE, execType, 1);
                        msg.setData(retpack);
                        try {
                            msgr.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }break;
            }

        }

    }

    // END SERVICE COMMU

    private long _servCreatedDatetime;

    /**
     * Non-null while a notification started here is showing; the connectable branch with
     * USE_UNREVEAL_RESTART checks it to decide whether to leave foreground.
     */
    private Notification _mainNotifiation = null;

    /**
     * Created in onCreate; every request handler and onStartCommand assume it exists.
     */
    private BackendApp _backendApp;

    @Override
    public void onCreate() {
        super.onCreate();

        _servCreatedDatetime = System.currentTimeMillis();

        // Incoming client messages run on this background-priority thread; setDaemon is applied
        // before start.
        HandlerThread remoteCommHT = new HandlerThread("messengerRtxThread", Process.THREAD_PRIORITY_BACKGROUND);
        remoteCommHT.setDaemon(true);
        remoteCommHT.start();
        _remoteCommHandlerLooper = remoteCommHT.getLooper();
        _remoteCommHandler = new Handler(_remoteCommHandlerLooper);

        // Lowest-priority thread for server traffic; its looper is shared with BackendApp and with
        // update_push_token.
        HandlerThread hthread = new HandlerThread("serverUploadThread", Process.THREAD_PRIORITY_LOWEST);
        hthread.setDaemon(true);
        hthread.start();
        _serverUploadHandlerLooper = hthread.getLooper();
        _serverUploadHandler = new Handler(_serverUploadHandlerLooper);

        // The client list must exist before the Messenger is built, because ServHandler adds to it
        // as soon as messages arrive.
        _clients = new ArrayList<>();
        _servRxMessenger = new Messenger(new ServHandler(_remoteCommHandlerLooper));


        // Clears any restart alarm left by an earlier onDestroy, since the service is now running
        // again.
        MainServSupportHelper.unregisterRestartAlarm(getApplicationContext());

        SharedPreferences preferences = getSharedPreferences(SERVSTORAGE_PREFRENCENAME, Context.MODE_MULTI_PROCESS);

        // On first run only the default config is written and flagged, and the other data sets
        // stay empty objects; commit writes synchronously so the flag is stored before continuing.
        // Later runs load the saved data sets instead.
        if(preferences.getBoolean("file_created", false) == false) {

            MainServSupportHelper.initServCfgDataSet(_servCfg);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("servcfg", _servCfg.toString());
            editor.putBoolean("file_created", true);
            editor.commit();

            Log.e(TAG, "pref created " + _servCfg.toString());

        } else {
            Log.e(TAG, "pref loaded");
            MainServSupportHelper.loadMainDataSet(this);
        }


        // Records creation time in "yyyy-MM-dd HH:mm:ss" form using the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        JSONHelper.silentPut(_servStatus, "createdate", sdf.format(_servCreatedDatetime));

        // Set before BackendApp exists so a servstatus read always finds a backend_mode.
        JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "backend_mode", "none");
        // Each listener callback turns a backend event into a broadcast to all clients with an id
        // from CZAppBroadcastIDs; send failures are swallowed so they do not reach the code that
        // raised the event.
        _backendApp = new BackendApp(this, _serviceContext, _serverUploadHandlerLooper, new BackendApp.BackendAppEventListener() {
            @Override
            public void onBTDetect_OUT() {
                try {
                    broadcastMessage(_serviceContext, CZAppBroadcastIDs.BTDETECT_OUT, 0, null);
                } catch (Exception e) {

                }
            }

            @Override
            public void onBTDetect_IN(BluetoothDevice btdev) {
                try {
                    broadcastMessage(_serviceContext, CZAppBroadcastIDs.BTDETECT_IN, 0, null);
                } catch (Exception e) {}
            }

            @Override
            public void onTripStart(JSONObject tripPack, JSONObject detailPack) {

                // tripPack must be non-null because toString is called on it, while a null
                // detailPack is sent as "{}".
                Bundle bnpack = new Bundle();
                bnpack.putString("tripdata", tripPack.toString());
                bnpack.putString("drivingdata", detailPack != null ? detailPack.toString() : "{}");
                try {
                    MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.TRIPDATA_START, 0, bnpack);
                } catch (Exception ex) {}

            }

            @Override
            public void onTripStop(JSONObject tripPack, JSONObject detailPack) {
                Bundle bnpack = new Bundle();
                bnpack.putString("tripdata", tripPack.toString());
                bnpack.putString("drivingdata", detailPack != null ? detailPack.toString() : "{}");
                try {
                    MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.TRIPDATA_END, 0, bnpack);
                } catch (Exception ex) {}

            }

            @Override
            public void onTripData(JSONObject tripPack, JSONObject detailPack) {

                Bundle bnpack = new Bundle();
                bnpack.putString("tripdata", tripPack.toString());
                bnpack.putString("drivingdata", detailPack != null ? detailPack.toString() : "{}");
                try {
                    MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.TRIPDATA_UPDATED, 0, bnpack);
                } catch (RemoteException e) {}
            }

            // Both sync objects must be non-null, since toString is called on each.
            @Override
            public void onDeviceSynchronized(String daddr, String dname, JSONObject deviceSyncData, JSONObject mobilitySyncData) {

                Bundle bnpack = new Bundle();
                bnpack.putString("daddr", daddr);
                bnpack.putString("dname", dname);
                bnpack.putString("device_profile", deviceSyncData.toString());
                bnpack.putString("mobility_profile", mobilitySyncData.toString());

                try {
                    MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.DEVICE_CONNECT_SYNCHRONIZED, 0, bnpack);
                } catch (RemoteException e) {

                }

            }

            // Only the three known failure codes are broadcast; any other retcode sends nothing.
            @Override
            public void onDeviceFailToConnect(int retcode) {
                switch(retcode) {
                    case BackendApp.FAILCODE_BADAUTHINFO:
                        try {
                            MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.DEVICE_CONNECT_NOAUTHORIZED, 0, null);
                        } catch (RemoteException e) {

                        }
                        break;
                    case BackendApp.FAILCODE_IOERROR:
                        try {
                            MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.DEVICE_CONNECT_IOERROR, 0, null);
                        } catch (RemoteException e) {

                        }
                        break;
                    case BackendApp.FAILCODE_UNKNOWN:
                        try {
                            MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.DEVICE_CONNECT_ERRUNKNOWN, 0, null);
                        } catch (RemoteException e) {

                        }
                        break;
                }
            }

            // params reach clients only as a "params" string, and a null params means the
            // broadcast carries no Bundle. Each mode updates backend_mode, broadcasts, and then
            // adjusts the notification through onBackendAppStatusChanged.
            @Override
            public void onModeChanged(int modeToChange, JSONObject params) {

                Bundle bnpack = null;
                if(params != null) {
                    bnpack = new Bundle();
                    bnpack.putString("params", params.toString());
                }


                switch(modeToChange) {
                    case BackendApp.MODE_NONE: {
                        //none
                        JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "backend_mode", "none");

                        try {
                            MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.MODE_NONE, 0, bnpack);
                        } catch (Exception ex) {

                        }

                        onBackendAppStatusChanged("none");
                    }break;
                    case BackendApp.MODE_CONNECTABLE: {
                        //connectable
                        String prevMode = _serviceContext.getServiceStatusProp().optString("backend_mode");
                        JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "backend_mode", "connectable");

                        try {
                            MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.MODE_CONNECTABLE, 0, bnpack);
                        } catch (Exception ex) {

                        }

                        onBackendAppStatusChanged("connectable");

                        if(prevMode.equals("connected")) {
                            if(_servCfg.optBoolean("sound_on_connect")) {
                                MainServSupportHelper.playSound(_this, R.raw.ding);
                            }
                        }

                    }break;
                    case BackendApp.MODE_CONNECTING: {
                        //connecting
                        JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "backend_mode", "connecting");

                        try {
                            MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.MODE_CONNECTING, 0, bnpack);
                        } catch (Exception ex) {

                        }

                        onBackendAppStatusChanged("connecting");
                    }break;
                    case BackendApp.MODE_CONNECTED: {
                        //connected
                        JSONHelper.silentPut(_serviceContext.getServiceStatusProp(), "backend_mode", "connected");

                        try {
                            MainServ.broadcastMessage(_serviceContext, CZAppBroadcastIDs.MODE_CONNECTED, 0, bnpack);
                        } catch (Exception ex) {

                        }

                        onBackendAppStatusChanged("connected");

                        // Entering connected plays a different sound, also only when
                        // sound_on_connect is set.
                        if(_servCfg.optBoolean("sound_on_connect")) {
                            MainServSupportHelper.playSound(_this, R.raw.ding2_40);
                        }

                    }break;
                    default: {
                        // This status string maps to no known type, so onBackendAppStatusChanged
                        // takes its default branch and leaves foreground.
                        onBackendAppStatusChanged("unknown backend status");
                    }break;
                }
            }
        });

        // Runs once the listener is wired, so any events raised while rebuilding reach clients.
        _backendApp.rebuildVehicleImage();

    }


    /**
     * Maps the status string to a type and sets the foreground notification from it: "connectable"
     * gives 0, "connecting" 1, "connected" 2, "none" 3, and any other string stays -1 and is
     * treated like "none". For example "connecting" gives 1, which leaves the notification as it
     * is.
     */
    public void onBackendAppStatusChanged(String status) {
        int statusType = -1;

        switch(status) {
            case "none": {
                statusType = 3;
            }break;
            case "connectable": {
                statusType = 0;
            }break;
            case "connecting": {
                statusType = 1;
            }break;
            case "connected": {
                statusType = 2;
            }break;
        }

        switch (statusType) {
            case 0: {
                //connectable
                Log.e(TAG, "mode to connectable mode");
                // With the whitelist flag set, foreground is left only if a notification was shown
                // before.
                if(USE_UNREVEAL_RESTART) {
                    Log.e(TAG, "unreveal service, so NO NOTI");

                    if (_mainNotifiation != null) {
                        MainServSupportHelper.stopForeground(this);
                        _mainNotifiation = null;
                    }
                } else {
                    Log.e(TAG, "show autoconnect NOTI");

                    // The waiting notification appears only when alwayson is set; its text uses
                    // vehiclename, then vpname, then an empty string.
                    if(_servCfg.optBoolean("alwayson", false)) {
                        _mainNotifiation = MainServSupportHelper.startForegroundWithNotification(MainServ.this, R.drawable.ic_notification_connecting2, "카클라우드", String.format("%s의 연결을 대기하고 있습니다.", _vehiclecfg.optString("vehiclename", _vehiclecfg.optString("vpname"))), "자동연결모드");
                    } else {
                        MainServSupportHelper.stopForeground(this);
                        _mainNotifiation = null;
                    }
                }
            }break;
            case 1: {
                //connecting
            }break;
            // Connected always shows a foreground notification, whether or not alwayson is set.
            case 2: {
                //connected
                _mainNotifiation = MainServSupportHelper.startForegroundWithNotification(MainServ.this, R.drawable.ic_notification_sync2, "카클라우드", String.format("%s에 연결되었습니다.", _vehiclecfg.optString("vehiclename", _vehiclecfg.optString("vpname"))), "연결됨");
            }break;
            case 3:
            default: {
                //none
                Log.e(TAG, String.format("모드 none(%s) 으로 변경 , foreground -> background ", status));
                MainServSupportHelper.stopForeground(this);
                _mainNotifiation = null;
            } break;
        }

    }


    /**
     * Clients bind to get this binder and then send MSG_REGISTER_CLIENT with their own Messenger
     * in replyTo.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return _servRxMessenger.getBinder();
    }

    /**
     * Saves all data sets first, logging any failure, then reads the restart conditions, stops the
     * messenger thread, optionally schedules a restart, destroys the backend and drops the client
     * list.
     */
    @Override
    public void onDestroy() {
        try {
            MainServSupportHelper.saveMainDataSetAll(this);
            Log.e(TAG, "rawdata saved");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        boolean alwaysOn = _servCfg.optBoolean("alwayson", false);
        String userId = _usercfg.optString("usersession", null);
        String vehicleId = _vehiclecfg.optString("vehicleid", null);

        if(_remoteCommHandlerLooper != null) {
            _remoteCommHandler = null;
            // Looper.quit discards messages still queued, so client requests that have not yet
            // been handled are dropped.
            _remoteCommHandlerLooper.quit();
            _remoteCommHandlerLooper = null;
        }

        // A restart is scheduled only when alwayson is set and both the user session and vehicle
        // id exist, the same ids onStartCommand needs to start the backend.
        if(alwaysOn && userId != null && vehicleId != null) {
            // restart service
            MainServSupportHelper.registerRestartAlarm(getApplicationContext());
        }
        _backendApp.destroy();

        _clients.clear();
        _clients = null;
        _servRxMessenger = null;

        super.onDestroy();
    }

    /**
     * The "cmd" extra defaults to "config" and is only logged. Each call refreshes the whitelist
     * flag and starts the backend when a user session and vehicle id exist and it is not yet
     * running; a StartupExcption is ignored. START_STICKY has the system recreate the service
     * after it is killed and call this again with a null intent, which takes the default command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {

        String instCmd = "config";
        if(intent != null && intent.hasExtra("cmd")) {
            instCmd = intent.getStringExtra("cmd");
        }
        Log.e(TAG, String.format("cmd=%s", instCmd));

        boolean alwaysOn = _servCfg.optBoolean("alwayson", false);
        String userId =  _usercfg.optString("usersession", null);
        String vehicleId = _vehiclecfg.optString("vehicleid", null);
        // Recomputed on every start command, so a change to the app's power whitelist status
        // applies at the next one.
        USE_UNREVEAL_RESTART = MainServSupportHelper.isAppOnWhiteList((PowerManager)getSystemService(Context.POWER_SERVICE), getApplicationContext());

        if(userId != null && vehicleId != null) {
            if(!_backendApp.isRunning()) {
                Log.e(TAG, String.format("백그라운드 서비스 시작 usersession=%s, vehicleid=%s", userId, vehicleId));
                try {
                    _backendApp.start();

                    Toast.makeText(_this, "백그라운드 서비스 시작", Toast.LENGTH_SHORT).show();
                } catch (BackendApp.StartupExcption startupExcption) {

                }
            }

        } else {
            Log.e(TAG, String.format("!백그라운드 시작안함.조건 비충족. usersession=%s, vehicleid=%s", userId, vehicleId));
        }

        return START_STICKY;

    }

    /**
     * Public entry used by stop_backend_app; exceptions from stop propagate to the caller.
     */
    public void stopBackendApp() {
            _backendApp.stop();
    }

}
