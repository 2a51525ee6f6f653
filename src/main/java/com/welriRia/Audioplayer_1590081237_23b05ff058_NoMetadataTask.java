/*
 * Answer posted when the item's path is a URL: dialog 2 then shows only the name and path.
 */
package com.welriRia;

final class Audioplayer_1590081237_23b05ff058_NoMetadataTask implements Runnable {
	final com.welriRia.Audioplayer_1590081237_23b05ff058 owner;
	final com.welriRia.AudioItem item;
	Audioplayer_1590081237_23b05ff058_NoMetadataTask(
			Audioplayer_1590081237_23b05ff058 player,
			AudioItem item) {
		this.owner = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the same dialog 2 as the track info callback but with empty metadata. Here the
		// dialog is refreshed before the fields are set.
		this.owner.removeDialog(3);
		this.owner.releaseTrackInfoWakeLock();
		this.owner.refreshTrackInfoDialog();
		// No tags were read, so the name comes from the item and trackTitle stays empty.
		this.owner.trackName = this.item.title;
		this.owner.trackTitle = "";
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		this.owner.applyTrackInfo();
		// Set before showDialog(2), which otherwise gets null from createTrackInfoDialog.
		this.owner.trackInfoShown = true;
		this.owner.showDialog(2);
	}
}
