/*
 * Defines a one-method Binder callback interface and its marshalling classes. A service side
 * extends Stub and implements messageCallback, while a client holding a remote IBinder gets a
 * Proxy from asInterface. A call on the Proxy writes the interface token, the int type and the
 * message string into a Parcel and sends them as TRANSACTION_messageCallback. Stub.onTransact
 * reads them back in the same order and invokes the local implementation. Both ends share
 * DESCRIPTOR, and it must match for enforceInterface to accept the call.
 */
package com.miletec.monstergauge.serv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMonsterGaugeServiceCallback extends IInterface
{
	abstract public class Stub extends Binder implements IMonsterGaugeServiceCallback
	{
		private static final String DESCRIPTOR =  "com.miletec.monstergauge.serv.IMonsterGaugeServiceCallback";
		
		/// Construct this object, and attach it to the interface
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IMonsterGaugeServiceCallback interface,
		 * generating a proxy object if need be.
		 */
		public static IMonsterGaugeServiceCallback asInterface(IBinder obj) {
			if ((obj == null)) { return null; }
				
			// A non-null result means the binder lives in this process, so the local object is
			// returned directly and no parcel marshalling happens.
			final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			
			if (((iin != null)&&(iin instanceof IMonsterGaugeServiceCallback))) {
				return ((IMonsterGaugeServiceCallback)iin);
			}
			
			return new Proxy(obj);
		}

		@Override public IBinder asBinder() { return this; }

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_messageCallback:
			{
				// Rejects a parcel whose leading interface token differs from DESCRIPTOR; the
				// reads below must mirror the Proxy's write order, int then string.
				data.enforceInterface(DESCRIPTOR);
				
				int type = data.readInt();
				String message = data.readString();
				messageCallback(type, message);
				
				reply.writeNoException();
				return true;
			}

			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Transaction codes count up from FIRST_CALL_TRANSACTION, and Stub and Proxy both use this
		 * constant, so a new method needs the next offset.
		 */
		static final int TRANSACTION_messageCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements IMonsterGaugeServiceCallback
		{
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void messageCallback(int type, String message) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
			
					data.writeInt(type);
					data.writeString(message);
					
					// Flags 0 makes this a synchronous call that waits for the reply;
					// readException then rethrows any exception the remote side wrote into it.
					mRemote.transact (TRANSACTION_messageCallback, data, reply, 0);
					
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	//Server callback object event message
	void messageCallback(int msgType, String message) throws RemoteException;
}
