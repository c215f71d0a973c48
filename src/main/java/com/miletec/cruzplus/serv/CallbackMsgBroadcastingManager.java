/*
 * Relays (int, String) messages to each registered ICruzplusServiceCallback from a dedicated
 * background HandlerThread. Call create() before broadcastMessage, since _supportHandler stays
 * null until then; destroy() quits the thread's looper.
 */
package com.miletec.cruzplus.serv;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

public class CallbackMsgBroadcastingManager {

	protected RemoteCallbackList<ICruzplusServiceCallback> _serviceCallbacks = new RemoteCallbackList<ICruzplusServiceCallback>();
	private Looper _supportHandlerLooper=null;
	protected Handler _supportHandler = null;
	
	public void create(){
		// Repeated create() calls reuse the existing thread.
		if(_supportHandlerLooper==null){
			HandlerThread readingThread = new HandlerThread("routing manager thread ", Process.THREAD_PRIORITY_BACKGROUND);
			readingThread.setDaemon(true);
			readingThread.start();
			// Blocks until the new thread's looper exists, so the handler below is bound to it.
			_supportHandlerLooper = readingThread.getLooper();
			_supportHandler = new Handler(_supportHandlerLooper);
		}
	}
	
	public void destroy(){
		if(_supportHandlerLooper!=null){
			try{
				_supportHandlerLooper.quit();
			}catch(Exception e){
				
			}finally{
				// Reset in finally so create() can start a new thread afterwards.
				_supportHandlerLooper=null;
			}
		}
	}
	
	public void register(ICruzplusServiceCallback callback) {
		if(null != callback) _serviceCallbacks.register(callback);
	}

	public void unregister(ICruzplusServiceCallback callback) {
		if(null != callback) _serviceCallbacks.unregister(callback);
	}

	public void broadcastMessage(int msg, String param) {
		_supportHandler.post(new BroadcastingTask(msg, param){

			@Override
			public void run() {
				// beginBroadcast snapshots the registered callbacks; running every broadcast on
				// one thread keeps snapshots from overlapping until finishBroadcast.
				final int N = _serviceCallbacks.beginBroadcast();
				for(int i=0;i<N;i++){
					try{
						// One failing receiver is passed over; the loop continues with the others.
						_serviceCallbacks.getBroadcastItem(i).messageCallback(_msg, _param);
					}catch(RemoteException e){
						
					}
				}
				_serviceCallbacks.finishBroadcast();
			}
			
		});
		
	}
	
	/**
	 * Holds the values copied from broadcastMessage for the posted Runnable.
	 */
	public abstract class BroadcastingTask implements Runnable{
		public BroadcastingTask(int msg,String param){
			_msg = msg;
			_param = param;
		}
		int _msg ;
		String _param;
		
		
		@Override
		public abstract void run();
	}
}
