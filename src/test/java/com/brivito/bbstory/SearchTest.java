/*
 * Robolectric tests of searching from the category tab. search types a keyword, clicks search and
 * returns the activity intent that was started, or null when none was; open builds TabSearch from
 * that intent, since Robolectric only records a started activity, and waits until its list has an
 * adapter. The tests check the result rows, that a tap plays the song and finishes the search, the
 * empty-keyword error, and the btnBird of each tab.
 */
package com.brivito.bbstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brivito.bbstory.ui.AppsUnion;
import com.brivito.bbstory.ui.MainTabs;
import com.brivito.bbstory.ui.TabSearch;
import com.mutouren.guaierge.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private Host host;
	private MainTabs tabs;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		tabs = host.launch();
	}

	/** Types the keyword into the category tab and taps search; answers what was started. */
	private Intent search(String keyword) {
		// Switching first makes the keyword field and button come from the category tab, whatever
		// tab was current.
		tabs.switchTab(R.id.radio_category);
		Activity tab = tabs.getCurrentActivity();
		((EditText) tab.findViewById(R.id.txtKeyword)).setText(keyword);
		tab.findViewById(R.id.btnSearch).performClick();
		// getNextStartedActivity also takes the intent off the queue, so each call sees only new
		// starts.
		return shadowOf(host.app).getNextStartedActivity();
	}

	private TabSearch open(Intent intent, String what) throws Exception {
		TabSearch search = Robolectric.buildActivity(TabSearch.class, intent).setup().get();
		ListView list = (ListView) search.findViewById(R.id.listView1);
		host.waitFor(what, () -> list.getAdapter() != null);
		return search;
	}

	@Test
	public void aKeywordListsItsSongsAndATapPlaysOne() throws Exception {
		TabSearch search = open(search("小"), "results");
		ListView list = (ListView) search.findViewById(R.id.listView1);
		// Each row is the title, two spaces and the mm:ss length, e.g. 75 seconds as 01:15.
		assertEquals(Arrays.asList("小白兔白又白  01:15", "小燕子  01:28", "小星星  01:20"), Host.titles(list));
		list.performItemClick(null, 1, 1);
		// The tap finishes the search screen and switches MainTabs to the playing tab.
		assertTrue(search.isFinishing());
		assertEquals(String.valueOf(R.id.radio_playing), tabs.getTabHost().getCurrentTabTag());
		host.deliverServices();
		host.waitFor("playback", () -> host.app.getPlayerEngineInterface().isPlaying());
		assertEquals("小燕子", host.app.getPlayerEngineInterface().getPlaylist().getSelectedTrack().title);

		// A keyword with no matches still sets an adapter, but labNothing is shown.
		search = open(search("恐龙"), "no results");
		assertEquals(View.VISIBLE, search.findViewById(R.id.labNothing).getVisibility());
	}

	@Test
	public void anEmptyKeywordSetsTheErrorAndStartsNothing() {
		// An empty keyword starts no activity and puts alert_miss_input on the field as its error.
		assertNull(search(""));
		EditText keyword = (EditText) tabs.getCurrentActivity().findViewById(R.id.txtKeyword);
		assertEquals(tabs.getString(R.string.alert_miss_input), keyword.getError().toString());
	}

	@Test
	public void everyTabsBirdOpensAppsUnion() {
		for (int radio : new int[] { R.id.radio_category, R.id.radio_playing, R.id.radio_favorite }) {
			tabs.switchTab(radio);
			tabs.getCurrentActivity().findViewById(R.id.btnBird).performClick();
			// Each tab's own btnBird must start AppsUnion; the queue is drained on each pass, so
			// one tab cannot satisfy another's check.
			assertEquals(AppsUnion.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
