/*
 * Binds the host activity to a bound service, found by querying its action and preferring two
 * known packages, and exchanges Messenger messages with it. Function requests go out through
 * _txMessenger and are answered on a private "FunRet" HandlerThread. That thread wakes the blocked
 * caller through a shared result slot guarded by _syncServRequest. Service broadcasts arrive on a
 * separate incoming Messenger and go to RemoteMessageListener. The expected order is create,
 * onStart (binds), onResume (fires the binding callback, now or once connected), onStop (unbinds),
 * then destroy, which quits the reply thread.
 */
package com.miletec.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.miletec.app.utils.AppHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 Binds an activity to the car cloud mobile service and calls its functions through Messengers.
 */

public class CZRemoteUIExtendHelper {
    protected final String TAG = getClass().getSimpleName();

    /**
     * Written by funRetHandler on the FunRet thread and read by _reuestFun after its wait, with
     * _syncServRequest handing it across threads.
     */
    Bundle _servRequestResult;

    public static final String top_priority_packagename = "com.miletec.carcloudvms";
    public static final String second_priority_packagename = "com.miletec.carcloudvms2";
    public static final String service_action_name = "com.miletec.carcloudvms.MOBILE_SERVICE";
    private ServiceConnection _iServiceConnection = null;
    private boolean _safeRemoteBindingCall_requested = false;
    /**
     * Lock shared by onResume and onServiceConnected, so a callback requested before the
     * connection exists is fired exactly once when it arrives.
     */
    private Object _safeRemoteBindingCall_syncobj = new Object();
    /**
     * Posted to the UI thread and passes the current _txMessenger, which may be null again if the
     * service disconnected in between.
     */
    private Runnable _safeRemoteBindingCall_runnner = new Runnable() {
        @Override
        public void run() {
            if (_safeRemoteBindingCall_listener != null) {
                _safeRemoteBindingCall_listener.onRemoteBinding(_txMessenger);
            }
        }
    };

    private HandlerThread _funRetHandlerThread;
    /**
     * Handles replies on the FunRet looper rather than the caller's, so a caller blocked in
     * _reuestFun, even on the main thread, does not stop its own reply from being delivered.
     */
    protected class funRetHandler extends Handler{
        public funRetHandler(Looper looper){
            super(looper);

        }
        @Override
        public void handleMessage(Message msg) {

            if (msg.what != MSG_FROM_SERVICE)
                super.handleMessage(msg);
            else {
                _servRequestResult = msg.getData();
                // The reply's arg2 is stored as "error"; _reuestFun treats a value of 1 as a
                // remote failure.
                if(_servRequestResult != null)
                    _servRequestResult.putInt("error",  msg.arg2);

                synchronized (_syncServRequest) {
                    // The flag is set before notify so a reply that lands before the caller starts
                    // waiting is still seen by the check in _reuestFun.
                    _syncServNotified = true;
                    _syncServRequest.notify();
                }
            }
        }
    }

    public interface  RemoteMessageListener {
        void onRemoteMessage(int broadcastId,int errcode, Bundle bundle);
    }

    public interface SafeRemoteBindingListener {
        public void onRemoteBinding(Messenger remoteMessenger);
    }
    private Activity _bindedActivity;
    private SafeRemoteBindingListener _safeRemoteBindingCall_listener;
    private RemoteMessageListener _remoteServMessage_listener;

    private Messenger _txMessenger;
    private boolean _txMessengerBounded;
    private Messenger _rxMessenger;
    private Intent _remoteHostAppIntent;
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_TO_SERVICE =3;
    static final int MSG_FROM_SERVICE = 4;
    static final int SERV_RUNFUN=1;
    private static final boolean  trace = false;
    static final int MSG_BROADCAST = 5;

    /**
     * Only MSG_BROADCAST is passed on, as (arg1, arg2, data), to the listener. The no-argument
     * constructor used in onServiceConnected binds to the main looper, where Android delivers
     * connection callbacks, so broadcasts reach the listener on the main thread.
     */
    private class IncomingHandler extends Handler {
        public IncomingHandler(){
        }
        public IncomingHandler(Looper looper){
            super(looper);

        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            if(msg.what != MSG_BROADCAST) {
                super.handleMessage(msg);
            }
            else
            {
                if(_remoteServMessage_listener != null)
                    _remoteServMessage_listener.onRemoteMessage(msg.arg1, msg.arg2,data);
            }
        }
    }

    /**
     * _syncInvoke serializes requests so only one is outstanding at a time, since there is a
     * single result slot and a single notified flag.
     */
    Object _syncInvoke = new Object();
    boolean _syncServNotified = false;
    Object _syncServRequest = new Object();

