/*
 * Binder interface of the service. Clients register callbacks, send service requests and command
 * strings, trigger a vehicle profile sync, and read or write several keyed property stores: Sta
 * and Cfg properties, synced server properties and vehicle properties. Each call can throw
 * RemoteException when it crosses processes.
 */
package com.miletec.cruzplus.serv;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICruzplusService extends IInterface {
	void registerCallback(ICruzplusServiceCallback cb) throws RemoteException;
	void unregisterCallback(ICruzplusServiceCallback cb) throws RemoteException;
	void requestService(int serviceID, String message) throws RemoteException;
	String getLastReceivedVehicleSyncData() throws RemoteException;
	void setSyncedServerProperties(String key, String value) throws RemoteException;
	void updateSyncedServerProperties(String key, String value) throws RemoteException;
	String getSyncedServerStringProperty(String key, String defVal) throws RemoteException;
	/**
	 * Returns nothing, while sendVCommMsgs below takes the same kind of argument and returns a
	 * String.
	 */
	void sendCOMMmsgs(String cmds) throws RemoteException;
	String[] getStaPropertyKeys() throws RemoteException;
	int getStaIntProperty(String key) throws RemoteException;
	String getStaStringProperty(String key) throws RemoteException;
	void setStaIntProperty(String key, int value) throws RemoteException;
	String getCfgStringProperty(String key) throws RemoteException;
	boolean vehicleConnected() throws RemoteException;
	String getLastReceivedVehicleFullQuerySyncData() throws RemoteException;
	void syncVehicleProfile() throws RemoteException;
	String getVehicleProperty(String key, String defVal) throws RemoteException;
	String sendVCommMsgs(String cmds) throws RemoteException;
	void setCfgStringProperty(String key, String value) throws RemoteException;
	void setCfgIntProperty(String key, int value) throws RemoteException;
	int getCfgIntProperty(String key) throws RemoteException;
	String[] getVehiclePropertyKeys(String prefix) throws RemoteException;
	String[] getCfgPropertyKeys() throws RemoteException;
	void setStaStringProperty(String key, String value) throws RemoteException;
	String[] getSyncedServerPropertyKeys(String prefix) throws RemoteException;
}
