/*
 * Posted by AudioLoader.readTrackInfo on the main thread when reading a local file's tags throws.
 */
package com.welriRia;

import android.widget.Toast;

// Error
final class AudioplayerActivityErrorTask implements Runnable {
	final AudioplayerActivity activity;

	AudioplayerActivityErrorTask(AudioplayerActivity activity) {
		this.activity = activity;
	}

	/**
	 * On error this lets the wake lock go, closes the loading dialog and shows a toast. Track
	 * fields and trackInfoAvailable are left unchanged.
	 */
	@Override
	public final void run() {
		activity.releaseTrackInfoWakeLock();
		// Cancel possible loading info dialog
		activity.removeDialog(3);
		// No dialog 2 follows, so this toast is the only answer.
		Toast.makeText(
			activity, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
