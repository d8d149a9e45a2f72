/*
 * Thin wrappers over android.util.Log; the one-argument i logs under the fixed tag bbstory.
 */
package com.brivito.bbstory.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "bbstory";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
