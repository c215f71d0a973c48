/*
 * Adapts an ICruzplusService to the IMonsterGaugeService interface by forwarding each interface
 * method unchanged to the wrapped service, so callers written against IMonsterGaugeService can
 * drive that service. The wrapper keeps no state beyond the reference. asBinder hands out the
 * wrapped service's own binder, and RemoteExceptions from the wrapped calls reach the caller as
 * they are. Callback registration takes ICruzplusServiceCallback objects, so callers register the
 * wrapped service's callback type, not IMonsterGaugeServiceCallback.
 */
package com.miletec.monstergauge.serv;

import android.os.IBinder;
import android.os.RemoteException;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;

public class MonsterGaugeServiceWrapper implements IMonsterGaugeService
{
	/**
	 * Set only in the constructor and never reassigned. The constructor does not check for null,
	 * so every forwarded call dereferences whatever was passed in.
	 */
	ICruzplusService _cruzplusService;
	
	public MonsterGaugeServiceWrapper(final ICruzplusService service)
	{
		_cruzplusService = service; 
	}
	@Override
	public IBinder asBinder() {
		// Returns the wrapped service's binder rather than a new one, so a peer that receives it
		// talks directly to the ICruzplusService object.
		return _cruzplusService.asBinder();
	}

	@Override
	public void registerCallback(ICruzplusServiceCallback cb) throws RemoteException {
		_cruzplusService.registerCallback(cb);
	}

	@Override
	public void unregisterCallback(ICruzplusServiceCallback cb) throws RemoteException {
		_cruzplusService.unregisterCallback(cb);
	}

	@Override
	public void requestService(int serviceID, String message) throws RemoteException {
		_cruzplusService.requestService(serviceID, message);
	}

	@Override
	public String getLastReceivedVehicleSyncData() throws RemoteException  {
		return _cruzplusService.getLastReceivedVehicleSyncData();
	}

	@Override
	public void setSyncedServerProperties(String key, String value) throws RemoteException {
		_cruzplusService.setSyncedServerProperties(key, value);
	}

	@Override
	public void updateSyncedServerProperties(String key, String value) throws RemoteException {
		_cruzplusService.updateSyncedServerProperties(key, value);
	}

	@Override
	public String getSyncedServerStringProperty(String key, String defVal) throws RemoteException {
		// defVal is passed through untouched; whether and when it comes back is decided by the
		// wrapped service.
		return _cruzplusService.getSyncedServerStringProperty(key, defVal);
	}

	@Override
	public void sendCOMMmsgs(String cmds) throws RemoteException {
		_cruzplusService.sendCOMMmsgs(cmds);
	}

	@Override
	public String[] getStaPropertyKeys() throws RemoteException {
		return _cruzplusService.getStaPropertyKeys();
	}

	@Override
	public int getStaIntProperty(String key) throws RemoteException {
		return _cruzplusService.getStaIntProperty(key);
	}

	@Override
	public String getStaStringProperty(String key) throws RemoteException {
		return _cruzplusService.getStaStringProperty(key);
	}

	@Override
	public void setStaIntProperty(String key, int value) throws RemoteException {
		_cruzplusService.setStaIntProperty(key, value);
	}

	@Override
	public String getCfgStringProperty(String key) throws RemoteException {
		return _cruzplusService.getCfgStringProperty(key);
	}

	@Override
	public boolean vehicleConnected() throws RemoteException {
		return _cruzplusService.vehicleConnected();
	}

	@Override
	public String getLastReceivedVehicleFullQuerySyncData() throws RemoteException {
		return _cruzplusService.getLastReceivedVehicleFullQuerySyncData();
	}

	@Override
	public void syncVehicleProfile() throws RemoteException {
		_cruzplusService.syncVehicleProfile();
	}

	@Override
	public String getVehicleProperty(String key, String defVal) throws RemoteException
	{
		return _cruzplusService.getVehicleProperty(key, defVal);
	}

	/**
	 * Unlike sendCOMMmsgs, which returns nothing, this passes the wrapped service's String result
	 * back to the caller.
	 */
	@Override
	public String sendVCommMsgs(String cmds) throws RemoteException {
		return _cruzplusService.sendVCommMsgs(cmds);
	}

	@Override
	public void setCfgStringProperty(String key, String value) throws RemoteException {
		_cruzplusService.setCfgStringProperty(key, value);
	}

	@Override
	public void setCfgIntProperty(String key, int value) throws RemoteException {
		_cruzplusService.setCfgIntProperty(key, value);
	}

	@Override
	public int getCfgIntProperty(String key) throws RemoteException {
		return _cruzplusService.getCfgIntProperty(key);
	}

	/**
	 * prefix is forwarded unchanged; any filtering by prefix happens in the wrapped service.
	 */
	@Override
	public String[] getVehiclePropertyKeys(String prefix) throws RemoteException {
		return _cruzplusService.getVehiclePropertyKeys(prefix);
	}
	
	public ICruzplusService getICruzplusService()
	{
		return _cruzplusService;
	}
	
	@Override
	public String[] getCfgPropertyKeys() throws RemoteException {
		return _cruzplusService.getCfgPropertyKeys();
	}

	@Override
	public void setStaStringProperty(String key, String value) throws RemoteException {
		_cruzplusService.setStaStringProperty(key, value);
	}

	@Override
	public String[] getSyncedServerPropertyKeys(String prefix) throws RemoteException {
		return _cruzplusService.getSyncedServerPropertyKeys(prefix);
	}
}
