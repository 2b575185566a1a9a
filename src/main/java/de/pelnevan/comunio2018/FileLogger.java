/*
 * Static logger that is off until init enables it. Messages at or below maxLevel then go to the
 * Android warning log and are appended to comdroid-log.txt in the session cache path. Before init
 * and after close, every log call does nothing.
 */
package de.pelnevan.comunio2018;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileLogger {
	private static OutputStreamWriter writer;
	private static int maxLevel;
	private static boolean enabled;
	
	public static void close() {
		enabled = false;
		
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				
			}
			writer = null;
		}
	}
	
	public static void init(int maxLevel, Context context) {
		FileLogger.enabled = true;
		FileLogger.maxLevel = maxLevel;
		
		if (SessionManager.cachePath == null)
			SessionManager.initCachePath(context);
		
		String filename = SessionManager.cachePath + "comdroid-log.txt";
		
		try {
			// Append mode keeps lines from earlier runs; if opening fails, messages reach only the
			// Android log.
			writer = new OutputStreamWriter(new FileOutputStream(filename, true));
		} catch (FileNotFoundException e) {
		}
	}
	
	public static void log(String statement) {
		FileLogger.log("default", statement, 1);
	}
	
	public static void log(String tag, String statement) {
		FileLogger.log(tag, statement, 1);
	}
	
	public static void log(String tag, String statement, int level) {
		// The shorter overloads pass level 1, so a maxLevel of 0 silences them.
		if (enabled && level <= maxLevel) {
			Log.w(tag, statement + "\n");
			
			if (writer != null) {
				try {
					writer.write(tag + ": " + statement + "\n");
					// flushed at once, so a process ended without close loses no line
					writer.flush();
				} catch (IOException ex) {
					
				}
			}
		}
	}
	
	/**
	 * Reports only whether a file writer exists, not whether logging is enabled.
	 */
	public static boolean isOpen() {
		return writer != null;
	}
	
}
