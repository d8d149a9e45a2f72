/*
 * Builds one tab per screen, tagged with its radio button's id, so a checked id maps straight to
 * its tab. Registers itself with StoryApplication so other screens can call switchTab. switchTab
 * checks the button, which goes through onCheckedChanged just like a tap.
 */
package com.brivito.bbstory.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.mutouren.guaierge.R;

/**
 * Hosts the category, playing and favourites tabs; the radio buttons below switch them. Each
 * tab is tagged with the id of its radio button.
 */
public class MainTabs extends TabActivity implements RadioGroup.OnCheckedChangeListener {
	private TabHost tabHost;
	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintabs);
		StoryApplication.getInstance().setMainTabs(this);
		tabHost = getTabHost();
		addTab(R.id.radio_category, TabCategory.class);
		addTab(R.id.radio_playing, TabPlaying.class);
		addTab(R.id.radio_favorite, TabFavorite.class);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
	}

	private void addTab(int radioId, Class<?> activity) {
		String tag = String.valueOf(radioId);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag).setContent(new Intent(this, activity)));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		tabHost.setCurrentTabByTag(String.valueOf(checkedId));
	}

	/**
	 * Checking a button that is already checked fires no change, so the current tab stays.
	 */
	public void switchTab(int radioId) {
		radioGroup.check(radioId);
	}
}
