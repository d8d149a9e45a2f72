package com.brivito.bbstory.ui;

/**
 * Told when an AutoImageView shows its image: isDownloaded is true when it came from the cache,
 * false when it has just been downloaded.
 */
public interface OnImageDownloadedListener {
	void OnImageDownloaded(String imageUrl, String localPath, boolean isDownloaded);
}
