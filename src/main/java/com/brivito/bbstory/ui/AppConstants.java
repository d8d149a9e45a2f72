package com.brivito.bbstory.ui;

public class AppConstants {
	/** The playing tab once it has been created. */
	public static TabPlaying tabPlaying;
}
