package com.quarevik.businessontapp.utils;

import android.util.Log;

import com.quarevik.businessontapp.RobinApp;

/**
 * Wrapper for the logs.
 * Print the logs only if we are in development mode
 *
 */
public class Dlog {
	/**
	 * Every method forwards to android.util.Log only while RobinApp.isDevelopement() is true, so
	 * nothing is logged outside development mode.
	 */
	public static void v(String tag, String msg) {
		if (RobinApp.isDevelopement())
			Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (RobinApp.isDevelopement())
			Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (RobinApp.isDevelopement())
			Log.e(tag, msg);
	}

	public static void wtf(String tag, String msg) {
		if (RobinApp.isDevelopement())
			Log.wtf(tag, msg);
	}
}
