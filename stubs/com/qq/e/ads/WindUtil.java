package com.qq.e.ads;

import android.app.Activity;

/**
 * Stand-in for the ad SDK's helper, which can't be had here: it shows no ads.
 */
public class WindUtil {
	/** Would show an ad over the activity; the stand-in shows none. */
	public static void ProcessAd(Activity activity) {
	}

	/** Would show the SDK's ad dialog with the given icon; the stand-in shows none. */
	public static void dialog(Activity activity, int iconRes) {
	}
}
