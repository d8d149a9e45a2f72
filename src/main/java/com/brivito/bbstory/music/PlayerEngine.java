/*
 * The contract the player service and screens use for playback: navigating the playlist selection,
 * transport control, one event listener and an optional stream proxy.
 */
package com.brivito.bbstory.music;

import com.brivito.bbstory.model.Playlist;

/**
 * Playback of a playlist. Seconds are the unit of every position.
 */
public interface PlayerEngine {
	int getCurrSeconds();

	Playlist getPlaylist();

	int getProxyPort();

	StreamProxy getProxyServer();

	boolean isPlaying();

	boolean isPlayingLocal();

	void next();

	void openPlaylist(Playlist playlist);

	void pause();

	void play();

	void prev();

	void seekTo(int position);

	void setListener(PlayerEngineListener listener);

	void setProxyServer(StreamProxy proxyService);

	void skipTo(int position);

	void stop();

	boolean useProxy();
}
