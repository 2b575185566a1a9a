package de.qualatra.ems.mobile.sdk.b;

import android.util.Log;

/**
 * The logger performs logging of messages.
 * 
 */
public class Logger {
	
	// 1 logs everything, 2 suppresses debug, info and warning messages
	private static int level = 1;
	
	/**
	 * logs a debug message
	 * 
	 * @param c the class that produced the message
	 * @param msg the message to log
	 */
	public static void debug(String c, String msg) {
		// Debug output appears only at level 1, while info and warnings appear at any level except
		// 2.
		if (level == 1) {
			Log.d(c, msg);
		}
	}
	
	/**
	 * logs an error message
	 * 
	 * @param c the class that produced the message
	 * @param msg the message to log
	 * @param ex the exception that caused the error
	 */
	public static void error(String c, String msg, Throwable ex) {
			// Error messages are always logged, whatever the level.
			Log.e(c, msg, ex);
	}
	
	/**
	 * logs an error message
	 * 
	 * @param c the class that produced the message
	 * @param msg the message to log
	 */
	public static void error(String c, String msg) {
		Log.e(c, msg);
	}
	
	/**
	 * logs an info message
	 * 
	 * @param c the class that produced the message
	 * @param msg the message to log
	 */
	public static void info(String c, String msg) {
		if (level != 2) {
			Log.i(c, msg);
		}
	}
	
	/**
	 * logs a warning message
	 * 
	 * @param c the class that produced the message
	 * @param msg the message to log
	 */
	public static void warn(String c, String msg) {
		if (level != 2) {
			Log.w(c, msg);
		}
	}
}
