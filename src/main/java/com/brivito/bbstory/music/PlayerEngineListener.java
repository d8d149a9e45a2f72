package com.brivito.bbstory.music;

import com.brivito.bbstory.model.MediaEntity;

/**
 * Told of each playback event. Positions and durations are in seconds.
 */
public interface PlayerEngineListener {
	void onTrackChanged(MediaEntity media);

	boolean onTrackStart();

	void onTrackProgress(int currentSeconds, int durationSeconds);

	void onTrackBuffering(int percent);

	void onTrackPause();

	void onTrackStop();

	void onTrackStreamError(int stringResId);
}
