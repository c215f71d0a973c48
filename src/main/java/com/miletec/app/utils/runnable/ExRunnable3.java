/*
 * Runnable base holding three constructor values, fixed at creation, that a subclass's run() reads
 * through getParam, getParam2 and getParam3.
 */
package com.miletec.app.utils.runnable;

public abstract class ExRunnable3<T,T2,T3> implements Runnable {
	private T _param;
	private T2 _param2;
	private T3 _param3;
	public ExRunnable3(T param,T2 param2,T3 param3){
		_param=param;
		_param2=param2;
		_param3=param3;
	}
	public T getParam(){return _param;}
	public T2 getParam2(){return _param2;}
	public T3 getParam3(){return _param3;}
	public abstract void run();
}
