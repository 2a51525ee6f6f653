/*
 * Posted by AudioLoader.readTrackInfo when the item's path is a URL, so no tags are read.
 */
package com.welriRia;

/**
 * This fallback runs with no metadata: title and path come from the item, and artist, album, year
 * and comment are empty.
 */
final class AudioplayerActivityNoMetadataTask implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem audioItem;

	AudioplayerActivityNoMetadataTask(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		// Cancel possible loading info dialog
		activity.removeDialog(3);
		// The wake lock is released here too, as in the metadata callback.
		activity.releaseTrackInfoWakeLock();
		// sets up dialog box
		activity.prepareTrackInfo();
		// The last path segment of the URL, set in loadData.
		activity.trackTitle = audioItem.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackPath = audioItem.path;

		activity.applyTrackInfo();

		// Set before showDialog(2), since createTrackInfoDialog returns null for dialog 2 while
		// this is false.
		activity.trackInfoAvailable = true;

		activity.showDialog(2);
	}
}
