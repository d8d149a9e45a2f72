package com.brivito.bbstory.model;

/**
 * State of one download: status 0 waiting, 1 downloading, 2 done, 3 failed or cancelled.
 */
public class Download {
	public String url;
	public int totalBytes;
	public int downloadBytes;
	public int status;
}
