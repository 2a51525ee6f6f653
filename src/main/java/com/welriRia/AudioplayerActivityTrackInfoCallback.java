/*
 * Receives on the main thread the tags AudioLoader read from a local file, or null when all were
 * empty, and shows them in dialog 2.
 */
package com.welriRia;

final class AudioplayerActivityTrackInfoCallback implements TrackInfoCallback {
	final AudioplayerActivity activity;
	final AudioItem audioItem;

	AudioplayerActivityTrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Cancel possible loading info dialog
		activity.removeDialog(3);

		activity.releaseTrackInfoWakeLock();

		// For a local file this is its last path segment, e.g. "a.mp3" for "/sdcard/a.mp3".
		activity.trackTitle = audioItem.title;

		// A null trackInfo leaves artist, album and year empty rather than keeping the previous
		// track's values.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		// The comment is always cleared. Title and path come from the audio item, not from the
		// metadata.
		activity.trackComment = "";
		activity.trackPath = audioItem.path;

		activity.applyTrackInfo();

		// Set only after applyTrackInfo has run on the new fields.
		activity.trackInfoAvailable = true;

		// sets up dialog box
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}

}
