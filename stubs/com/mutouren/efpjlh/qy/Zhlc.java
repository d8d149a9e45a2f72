package com.mutouren.efpjlh.qy;

import android.app.Activity;

/**
 * Stand-in for the exit SDK, which can't be had here: the back key ends the app as Android's
 * own back key would. finish() of a tab finishes the tab container around it.
 */
public class Zhlc {
	public static void onBackPressed(Activity activity) {
		activity.finish();
	}
}
