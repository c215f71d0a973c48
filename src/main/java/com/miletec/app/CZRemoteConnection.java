/*
 * Client end of a Messenger link to a bound Android service, used to run named functions in the
 * service and wait for their results. Opening binds and blocks until the connection callback marks
 * the link open and registers this client's reply Messenger. Each call sends a request bundle,
 * then waits until funRetHandler, on the receiving looper, stores the reply and wakes it. Closing
 * unregisters the client and unbinds.
 */
package com.miletec.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.miletec.app.utils.AppHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CZRemoteConnection implements ServiceConnection {
	private static final boolean trace = false;

	static final int SERV_RUNFUN = 1;

	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_TO_SERVICE = 3;
	static final int MSG_FROM_SERVICE = 4;
	static final int MSG_BROADCAST = 5;

	private final String TAG = getClass().getSimpleName();

	/**
	 * Must belong to a thread other than any that calls the invoke methods; otherwise the reply
	 * can't be handled while the caller waits, and every call times out.
	 */
	private Looper _rxLooper;
	private boolean _created;
	private Context _ctx;
	private Messenger _txMessenger = null;
	private Messenger _rxMessenger = null;

	private Object _syncServRequest = new Object();
	private String _servRequestFunID = null;
	private Bundle _servRequestResult = null;

	/**
	 * Written and read under this lock, so checking the flag and then waiting can't miss the
	 * notify.
	 */
	protected Object _connectionOpenSyncObj = new Object();
	protected boolean _connectionOpened;

	protected CZRemoteConnection(Context ctx, Looper rxlooper) {

		_rxLooper = rxlooper;
		_created = false;
		_ctx = ctx;
		_connectionOpened = false;
		_rxMessenger = new Messenger(new funRetHandler(_rxLooper));

	}

	// Receives function results from the service and wakes the waiting caller
	protected class funRetHandler extends Handler {
		public funRetHandler(Looper looper) {
			super(looper);
		}

		/**
		 * A MSG_FROM_SERVICE reply carries its result in the data bundle and the error flag in
		 * arg2. The flag is copied into the bundle under "error" before the waiting caller is
		 * woken.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FROM_SERVICE:
				synchronized (_syncServRequest) {
					_servRequestResult = msg.getData();
					if (_servRequestResult != null)
						_servRequestResult.putInt("error", msg.arg2);
					_syncServRequest.notify();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	public static CZRemoteConnection openCZRemoteConnection(Context ctx, Class serviceClz, Looper rxlooper)
			throws RemoteException {
		Intent servIntent = new Intent(ctx, serviceClz);
		return openCZRemoteConnection(ctx, servIntent, rxlooper);
	}

	public static CZRemoteConnection openCZRemoteConnection(Context ctx, String serviceIntentName, String packageName,
			Looper rxlooper) throws RemoteException {
		Intent servIntent = AppHelper.findExplicitServiceIntent(ctx, serviceIntentName, packageName);
		return openCZRemoteConnection(ctx, servIntent, rxlooper);
	}

	/**
	 * Must not run on the main thread: onServiceConnected is delivered there, so the callback
	 * could not run during the wait and opening would fail after 10 seconds. The anonymous
	 * subclass keeps the base registration and adds the open flag and notify.
	 */
	public static CZRemoteConnection openCZRemoteConnection(Context ctx, Intent servIntent, Looper rxlooper)
			throws RemoteException {

		CZRemoteConnection enginewrap = new CZRemoteConnection(ctx, rxlooper) {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				super.onServiceConnected(name, service);
				synchronized (_connectionOpenSyncObj) {
					_connectionOpened = true;
					_connectionOpenSyncObj.notify();
				}
			}

		};
		ctx.bindService(servIntent, enginewrap, Context.BIND_AUTO_CREATE);
		if (enginewrap._connectionOpened) {
			return enginewrap;
		}

		synchronized (enginewrap._connectionOpenSyncObj) {
			if (!enginewrap._connectionOpened) {
				try {
					enginewrap._connectionOpenSyncObj.wait(10000);
				} catch (InterruptedException e) {
				}
			}
		}
		// A timeout or an interrupt both end up here, unbind and throw.
		if (!enginewrap._connectionOpened) {
			ctx.unbindService(enginewrap);
			throw new RemoteException(String.format("can't connect to service %s ", servIntent.toString()));
		} else {
			return enginewrap;
		}
	}

	public void recycle() {
		if (_txMessenger == null)
			_created = false;
	}

	/**
	 * Always packs arg0, and adds arg1 and params only when they are non-null, with params sent as
	 * JSON text. A reply without a "data" string yields null, and data that is not a JSON object
	 * raises RemoteException.
	 */
	public JSONObject invokeRemoteJSONObjectFun(String funID, int arg0Value, String arg1Value, JSONObject params)
			throws RemoteException {
		Bundle inputbuff = new Bundle();
		if (arg1Value != null) {
			inputbuff.putString("arg1", arg1Value);
		}
		inputbuff.putInt("arg0", arg0Value);
		if (params != null)
			inputbuff.putString("params", params.toString());
		Bundle resultmsg = _invokeRemoteFun(funID, inputbuff);
		String ret = resultmsg.getString("data");
		if (ret == null)
			return null;
		else
			try {
				return new JSONObject(ret);
			} catch (JSONException e) {
				throw new RemoteException(String.format("bad json format return  '%s'", funID));
			}
	}

	public JSONArray invokeRemoteJSONArrayFun(String funID, int arg0Value, String arg1Value, String[] params)
			throws RemoteException {
		Bundle inputbuff = new Bundle();
		if (arg1Value != null) {
			inputbuff.putString("arg1", arg1Value);
		}
		inputbuff.putInt("arg0", arg0Value);
		if (params != null)
			inputbuff.putStringArray("params", params);
		Bundle resultmsg = _invokeRemoteFun(funID, inputbuff);
		String ret = resultmsg.getString("data");
		if (ret == null)
			return null;
		else
			try {
				return new JSONArray(ret);
			} catch (JSONException e) {
				throw new RemoteException(String.format("bad json format return  '%s'", funID));
			}
	}

	private Bundle _invokeRemoteFun(String funID, Bundle inputbuff) throws RemoteException {
		Message msg = Message.obtain(null, MSG_TO_SERVICE, SERV_RUNFUN, 0);
		inputbuff.putString("funid", funID);
		msg.replyTo = _rxMessenger;
		msg.setData(inputbuff);

		try {
			if (_txMessenger == null) {
				throw new RemoteException("connection closed");
			}
			Bundle result = null;
			// Locking on the outgoing Messenger keeps only one request in flight, because there is
			// a single reply slot; a second caller blocks here until the first gets its reply or
			// times out.
			synchronized (_txMessenger) {
				_servRequestResult = null;
				_servRequestFunID = funID;
				_txMessenger.send(msg);
				synchronized (_syncServRequest) {
					try {
						// If the reply arrived before this lock was taken, waiting would sleep the
						// full 10 seconds, so the wait is skipped. An interrupt leaves result null
						// and ends in the no-response exception.
						if (_servRequestResult == null) {
							_syncServRequest.wait(10000);
						}
						result = _servRequestResult;
					} catch (InterruptedException e) {
					}
				}
			}
			if (result == null) {
				throw new RemoteException(String.format(String.format("no response on service  (%s)", funID)));
			}

			String retfunID;

			// The reply must echo the funid that was sent, which rejects a late reply left over
			// from an earlier call that timed out.
			retfunID = result.getString("funid");
			if (!retfunID.equals(funID)) {
				throw new RemoteException(
						String.format("bad fun response original:%s, return:%s", funID, retfunID));
			}

			// An error flag of 1 becomes a RemoteException carrying retdesc and retcode, or -65535
			// when the service sent no retcode.
			if (result.getInt("error") == 1) {
				int retCode = result.getInt("retcode", -65535);
				String retDesc = result.getString("retdesc");
				throw new RemoteException(String.format("remote error code:%d, desc:%s", retCode, retDesc));
			}
			return result;
		} finally {
			// The sent message is not recycled here: the receiving looper recycles it.
		}

	}

	public boolean isClosed() {
		return !_connectionOpened;
	}

	/**
	 * Clears _txMessenger first so later calls fail with "connection closed". It then sends
	 * MSG_UNREGISTER_CLIENT and unbinds even if that send fails; a second call does nothing.
	 */
	private void unbind() {
		if (_txMessenger != null) {
			Messenger mtx = _txMessenger;

			_txMessenger = null;
			Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
			msg.replyTo = _rxMessenger;
			try {
				mtx.send(msg);

			} catch (Exception e) {
				e.printStackTrace();
			}
			_rxMessenger = null;
			_connectionOpened = false;
			_ctx.unbindService(this);
		}
	}

	public void close() {
		unbind();
	}

	@Override
	public void onServiceConnected(ComponentName arg0, IBinder service) {
		Messenger serviceMessager;

		serviceMessager = new Messenger(service);
		_txMessenger = serviceMessager;

		Message msgreg = Message.obtain(null, MSG_REGISTER_CLIENT);
		msgreg.replyTo = _rxMessenger;

		try {
			serviceMessager.send(msgreg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The binding is kept, so with BIND_AUTO_CREATE the system may reconnect and run
	 * onServiceConnected again.
	 */
	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		_txMessenger = null;
		_connectionOpened = false;
	}

	public interface ConnectionOpenListener {
		void opened(CZRemoteConnection engineWrap);
	}
}
