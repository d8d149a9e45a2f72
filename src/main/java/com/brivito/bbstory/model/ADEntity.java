package com.brivito.bbstory.model;

/**
 * One banner of the playing tab: its picture, the page it opens and how that page is shown.
 */
public class ADEntity {
	public String Pic;
	public String Url;
	public String Tag;
	public String Title;
	public boolean InZoom;
}
