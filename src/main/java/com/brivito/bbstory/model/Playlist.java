package com.brivito.bbstory.model;

import java.util.List;

/**
 * The tracks the player steps through, and which of them is selected.
 */
public class Playlist {
	private List<MediaEntity> tracks;
	private int selected = 0;

	public Playlist(List<MediaEntity> tracks) {
		this.tracks = tracks;
	}

	public List<MediaEntity> getAllTracks() {
		return tracks;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public MediaEntity getSelectedTrack() {
		return selected < tracks.size() ? tracks.get(selected) : null;
	}

	/** An index outside the list leaves the selection as it is. */
	public void select(int index) {
		if (index >= 0 && index < tracks.size())
			selected = index;
	}

	/** Selects the next track, the first one after the last. */
	public void selectNext() {
		if (tracks.size() > 0)
			selected = (selected + 1) % tracks.size();
	}

	/** Selects the previous track, the last one before the first. */
	public void selectPrev() {
		if (tracks.size() > 0)
			selected = (selected - 1 + tracks.size()) % tracks.size();
	}

	public int size() {
		return tracks.size();
	}
}
