/*
 * Declares JNI entry points of a native translator and a main method that loads the library from a
 * fixed path, initializes it, translates an empty JSON object and runs the native test.
 */
package com.miletec.cruzplus.serv;

import java.text.ParseException;

public class CruzplusTranslator {
	
	/**
	 * Native methods link only after the library is loaded, as main does with System.load.
	 */
	public native static String getVersionString();
	
	public native void initilize(int hostos, int engineversion, String lv);
	
	public native String translate(String json, String cmd) throws ParseException;
	
	public native String core(String json, String cmd) throws ParseException;
	
	public native static String test();
	
	public static void main(String[] args){
		System.out.println("java.library.path="+System.getProperty("java.library.path"));
		System.load("D:\\work_smtdev\\mobile_genieapi\\GenieWebPrj\\GenieWeb\\jni\\cruzplus.dll");
		
		CruzplusTranslator translator = new CruzplusTranslator();
		
		// Initialization runs before translate here.
		translator.initilize(0x0359, 0x210000, "vinfo.vpcode:HD_KIA_16_2_0#G");
		
		System.out.flush();
		System.out.println("translate initilized");
		
		
		try {
			String out = translator.translate(
					"{}",
					"{}"
					);
			System.out.println("out:" + out);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		test();
	}
}
