/*
 * Robolectric tests of the category tab against the local server Host starts. start relaunches the
 * app and caches the tab's views; open and back act, then pump the main looper until the title and
 * the expected view agree, so each step waits for its reply instead of sleeping a fixed time.
 */
package com.brivito.bbstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivito.bbstory.ui.MainTabs;
import com.brivito.bbstory.ui.TabCategory;
import com.brivito.bbstory.util.Utility;
import com.mutouren.guaierge.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
	private Host host;
	private MainTabs tabs;
	private TabCategory tab;
	private GridView grid;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	private void start() throws Exception {
		tabs = host.launch();
		tab = (TabCategory) tabs.getCurrentActivity();
		grid = (GridView) tab.findViewById(R.id.gridView1);
		list = (ListView) tab.findViewById(R.id.listView1);
	}

	private String title() {
		return ((TextView) tab.findViewById(R.id.labTitle)).getText().toString();
	}

	/** Taps, then waits until the level titled title shows in view. */
	private void open(AdapterView<?> from, String title, AdapterView<?> view) throws Exception {
		Host.tap(from, title);
		// Both must hold because the grid and the list share the tab: a song level shows the list
		// with the grid gone, a category level shows the grid.
		host.waitFor(title, () -> title().equals(title) && view.getVisibility() == View.VISIBLE);
	}

	private void back(String title) throws Exception {
		tab.findViewById(R.id.btnBack).performClick();
		// Every level reached by back is a category level, so it is the grid that must become
		// visible.
		host.waitFor(title, () -> title().equals(title) && grid.getVisibility() == View.VISIBLE);
	}

	@Test
	public void browsesTheTreeWithIconsAndBackReturnsALevel() throws Exception {
		start();
		host.waitFor("root", () -> grid.getAdapter() != null);
		// PIC_CACHE_DIR lies under APP_DIR, which Host deleted, so this file proves the icon was
		// fetched during this test.
		host.waitFor("icons", () -> new File(Utility.PIC_CACHE_DIR, "classic.png").exists());
		open(grid, "经典儿歌", grid);
		// Sorted, so the check does not depend on the order the server returns the children in.
		assertEquals(Arrays.asList("动物儿歌", "数数儿歌"), Host.titles(grid).stream().sorted().toList());
		open(grid, "动物儿歌", list);
		assertEquals(3, Host.titles(list).size());
		assertTrue(Host.titles(list).contains("两只老虎"));
		assertEquals(View.GONE, grid.getVisibility());
		back("经典儿歌");
		back(tab.getString(R.string.tab_category_title));
		assertEquals(3, Host.titles(grid).size());
	}

	@Test
	public void rootComesFromTheCacheOnTheNextStart() throws Exception {
		start();
		host.waitFor("root", () -> grid.getAdapter() != null);
		// Loopback port 1 is where the test expects nothing to answer, so the second start must
		// take the root from what the first one stored.
		host.pointAt("127.0.0.1:1");
		// Cleared so the assertNull below sees only toasts from the second start, proving it
		// showed no error.
		ShadowToast.reset();
		start();
		host.idle();
		assertEquals(3, grid.getAdapter().getCount());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failuresShowTheirMessages() throws Exception {
		host.pointAt("127.0.0.1:1");
		start();
		host.waitFor("network error", () -> tab.getString(R.string.error_NetWorkErr).equals(ShadowToast.getTextOfLatestToast()));
		host.pointAt(Host.server() + "/missing");
		start();
		host.waitFor("server error", () -> tab.getString(R.string.error_ServerErr).equals(ShadowToast.getTextOfLatestToast()));
		host.pointAt(Host.server());
		// Stores a one-category root list for the next start, so the grid holds 旧分类 (Id 99) at
		// once and is tapped without waiting; the tap then asks the server for category 99, and
		// its error text must reach a toast.
		host.app.saveCategorys(0, "[{\"Id\":99,\"Title\":\"旧分类\",\"Total\":1,\"HasChild\":true,\"IconUrl\":\"\",\"Version\":1}]");
		start();
		Host.tap(grid, "旧分类");
		// String.valueOf turns a missing toast into "null", so contains does not throw while
		// waiting.
		host.waitFor("error reply", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("no category 99"));
	}

	@Test
	public void returningToTheTabStartsBackFromTheRoot() throws Exception {
		start();
		host.waitFor("root", () -> grid.getAdapter() != null);
		open(grid, "经典儿歌", grid);
		open(grid, "动物儿歌", list);
		list.performItemClick(null, 0, 0);
		assertEquals(String.valueOf(R.id.radio_playing), tabs.getTabHost().getCurrentTabTag());
		tabs.switchTab(R.id.radio_category);
		// 英文儿歌 is a root category, so finding and opening it here only works if the tab went back
		// to the root.
		open(grid, "英文儿歌", list);
		back(tab.getString(R.string.tab_category_title));
	}
}
