/*
 * Binder callback interface with the same shape as ICZSupportCallback: a message type and a
 * message text.
 */
package com.miletec.cruzplus.serv;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICruzplusServiceCallback extends IInterface {
	void messageCallback(int msgType, String message) throws RemoteException;
}
