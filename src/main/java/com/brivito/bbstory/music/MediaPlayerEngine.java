/*
 * Drives one MediaPlayer at a time through the PlayerEngine contract. next, prev, skipTo and play
 * move or read the playlist selection and call start, which releases the old player, picks the
 * local file or the URL and prepares asynchronously. Once prepared, resume starts sound and a
 * once-a-second progress callback on the main looper; pause, release and errors remove that
 * callback. The prepared flag guards every call that needs a prepared player, and each listener
 * call is skipped while no listener is set.
 */
package com.brivito.bbstory.music;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.brivito.bbstory.model.MediaEntity;
import com.brivito.bbstory.model.Playlist;
import com.brivito.bbstory.ui.StoryApplication;
import com.brivito.bbstory.ui.TabPlaying;
import com.brivito.bbstory.util.FileUtils;
import com.brivito.bbstory.util.Utility;
import com.mutouren.guaierge.R;

/**
 * Plays the selected track of the open playlist with MediaPlayer: its downloaded file under
 * Utility.APP_DIR when there is one, else its URL. At a track's end the next one plays, or the
 * same one again while TabPlaying.isloop is set.
 */
public class MediaPlayerEngine implements PlayerEngine {
	/**
	 * Main-looper handler; the progress runnable is posted and removed only through it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private PlayerEngineListener listener;
	private StreamProxy proxy;
	private MediaPlayer player;
	/**
	 * The track last started; play compares the selection with it by identity to tell a resume
	 * from a new track.
	 */
	private MediaEntity current;
	/**
	 * True only between onPrepared and the next release; getCurrSeconds, isPlaying and seekTo
	 * check it before touching the player.
	 */
	private boolean prepared;
	private boolean local;

	/**
	 * Reports position and length in whole seconds (95000 ms gives 95), then reposts itself one
	 * second later until removeCallbacks stops it.
	 */
	private final Runnable progress = new Runnable() {
		@Override
		public void run() {
			if (listener != null)
				listener.onTrackProgress(getCurrSeconds(), player.getDuration() / 1000);
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * A null track, as from an empty playlist, returns before release, so whatever is playing
	 * keeps playing.
	 */
	private void start(MediaEntity track) {
		if (track == null)
			return;
		// Releasing first drops the old player and its progress callback, so only the newest
		// player is kept.
		release();
		current = track;
		if (listener != null)
			listener.onTrackChanged(track);
		String localPath = Utility.APP_DIR + FileUtils.getFileName(track.url);
		// When the file named after the URL exists under APP_DIR it is played instead of streaming
		// the URL.
		local = FileUtils.isFileExist(localPath);
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				resume();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (TabPlaying.isloop)
					start(current);
				else
					next();
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (listener != null)
					listener.onTrackBuffering(percent);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion, which would advance to the next track.
				streamError();
				return true;
			}
		});
		// setDataSource can throw for a bad path or URL; that failure takes the same streamError
		// path as a playback error.
		try {
			player.setDataSource(local ? localPath : track.url);
			player.prepareAsync();
		} catch (Exception e) {
			Utility.printStackTrace(e);
			streamError();
		}
	}

	/**
	 * Runs only on a prepared player. Posting progress at once gives the listener a first position
	 * without waiting a second.
	 */
	private void resume() {
		player.start();
		handler.post(progress);
		if (listener != null)
			listener.onTrackStart();
	}

	private void streamError() {
		release();
		if (listener != null)
			listener.onTrackStreamError(R.string.error_NetWorkErr);
	}

	/**
	 * Also works with no player, then only clearing the callback and the flag.
	 */
	private void release() {
		handler.removeCallbacks(progress);
		if (player != null)
			player.release();
		player = null;
		prepared = false;
	}

	@Override
	public int getCurrSeconds() {
		// Milliseconds are truncated, so 1999 ms reads as 1.
		return prepared ? player.getCurrentPosition() / 1000 : 0;
	}

	@Override
	public Playlist getPlaylist() {
		return playlist;
	}

	@Override
	public int getProxyPort() {
		return StoryApplication.PROXY_PORT;
	}

	@Override
	public StreamProxy getProxyServer() {
		return proxy;
	}

	@Override
	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	@Override
	public boolean isPlayingLocal() {
		// Stays true through a pause, as it depends only on a player existing and the last track's
		// file having been found locally.
		return player != null && local;
	}

	@Override
	public void next() {
		// Always restarts, so in a one-track list the same track starts again from the beginning.
		if (playlist != null) {
			playlist.selectNext();
			start(playlist.getSelectedTrack());
		}
	}

	@Override
	public void openPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	@Override
	public void pause() {
		if (isPlaying()) {
			player.pause();
			handler.removeCallbacks(progress);
			if (listener != null)
				listener.onTrackPause();
		}
	}

	/** Resumes the paused track, or starts the selected one when another or none is loaded. */
	@Override
	public void play() {
		MediaEntity track = playlist == null ? null : playlist.getSelectedTrack();
		// A paused, prepared player resumes. One still preparing is left alone, since onPrepared
		// will start it.
		if (player == null || track != current)
			start(track);
		else if (prepared && !player.isPlaying())
			resume();
	}

	@Override
	public void prev() {
		if (playlist != null) {
			playlist.selectPrev();
			start(playlist.getSelectedTrack());
		}
	}

	@Override
	public void seekTo(int position) {
		// The position is in seconds; before preparation the seek is dropped, not queued.
		if (prepared)
			player.seekTo(position * 1000);
	}

	@Override
	public void setListener(PlayerEngineListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProxyServer(StreamProxy proxyService) {
		proxy = proxyService;
	}

	@Override
	public void skipTo(int position) {
		if (playlist != null) {
			// An out-of-range position keeps the old selection, so that track restarts.
			playlist.select(position);
			start(playlist.getSelectedTrack());
		}
	}

	@Override
	public void stop() {
		// Unlike pause, this clears current, so the next play starts the selected track from the
		// beginning.
		release();
		current = null;
		if (listener != null)
			listener.onTrackStop();
	}

	@Override
	public boolean useProxy() {
		return proxy != null;
	}
}
