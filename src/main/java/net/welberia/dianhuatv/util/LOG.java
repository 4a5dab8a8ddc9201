/*
 * Sends debug and error messages to the Android log under one fixed tag, putting an optional
 * sub-tag before the message with a colon.
 */
package net.welberia.dianhuatv.util;

import android.util.Log;

public class LOG {
	
	private static String baseTag = "DianhuaTV";
	
	public static void D(String msg){
		Log.d(baseTag, msg);
	}
	public static void D(String tag,String msg){
		Log.d(baseTag, tag+":"+msg);
	}
	public static void E(String msg){
		Log.e(baseTag, msg);
	}
	public static void E(String tag,String msg){
		Log.e(baseTag, tag+":"+msg);
	}
}
