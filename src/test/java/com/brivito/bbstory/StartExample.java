package com.brivito.bbstory;

import android.widget.GridView;
import android.widget.TextView;

import com.brivito.bbstory.ui.MainTabs;
import com.mutouren.guaierge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: launches the launcher activity under Robolectric against the story server
 * stand-in already running on this machine (-Dstory.server, default 127.0.0.1:8170) and prints
 * what the category tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Host host = new Host(System.getProperty("story.server", "127.0.0.1:8170"));
		MainTabs tabs = host.launch();
		GridView grid = (GridView) tabs.getCurrentActivity().findViewById(R.id.gridView1);
		host.waitFor("the category tab", () -> grid.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
		TextView title = (TextView) tabs.getCurrentActivity().findViewById(R.id.labTitle);
		System.out.println(tabs.getClass().getSimpleName() + " shows " + tabs.getCurrentActivity().getClass().getSimpleName()
				+ ": " + title.getText());
		if (grid.getAdapter() == null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		else
			for (String category : Host.titles(grid))
				System.out.println("  category: " + category);
	}
}
