package com.brivito.bbstory.util;

import java.io.File;

public class FileUtils {
	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/** The part of the url after its last "/". */
	public static String getFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
