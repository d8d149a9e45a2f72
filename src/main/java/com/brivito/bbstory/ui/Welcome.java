/*
 * Registers itself with the application singleton, starts MainTabs, then finishes at once, so it
 * leaves no screen behind.
 */
package com.brivito.bbstory.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the tabs.
 */
public class Welcome extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StoryApplication.getInstance().setWelcome(this);
		startActivity(new Intent(this, MainTabs.class));
		finish();
	}
}
