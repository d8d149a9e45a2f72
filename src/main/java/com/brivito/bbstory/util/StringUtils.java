/*
 * Formats seconds as zero-padded mm:ss, e.g. 75 gives 01:15.
 */
package com.brivito.bbstory.util;

public class StringUtils {
	/** "mm:ss" */
	public static String secondsToString(int seconds) {
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
