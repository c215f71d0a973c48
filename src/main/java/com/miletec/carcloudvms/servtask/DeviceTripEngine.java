/*
 * Adds to TripEngine the contract for a trip source that is an external device reached over a
 * connection. Subclasses supply connect, disconnect, isConnected and the device's name and
 * address, and destroy tears the link down only when one is up. Listener interfaces report when a
 * connection completes and when synchronisation events happen. ConnectionException carries a
 * numeric reason code.
 */
package com.miletec.carcloudvms.servtask;

import org.json.JSONObject;

public abstract class DeviceTripEngine<T> extends TripEngine {

    public void destroy() {
        if (isConnected()) {
            disconnect();
        }
    }

    public interface DeviceSynronizeEventListener {
        void onDisconnected();
        void onCollapsedDetected();
        void onSynchronized(JSONObject tripdata, JSONObject eventdata);
    }

    public static interface OnConnectListener<T> {
        void onConnect(T t);
    }
    public static class ConnectionException extends Exception {
        public static final int BADACCESSID = 1;
        public static final int IOEXCEPTION = 2;

        public int _errcode = 0;
        public ConnectionException(int errcode, String msg) {
            super(msg);
            _errcode = errcode;
        }

        public ConnectionException(int errcode, Exception e) {
            super(e);
            _errcode = errcode;
        }

        public int getErrCode() {
            return _errcode;
        }

    }


    /**
     * Success is reported by calling onConnectListener with the connected object, not by a return
     * value. A failure to start connecting is thrown as ConnectionException.
     */
    public abstract void connect(T t, JSONObject params, final OnConnectListener<T> onConnectListener) throws ConnectionException;
    public abstract void disconnect();
    public abstract boolean isConnected();

    public abstract String getDeviceName();
    public abstract String getDeviceAddr();

    public void onIDCaptured(String addr, String name) {}
    public void onIDReleased(String addr ) {}

    public DeviceTripEngine(MainServ.ServiceContext servctx,
                            TripEngineEventListener tripEngineEventListener) {
        super(servctx, tripEngineEventListener);
    }
}
