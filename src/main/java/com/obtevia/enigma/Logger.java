/*
 * Static wrappers that pass tag, message and an optional throwable on to android.util.Log at the
 * verbose, debug and error levels.
 */
package com.obtevia.enigma;

import android.util.Log;

/**
 * The app's logging, over android.util.Log.
 */
public class Logger {
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
