/*
 * onCreate hands the intent data to AudioLoader with a listener bound to the item; onTrackLoaded
 * then shows dialog 3, takes the wake lock and asks for the tags. The callback that answers
 * releases the lock, removes dialog 3, fills the track fields, builds the text with applyTrackInfo
 * and shows dialog 2. The static helpers here are shared with the other player activities.
 */
package com.welriRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.PowerManager;

/**
 * The player's activity: started with an audio file as its data (a path, a file: URI or an
 * http(s) URL), it loads the track and shows its track info in dialog 2. Dialog 3 shows, and a
 * partial wake lock is held, while the info is read.
 */
public class AudioplayerActivity extends Activity {
	/**
	 * Set by the load listener on status -3 or -1; never read in this class.
	 */
	String failedFileName;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackPath;
	/**
	 * False until a callback has filled the fields; dialog 2 is built only once it is true.
	 */
	boolean trackInfoAvailable;

	private String trackInfoText;
	private PowerManager.WakeLock trackInfoWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AudioLoader.loadData(this, item -> new AudioplayerActivityLoadListener(this, item));
	}

	void onTrackLoaded(AudioItem item, LoadResult result) {
		// Kept so the callbacks can let it go through releaseTrackInfoWakeLock.
		trackInfoWakeLock = showTrackInfoProgress(this);
		AudioLoader.readTrackInfo(item, result, new AudioplayerActivityTrackInfoCallback(this, item),
				new AudioplayerActivityNoMetadataTask(this, item),
				new AudioplayerActivityErrorTask(this));
	}

	/**
	 * Shows dialog 3 and holds a partial wake lock, which it gives back to be let go when the read
	 * ends. The lock times out after ten minutes, so that a read that never ends can't keep it.
	 */
	static PowerManager.WakeLock showTrackInfoProgress(Activity activity) {
		activity.showDialog(3);
		PowerManager.WakeLock wakeLock = ((PowerManager) activity.getSystemService(POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "welriRia:trackInfo");
		wakeLock.acquire(10 * 60 * 1000L);
		return wakeLock;
	}

	void releaseTrackInfoWakeLock() {
		releaseWakeLock(trackInfoWakeLock);
	}

	static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
		// Null before any read started; isHeld guards a lock that already timed out, since
		// releasing an unheld lock throws.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	void prepareTrackInfo() {
		// A managed dialog is built once and reused, so removing it makes the next showDialog(2)
		// call onCreateDialog and pick up new text.
		removeDialog(2);
	}

	void applyTrackInfo() {
		// The format string takes these six arguments in this order.
		trackInfoText = getString(R.string.audioplayer_track_info, trackTitle, trackArtist,
				trackAlbum, trackYear, trackComment, trackPath);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return createTrackInfoDialog(this, id, trackInfoAvailable, trackInfoText);
	}

	/** Dialog 3 is the progress of reading the info; dialog 2, built once it is ready, shows it. */
	static Dialog createTrackInfoDialog(Activity activity, int id, boolean ready, String text) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setMessage(activity.getString(R.string.getting_track_info));
			return dialog;
		}
		// Before the info is ready dialog 2 gets null, so showDialog(2) shows nothing.
		if (id == 2 && ready) {
			return new AlertDialog.Builder(activity).setTitle(R.string.track_info).setMessage(text)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return null;
	}
}
