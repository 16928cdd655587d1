/*
 * Static logging front end. Each call writes to the platform log only while debug is on, and
 * always forwards the message to the registered listener when one is set.
 */
package com.lanvirio.adview.log;

public final class Log {
	/**
	 * Defaults to true, so platform logging stays on until setDebug(false) is called.
	 */
	private static boolean isDebug = true;
	static LogListener console;

	public static boolean isDebug() {
		return isDebug;
	}

	public static void setLogListener(LogListener console){
		Log.console = console;
	}

	public static void setDebug(boolean isDebug) {
		Log.isDebug = isDebug;
	}

	public static void d(String tag, String log){
		if(isDebug)android.util.Log.d(tag, log);
		if(console!=null)console.d(tag, log);
	}
	public static void i(String tag, String log){
		if(isDebug)android.util.Log.i(tag, log);
		if(console!=null)console.i(tag, log);
	}
	public static void e(String tag, String log){
		if(isDebug)android.util.Log.e(tag, log);
		if(console!=null)console.e(tag, log);
	}
	public static void w(String tag, String log){
		if(isDebug)android.util.Log.w(tag, log);
		if(console!=null)console.w(tag, log);
	}
	public static void v(String tag, String log){
		if(isDebug)android.util.Log.v(tag, log);
		if(console!=null)console.v(tag, log);
	}
	/**
	 * The exception reaches only the platform log; the listener receives the message alone.
	 */
	public static void e(String tag, String log, Exception e){
		if(isDebug)android.util.Log.e(tag, log,e);
		if(console!=null)console.e(tag, log);
	}

	public static void w(String tag, String log, Exception e){
		if(isDebug)android.util.Log.w(tag, log,e);
		if(console!=null)console.w(tag, log);
	}
}
