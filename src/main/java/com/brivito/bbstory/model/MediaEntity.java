package com.brivito.bbstory.model;

/**
 * One song. duration is in seconds, size in bytes.
 */
public class MediaEntity {
	public int id;
	public int size;
	public int duration;
	public String title;
	public String format;
	public String url;
}