    private void unbind_service(){
        if(_iServiceConnection == null)
            return;

        // Unregisters only when a listener exists, because onServiceConnected registers
        // _rxMessenger only in that case.
        if((_remoteServMessage_listener != null) && (_txMessenger != null)) {
            Message msg = Message.obtain(null,
                    MSG_UNREGISTER_CLIENT);
            msg.replyTo = _rxMessenger;
            try {
                _txMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            _rxMessenger = null;
        }

        // Any exception from unbindService, such as unbinding when the service is not bound, is
        // swallowed, so onStop may run without a prior bind.
        try{
            _bindedActivity.unbindService(_iServiceConnection);
        }
        catch(Exception e){
            ;
        }

        _txMessenger = null;
        _txMessengerBounded = false;
    }

    public Messenger getRemoteMessenger(){
        return _txMessenger;
    }

    public boolean isRemoteAvailable(){
        return _txMessenger != null;
    }

    protected Messenger _fun_ret_messenger=null;

    // Sends a function request to the service and waits up to 10 seconds for its reply.
    private Bundle _reuestFun(String id, Bundle fun_param) throws RemoteException{
        Bundle ret = null;
        Message msg = Message.obtain(null,MSG_TO_SERVICE,SERV_RUNFUN,0);
        fun_param.putString("funid",id);
        msg.replyTo = _fun_ret_messenger;
        msg.setData(fun_param);
        synchronized(_syncInvoke) {
            _syncServNotified = false;
            _servRequestResult = null;

            try {
                _txMessenger.send(msg);
            } catch (RemoteException e) {
                ;
            }
            synchronized(_syncServRequest) {
                if (_syncServNotified == false)
                    try {
                        _syncServRequest.wait(10000);

                        ret = _servRequestResult;
                    } catch (InterruptedException e) {
                        ;
                    }
                else
                    ret = _servRequestResult;
            }
        }
        if(ret == null){
            throw new RemoteException(String.format( String.format("no response on service  (%s)",id)));
        }
        else {
            String rfunid = ret.getString("funid");

            if(!rfunid.equals(id))
                throw new RemoteException(String.format("bad fun response original:%s, return:%s",id,rfunid));

            int error = ret.getInt("error");
            if(error == 1)
                throw new RemoteException(String.format("remote error code:%d, desc:%s",ret.getInt("retcode",-65535),ret.getString("retdesc")));
        }

        return ret;
    }

    /**
     * arg2 is sent as its JSON text under "params". If the reply has no "data" string, null is
     * returned. If "data" is not valid JSON, a RemoteException is thrown.
     */
    public JSONObject requestJSONObjectServFun(String id, int arg0, String arg1, JSONObject arg2) throws RemoteException {
        Bundle fun_param = new Bundle();
        if(arg1  != null)
            fun_param.putString("arg1", arg1);

        fun_param.putInt("arg0", arg0);

        if(arg2 != null)
            fun_param.putString("params", arg2.toString());

        Bundle r = _reuestFun(id,fun_param);
        String ser = r.getString("data");
        JSONObject jso = null;

        if(ser == null)
            jso = null;
        else {
            try {
                jso = new JSONObject(ser);
            } catch (JSONException e) {
                throw new RemoteException(String.format("bad json format return  '%s'",id));
            }
        }
        return jso;
    }

    /**
     * Same flow as requestJSONObjectServFun, but "params" is a plain string array and the reply's
     * "data" is parsed as a JSON array.
     */
    public JSONArray requestJSONArrayServFun(String id, int arg0, String arg1, String[] arg2) throws RemoteException {
        Bundle fun_param = new Bundle();
        if(arg1  != null)
            fun_param.putString("arg1", arg1);

        fun_param.putInt("arg0", arg0);

        if(arg2 != null)
            fun_param.putStringArray("params", arg2);

        Bundle r = _reuestFun(id,fun_param);

        String ser = r.getString("data");
        JSONArray jsa =null;

        if(ser == null)
            jsa = null;
        else
        {
            try {
                jsa = new JSONArray(ser);
            }
            catch (JSONException e){
                throw new RemoteException(String.format("bad json format return  '%s'",id));
            }
        }

        return jsa;
    }

    public int requestIntServFun(String id, int arg0, String arg1, String[] arg2) throws RemoteException {
        Bundle fun_param = new Bundle();
        if(arg1  != null)
            fun_param.putString("arg1", arg1);

        fun_param.putInt("arg0", arg0);

        if(arg2 != null)
            fun_param.putStringArray("params", arg2);

        Bundle r = _reuestFun(id,fun_param);

        // Bundle.getInt returns 0 when "data" is missing, so a reply without data cannot be told
        // apart from a real 0.
        return r.getInt("data");
    }



    /**
     * Prepares the reply thread, the connection and the target intent, but does not bind; binding
     * happens in onStart. If the query finds no service, _remoteHostAppIntent stays null and
     * onStart does nothing.
     */
    public void create(Activity activity, SafeRemoteBindingListener safeRemoteBindingCall_listener, RemoteMessageListener remoteServMessage_listener) {
        _bindedActivity = activity;
        _safeRemoteBindingCall_listener = safeRemoteBindingCall_listener;
        _remoteServMessage_listener = remoteServMessage_listener;

        _funRetHandlerThread = new HandlerThread("FunRet");
        _funRetHandlerThread.start();
        _fun_ret_messenger = new Messenger(new funRetHandler(_funRetHandlerThread.getLooper()));

        _iServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                boolean fireCallback = false;

                Messenger remote = new Messenger(service);

                // The client is registered with the service before _txMessenger is published, so
                // broadcasts can flow by the time callers see the connection.
                if (_remoteServMessage_listener != null) {
                    _rxMessenger = new Messenger(new IncomingHandler());

                    Message msg = Message.obtain(null,
                            MSG_REGISTER_CLIENT);
                    msg.replyTo = _rxMessenger;
                    try {
                        remote.send(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Whether to fire the callback is decided under the lock, but the callback runs
                // outside it, on the UI thread.
                synchronized (_safeRemoteBindingCall_syncobj) {
                    _txMessenger = remote;
                    _txMessengerBounded = true;
                    if (_safeRemoteBindingCall_requested) {
                        _safeRemoteBindingCall_requested = false;
                        fireCallback = true;
                    }
                }

                if (fireCallback)
                    _bindedActivity.runOnUiThread(_safeRemoteBindingCall_runnner);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // _safeRemoteBindingCall_requested is left as it was, so a callback still pending
                // from onResume fires on the next connection.
                _txMessenger = null;
                _txMessengerBounded = false;
                _rxMessenger = null;
            }
        };



        Intent[] servIntents =  AppHelper.queryServiceIntents(_bindedActivity,service_action_name);
        Intent servIntent = null;

        if(servIntents != null){
            // prefer the top priority package, then the second priority one, else the first found
            if(servIntents.length > 1) {
                for(int i=0;i<servIntents.length;++i)
                    if(top_priority_packagename.equals(servIntents[i].getComponent().getPackageName()))
                    {
                        servIntent = servIntents[i];
                        break;
                    }

                if(servIntent == null){
                    for(int i=0;i<servIntents.length;++i)
                        if(second_priority_packagename.equals(servIntents[i].getComponent().getPackageName()))
                        {
                            servIntent = servIntents[i];
                            break;
                        }
                }
            }

            if(servIntent == null)
                servIntent = servIntents[0];

            _remoteHostAppIntent = servIntent;
        }

    }
    public void destroy(){


        // Unbinds only while connected. After this, onStart returns early because
        // _iServiceConnection is null.
        if (_txMessengerBounded) {
            unbind_service();
        }

        _bindedActivity = null;
        _remoteServMessage_listener = null;
        _safeRemoteBindingCall_listener = null;
        _safeRemoteBindingCall_requested = false;
        _fun_ret_messenger = null;
        _iServiceConnection = null;
        // quitSafely lets replies already queued on the FunRet looper be handled before the thread
        // ends.
        _funRetHandlerThread.quitSafely();_funRetHandlerThread = null;
    }

    /**
     * If the service is not yet connected, the callback is deferred to onServiceConnected;
     * otherwise it is posted at once. Either way it fires once per call.
     */
    public void onResume() {
        boolean fireCallback = false;
        synchronized (_safeRemoteBindingCall_syncobj) {
            if (_txMessenger == null)
                _safeRemoteBindingCall_requested = true;
            else
                fireCallback = true;
        }

        if(fireCallback)  _bindedActivity.runOnUiThread(_safeRemoteBindingCall_runnner);
    }

    public void onStart(){
        if(_iServiceConnection == null)
            return;

        if(_remoteHostAppIntent != null)
            _bindedActivity.bindService(_remoteHostAppIntent, _iServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds on every stop; the next onStart binds again with the same connection and intent.
     */
    public void onStop(){
        unbind_service();
    }
}
