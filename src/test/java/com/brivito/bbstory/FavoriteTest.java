/*
 * Robolectric tests of the favorites tab. setUp launches the app and opens the song list of 经典儿歌 /
 * 动物儿歌; love clicks a row's heart there, and row, click and shows rebuild the first favorites row
 * after pumping the main looper, so they see the adapter's current state. FastigiumRangeBegin and
 * End are zeroed for each test and, with FreeDownloadOnDay, set back to 19, 22 and 20 afterwards.
 * Tests call deliverServices after a click to hand queued startService intents to their services.
 */
package com.brivito.bbstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.brivito.bbstory.model.MediaEntity;
import com.brivito.bbstory.ui.MainTabs;
import com.brivito.bbstory.ui.StoryApplication;
import com.brivito.bbstory.ui.TabFavorite;
import com.brivito.bbstory.util.Utility;
import com.mutouren.guaierge.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
	private Host host;
	private MainTabs tabs;
	private ListView songs;
	private ListView favorites;
	private TabFavorite tab;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// With both at 0 the tests expect no peak-hour refusal; only the last test widens End to
		// get one.
		StoryApplication.FastigiumRangeBegin = StoryApplication.FastigiumRangeEnd = 0;
		tabs = host.launch();
		songs = host.openSongs(tabs, "经典儿歌", "动物儿歌");
	}

	@After
	public void tearDown() {
		// Static fields outlive the test, so later tests would otherwise see the changed limits.
		StoryApplication.FastigiumRangeBegin = 19;
		StoryApplication.FastigiumRangeEnd = 22;
		StoryApplication.FreeDownloadOnDay = 20;
	}

	private void love(int pos) {
		// getView builds a new row each time, so the click works without the row being laid out on
		// screen.
		songs.getAdapter().getView(pos, null, songs).findViewById(R.id.btnLove).performClick();
	}

	private void openFavorites() {
		tabs.switchTab(R.id.radio_favorite);
		tab = (TabFavorite) tabs.getCurrentActivity();
		favorites = (ListView) tab.findViewById(R.id.listView1);
	}

	private View row() {
		host.idle();
		// Runs pending main-looper work first, so a click's effect on the adapter shows before the
		// row is rebuilt.
		return favorites.getAdapter().getView(0, null, favorites);
	}

	private void click(int button) {
		row().findViewById(button).performClick();
	}

	private boolean shows(int button) {
		return row().findViewById(button).getVisibility() == View.VISIBLE;
	}

	private File saved() {
		MediaEntity media = (MediaEntity) favorites.getAdapter().getItem(0);
		// Where a finished download of this media is expected: APP_DIR, then its id, then .wav.
		return new File(Utility.APP_DIR + media.id + ".wav");
	}

	@Test
	public void favouritesSurviveARestartAndRemovingOneShowsTheHelpText() throws Exception {
		String title = Host.titles(songs).get(1);
		love(1);
		// Clearing the application's in-memory favorites makes the relaunch load them again, so
		// the check proves they were stored, not just held in memory.
		ReflectionHelpers.setField(host.app, "favorites", null);
		tabs = host.launch();
		openFavorites();
		// Only one song was loved, so it must be favorites row 0.
		assertEquals(title, Host.titles(favorites).get(0));
		click(R.id.btnLove);
		// Removing the only favorite hides the list and shows labNothing in its place.
		assertEquals(View.GONE, favorites.getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.labNothing).getVisibility());
	}

	@Test
	public void tappingAFavouritePlaysTheFavourites() throws Exception {
		love(0);
		love(2);
		// A song from the category list plays first, so the favorites tap must replace a playlist
		// that is already running.
		songs.performItemClick(null, 1, 1);
		host.deliverServices();
		host.waitFor("first song", () -> host.app.getPlayerEngineInterface().isPlaying());
		openFavorites();
		// Favorites row 1 is the second loved song, songs row 2, as the title check below expects.
		favorites.performItemClick(null, 1, 1);
		assertEquals(String.valueOf(R.id.radio_playing), tabs.getTabHost().getCurrentTabTag());
		host.deliverServices();
		host.idle();
		assertTrue(host.app.getPlayerEngineInterface().isPlaying());
		assertEquals(Host.titles(songs).get(2), host.app.getPlayerEngineInterface().getPlaylist().getSelectedTrack().title);
		// The whole playlist must equal the favorites, not merely contain the tapped track.
		assertEquals(host.app.getFavorites(), host.app.getPlayerEngineInterface().getPlaylist().getAllTracks());
	}

	@Test
	public void aDownloadEndsWithTheFileAndCountsTheDay() throws Exception {
		love(0);
		openFavorites();
		click(R.id.btnDownload);
		host.deliverServices();
		// waitFor keeps pumping the main looper while the download runs, until the count reaches
		// 1.
		host.waitFor("download", () -> host.app.getDownloadCount() == 1);
		assertTrue(shows(R.id.btnDone));
		// The saved file's length must equal the size the media entry declares.
		assertEquals(((MediaEntity) favorites.getAdapter().getItem(0)).size, saved().length());
	}

	@Test
	public void cancellingARunningDownloadAsksFirstAndLeavesNoFile() throws Exception {
		// requested fires once the slow server has sent its first bytes; release lets it close the
		// exchange.
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			// Declares 100000 bytes but sends only 1000 and then holds, so the download stays in
			// progress until cancelled.
			exchange.sendResponseHeaders(200, 100000);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[1000]);
			body.flush();
			requested.countDown();
			try {
				// Bounded at 10 seconds, so a failing test cannot leave the handler thread blocked
				// for good.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		slow.start();
		try {
			love(0);
			// Set after setUp loaded the songs, so only requests made from here on reach the slow
			// server.
			host.pointAt("127.0.0.1:" + slow.getAddress().getPort());
			openFavorites();
			click(R.id.btnDownload);
			host.deliverServices();
			assertTrue(requested.await(10, TimeUnit.SECONDS));
			click(R.id.btnCancel);
			AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(tab.getString(R.string.alert_cancel_download), shadowOf(question).getMessage().toString());
			// Cancel only asked a question; no intent has gone to a service yet.
			assertNull(shadowOf(host.app).peekNextStartedService());
			question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.deliverServices();
			host.waitFor("cancelled", () -> shows(R.id.btnDownload));
			// Released only after the row shows btnDownload again, so the server's close cannot
			// end the download before the cancel does.
			release.countDown();
			// Neither the .part file nor the target may be left behind after a cancel.
			host.waitFor("no partial file", () -> !new File(saved() + ".part").exists());
			assertFalse(saved().exists());
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void theDailyLimitAndThePeakHoursRefuseDownloads() throws Exception {
		love(0);
		openFavorites();
		// With 0 free downloads a day the first download already breaks the limit; the message is
		// formatted with that limit.
		StoryApplication.FreeDownloadOnDay = 0;
		click(R.id.btnDownload);
		assertEquals(tab.getString(R.string.alert_download_restricted, 0),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Begin 0 to End 24 covers every hour; although the daily limit is still 0, the expected
		// message is the peak one, with {0} and {1} filled by the range ends.
		StoryApplication.FastigiumRangeEnd = 24;
		click(R.id.btnDownload);
		assertEquals(tab.getString(R.string.alert_fastigium_nodownload).replace("{0}", "0").replace("{1}", "24"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Neither refusal may queue a service intent or leave a file.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertFalse(saved().exists());
	}
}
