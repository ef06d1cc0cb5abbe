/*
 * Each method passes its arguments unchanged to the android.util.Log method of the same name, so
 * output and tag filtering follow the platform logger.
 */
package com.telreno.phone.utils;

/**
 * Logging helper; hands every call on to android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
