/*
 * Writes warning-level log lines whose tag is the file name and line number of the calling code,
 * found by walking the current thread's stack. The Exception and Error variants also print the
 * stack trace and log a fixed text when the message is null.
 */
package com.pellalia.dbmodule.tools;

import android.util.Log;

public class LogTools {

	public static void log(String message){
		Log.w(getInfoAppel(1), message);
	}
	
	public static void log(Exception e){
		Log.w(getInfoAppel(1), e.getMessage() != null ? e.getMessage() : "message null");
		e.printStackTrace();
	}
	
	public static void log(Error e){
		Log.w(getInfoAppel(1), e.getMessage() != null ? e.getMessage() : "message null");
		e.printStackTrace();
	}
	
	public static String getInfoAppel(){
		return getInfoAppel(1);
	}
	
	public static void traceHere() {
		Log.w(getInfoAppel(1), "#############################################");
	}

	public static String getInfoAppel(int offSet) {

		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		final StackTraceElement elem = ste[3 + offSet];

		return elem.getFileName() + ", ligne : " + elem.getLineNumber();

	}
}
