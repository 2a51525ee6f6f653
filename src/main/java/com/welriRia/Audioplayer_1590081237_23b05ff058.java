/*
 * Follows AudioplayerActivity's flow and reuses its static helpers for dialog 3, the wake lock and
 * dialog creation; handleLoadResult is static and takes the activity, which its LoadListener
 * passes in. Its callbacks put the item's title in trackName and the tag title in trackTitle, and
 * applyTrackInfo formats them with this activity's own string resource.
 */
package com.welriRia;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.PowerManager;

/**
 * A version of the player's activity with its own callbacks (its LoadListener, TrackInfoCallback,
 * NoMetadataTask and ErrorTask): it loads the track of its data and shows its track info in
 * dialog 2, as AudioplayerActivity does.
 */
public class Audioplayer_1590081237_23b05ff058 extends Activity {
	String failedFileName;

	/**
	 * The item's last path segment; trackTitle holds the tag's title, or "" when there is none.
	 */
	String trackName;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackComment;
	String trackPath;
	/**
	 * Until true, createTrackInfoDialog returns null for dialog 2.
	 */
	boolean trackInfoShown;

	private String trackInfoText;
	private PowerManager.WakeLock trackInfoWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AudioLoader.loadData(this,
				item -> new Audioplayer_1590081237_23b05ff058_LoadListener(this, item));
	}

	static void handleLoadResult(Audioplayer_1590081237_23b05ff058 owner, AudioItem item,
			LoadResult result) {
		owner.trackInfoWakeLock = AudioplayerActivity.showTrackInfoProgress(owner);
		AudioLoader.readTrackInfo(item, result,
				new Audioplayer_1590081237_23b05ff058_TrackInfoCallback(owner, item),
				new Audioplayer_1590081237_23b05ff058_NoMetadataTask(owner, item),
				new Audioplayer_1590081237_23b05ff058_ErrorTask(owner));
	}

	void releaseTrackInfoWakeLock() {
		AudioplayerActivity.releaseWakeLock(this.trackInfoWakeLock);
	}

	void refreshTrackInfoDialog() {
		// Lets the next showDialog(2) rebuild the dialog with the current text.
		removeDialog(2);
	}

	void applyTrackInfo() {
		this.trackInfoText = getString(R.string.audioplayer_23b05ff058_track_info, this.trackName,
				this.trackTitle, this.trackArtist, this.trackAlbum, this.trackComment, this.trackPath);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return AudioplayerActivity.createTrackInfoDialog(this, id, this.trackInfoShown,
				this.trackInfoText);
	}
}
