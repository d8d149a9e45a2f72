/*
 * Robolectric tests of the playing tab and the player engine. Host makes every MediaPlayer source
 * one minute long, so runFor, which advances the main looper's clock, moves through whole tracks
 * in virtual time. tapASong browses to 经典儿歌 / 动物儿歌, taps the first song and waits until the engine
 * plays. tearDown clears the static TabPlaying.isloop, so a loop left on does not carry into the
 * next test.
 */
package com.brivito.bbstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivito.bbstory.music.PlayerEngine;
import com.brivito.bbstory.ui.MainTabs;
import com.brivito.bbstory.ui.TabPlaying;
import com.mutouren.guaierge.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayingTest {
	private Host host;
	private MainTabs tabs;
	private TabPlaying tab;
	private PlayerEngine engine;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		engine = host.app.getPlayerEngineInterface();
		tabs = host.launch();
	}

	@After
	public void tearDown() {
		TabPlaying.isloop = false;
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	private void runFor(int seconds) {
		// idleFor advances the looper clock and runs all work due in that span, so minutes pass at
		// once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String playing() {
		return engine.getPlaylist().getSelectedTrack().title;
	}

	/** Opens 经典儿歌 / 动物儿歌 in the category tab and taps its first song. */
	private void tapASong() throws Exception {
		ListView list = host.openSongs(tabs, "经典儿歌", "动物儿歌");
		list.performItemClick(null, 0, 0);
		// The tap switched tabs, so the current activity is now the playing tab.
		tab = (TabPlaying) tabs.getCurrentActivity();
		// The tap only queues startService intents; deliverServices runs them so playback can
		// start.
		host.deliverServices();
		host.waitFor("playback", engine::isPlaying);
	}

	@Test
	public void aSongTappedInTheCategoryTabPlaysInThePlayingTab() throws Exception {
		tapASong();
		assertEquals(String.valueOf(R.id.radio_playing), tabs.getTabHost().getCurrentTabTag());
		assertEquals("动物儿歌", text(R.id.labTitle));
		runFor(3);
		// The 60000 ms Host gives every source, shown as mm:ss.
		assertEquals("01:00", text(R.id.labDurable));
		// 3 seconds of looper time may show as 00:02 or 00:03, depending on when counting began.
		assertTrue(text(R.id.labPlayedTime).matches("00:0[23]"));
		assertEquals(3, Host.titles((ListView) tab.findViewById(R.id.listView1)).size());
	}

	@Test
	public void controlsActOnPlayback() throws Exception {
		tapASong();
		String first = playing();
		tab.findViewById(R.id.cbxPlayAndPause).performClick();
		assertFalse(engine.isPlaying());
		tab.findViewById(R.id.cbxPlayAndPause).performClick();
		assertTrue(engine.isPlaying());

		runFor(1);
		SeekBar seekBar = (SeekBar) tab.findViewById(R.id.SeekBar01);
		SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(seekBar);
		seekBar.setProgress(30);
		seek.onStopTrackingTouch(seekBar);
		runFor(1);
		// 1 second played, a seek to 30, then 1 more second gives 31, so the seek bar's progress
		// counts seconds.
		assertEquals(31, engine.getCurrSeconds());

		tab.findViewById(R.id.btnNext).performClick();
		host.idle();
		// From index 0, next gives 1; two prev steps then give 0 and 2, so prev wraps from the
		// first to the last of the three tracks.
		assertEquals(1, engine.getPlaylist().getSelectedIndex());
		tab.findViewById(R.id.btnPrev).performClick();
		tab.findViewById(R.id.btnPrev).performClick();
		host.idle();
		assertEquals(2, engine.getPlaylist().getSelectedIndex());
		assertTrue(engine.isPlaying());

		tab.findViewById(R.id.btn_loop).performClick();
		// 62 seconds passes the 60-second end; with loop on, the track at index 2 plays again.
		runFor(62);
		assertEquals(2, engine.getPlaylist().getSelectedIndex());
		assertTrue(engine.isPlaying());
		tab.findViewById(R.id.btn_loop).performClick();
		runFor(62);
		// With loop off, the end of the last track moves on to the first one, so the playlist
		// wraps.
		assertEquals(first, playing());
		assertTrue(engine.isPlaying());
	}

	@Test
	public void hotSongsFillTheListAndPlay() throws Exception {
		tabs.switchTab(R.id.radio_playing);
		tab = (TabPlaying) tabs.getCurrentActivity();
		ListView list = (ListView) tab.findViewById(R.id.listView1);
		// Opening the playing tab with nothing chosen is expected to list 4 hot songs and play the
		// first of them.
		host.waitFor("hot songs", () -> Host.titles(list).size() == 4);
		host.deliverServices();
		host.waitFor("playback", engine::isPlaying);
		assertEquals(Host.titles(list).get(0), playing());
	}

	@Test
	public void sleepTimerStopsPlaybackAndAnotherChoiceCancelsIt() throws Exception {
		tapASong();
		tab.findViewById(R.id.btnSleep).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		tab.findViewById(R.id.btnSleep).performClick();
		// Choosing item 4 must cancel item 0's timer, which the later steps show would fire within
		// 11 minutes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		runFor(11 * 60);
		assertTrue(engine.isPlaying());
		tab.findViewById(R.id.btnSleep).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		runFor(9 * 60);
		assertTrue(engine.isPlaying());
		// Item 0 stops playback between 9 and 10 minutes plus a second after being chosen, and the
		// played time resets to 00:00.
		runFor(61);
		assertFalse(engine.isPlaying());
		assertEquals("00:00", text(R.id.labPlayedTime));
	}
}
