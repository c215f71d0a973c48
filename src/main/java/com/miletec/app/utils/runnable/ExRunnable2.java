/*
 * Runnable base holding two constructor values that a subclass's run() reads through getParam and
 * getParam2.
 */
package com.miletec.app.utils.runnable;

public abstract class ExRunnable2<T,T2> implements Runnable {
	private T _param;
	private T2 _param2;
	public ExRunnable2(T param,T2 param2){
		_param=param;
		_param2=param2;
	}
	public T getParam(){return _param;}
	public T2 getParam2(){return _param2;}
	public abstract void run();
}
