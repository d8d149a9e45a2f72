/*
 * Checks a cold launch end to end: going through Welcome must land MainTabs on the category tab,
 * whose grid, once the server's reply fills its adapter, lists exactly the three root categories.
 * The titles are compared as sets, so their order does not matter.
 */
package com.brivito.bbstory;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.brivito.bbstory.ui.MainTabs;
import com.brivito.bbstory.ui.TabCategory;
import com.mutouren.guaierge.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherOpensTheCategoryTabWithTheServersRootCategories() throws Exception {
		Host host = new Host();
		MainTabs tabs = host.launch();
		assertEquals(String.valueOf(R.id.radio_category), tabs.getTabHost().getCurrentTabTag());
		TabCategory tab = (TabCategory) tabs.getCurrentActivity();
		GridView grid = (GridView) tab.findViewById(R.id.gridView1);
		host.waitFor("root categories", () -> grid.getAdapter() != null);
		assertEquals(new HashSet<>(Arrays.asList("经典儿歌", "英文儿歌", "睡前儿歌")), new HashSet<>(Host.titles(grid)));
	}
}
