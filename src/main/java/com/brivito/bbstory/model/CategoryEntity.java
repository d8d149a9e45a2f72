package com.brivito.bbstory.model;

/**
 * One category of the story server's tree, as its Items and the local cache describe it.
 */
public class CategoryEntity {
	public int id;
	public int total;
	public int version;
	public String title;
	public String IconUrl;
	public boolean hasChild;
}
