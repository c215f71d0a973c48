/*
 * Implements BTSerialConnection over a classic Bluetooth RFCOMM socket. connect opens an insecure
 * socket to the serial-port service record, hands its streams to a SimpleSOD, and records the peer
 * address only once all of that succeeded. sendRequest and sendJSONRequest delegate the line
 * protocol to that SimpleSOD and stamp the access time that getLastAccessTime reports. disconnect
 * closes the SimpleSOD streams before the socket and moves the current address into the
 * last-connected address. One SimpleSOD is reused across connections, and recycleSOD rebinds it to
 * each new socket's streams.
 */
package com.miletec.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BTClassicConnection implements BTSerialConnection
{
	private static final UUID _BT_SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // 표준 시리얼 SPP
	
	private BluetoothSocket		_bt_socket = null;
	private String				_bt_address = null;
	private String				_bt_lastConnectedAddress = null;
	
	private boolean _connected;
	private SimpleSOD _sod = SimpleSOD.createSOD();	
	private long _lastTouchTime = System.currentTimeMillis();
	
	/**
	 * Protected so a subclass can choose how the socket is created; connect uses whatever this
	 * returns.
	 */
	protected BluetoothSocket getRemoteSocket(BluetoothDevice device) throws IOException
	{
		return device.createInsecureRfcommSocketToServiceRecord(_BT_SERIAL_UUID);
	}
	
	@Override
	public boolean isConnected() {
		return _connected;
	}

	@Override
	public String getLastConnectedAddress() {
		return _bt_lastConnectedAddress;
	}
	
	public long getLastAccessTime() {
		return _lastTouchTime;
	}

	@Override
	public String getName()
	{
		if ( _bt_socket==null ){
			return null;
		}
		
		return _bt_socket.getRemoteDevice().getName();
	}

	@Override
	public synchronized void connect(BluetoothDevice device) throws IOException
	{
		// Decides the finally branch: it turns true only after the socket connects and the streams
		// are bound, so any earlier exception leaves it false and triggers cleanup.
		boolean connected = false;
		
		if ( _connected ){
			throw new IOException("already connected");
		}
		
		try 
        {
        	BluetoothSocket s;
       	
        	s = getRemoteSocket(device);
			_bt_socket = s;
			
			s.connect();
			
			_sod.recycleSOD(_bt_socket.getOutputStream(), _bt_socket.getInputStream());
			
			// Waits one second after binding the streams before the link is marked connected; an
			// interruption is swallowed and only ends the wait early.
			try { Thread.sleep(1000); } catch (Exception e) { }
			_lastTouchTime = System.currentTimeMillis();
			connected = true;
			_connected = true;
		}
		finally
		{
			if ( !connected ){
				_bt_address = null;
				_connected = false;
				
				if ( _bt_socket != null )
					_sod.close();
				
				try
				{
					if ( _bt_socket != null ){
						_bt_socket.close();
					}
					
					_bt_socket = null;
				}
				catch (Exception e)
				{
				}
			}
			else {
				_bt_address = device.getAddress();
			}
		}
	}
	
	@Override
	public String sendRequest(String msg) throws IOException 
	{
		String r = _sod.transmitCMD(msg);
		_lastTouchTime = System.currentTimeMillis();
		return r;
	}

	@Override
	public JSONObject sendJSONRequest(String msg) throws IOException, JSONException {
		String jsonString = _sod.writeJSonQuery(msg);		
		_lastTouchTime = System.currentTimeMillis();
		// writeJSonQuery returns null when the device answers with a line starting with '-', and
		// that is reported here as an IOException naming the request.
		if ( jsonString==null ){
			throw new IOException(String.format("bad null return for '%s'", msg));
		}
		return new JSONObject(jsonString);
	}

	@Override
	public void disconnect() 
	{
		if ( _bt_socket!=null )
		{
			_sod.close();
			
			try { _bt_socket.close(); } catch(Exception e) { }
			_bt_socket = null;
			// Lets getLastConnectedAddress still report the device after disconnect. A failed
			// connect leaves _bt_socket null, so this block is skipped and the previous value is
			// kept.
			_bt_lastConnectedAddress = _bt_address;
			_bt_address = null;
		}
		_connected = false;
	}
}
