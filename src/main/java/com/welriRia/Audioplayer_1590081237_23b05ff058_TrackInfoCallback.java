/*
 * Answer with the tags read from a local file, or null when all were empty; it fills the owner's
 * fields and shows dialog 2.
 */
package com.welriRia;

final class Audioplayer_1590081237_23b05ff058_TrackInfoCallback implements TrackInfoCallback {
	final com.welriRia.Audioplayer_1590081237_23b05ff058 owner;
	final com.welriRia.AudioItem item;
	Audioplayer_1590081237_23b05ff058_TrackInfoCallback(
			Audioplayer_1590081237_23b05ff058 player,
			AudioItem item) {
		this.owner = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the wake lock let go before dialog 2 is shown. When
		// info is null, title, artist and album become empty strings.
		this.owner.removeDialog(3);
		this.owner.releaseTrackInfoWakeLock();
		// The item's last path segment, the file name for a local path.
		this.owner.trackName = this.item.title;
		if (info != null) {
			this.owner.trackTitle = info.title;
			this.owner.trackArtist = info.artist;
			this.owner.trackAlbum = info.album;
		} else {
			this.owner.trackTitle = "";
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
		}
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		this.owner.applyTrackInfo();
		this.owner.trackInfoShown = true;
		// Removed after the text is built and right before showing, so dialog 2 is created anew
		// with it.
		this.owner.refreshTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
