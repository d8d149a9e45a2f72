package com.brivito.bbstory.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the ad network's app wall, which can't be had here: a plain screen saying so.
 */
public class AppsUnion extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("精品应用推荐（广告墙的替身）");
		setContentView(text);
	}
}
