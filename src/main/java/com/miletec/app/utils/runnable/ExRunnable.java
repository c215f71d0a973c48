/*
 * Runnable base holding one constructor value that run() reads through getParam.
 */
package com.miletec.app.utils.runnable;

public abstract class ExRunnable<T> implements Runnable {
	private T _param;
	public ExRunnable(T param){
		_param=param;
	}
	public T getParam(){return _param;}
	public abstract void run();
}
