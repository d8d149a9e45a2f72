package com.brivito.bbstory.ui;

public class AppConstants {
	/** The playing tab while it exists, null once it is destroyed. */
	public static TabPlaying tabPlaying;
}
