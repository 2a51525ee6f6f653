/*
 * Error answer for the tag read: it leaves the owner's track fields and its dialog 2 as they were.
 */
package com.welriRia;

import android.widget.Toast;

final class Audioplayer_1590081237_23b05ff058_ErrorTask implements Runnable {
	final com.welriRia.Audioplayer_1590081237_23b05ff058 owner;
	 Audioplayer_1590081237_23b05ff058_ErrorTask(
			Audioplayer_1590081237_23b05ff058 player) {
		this.owner = player;
	}

	@Override
	public final void run() {
		// Lets the wake lock go, closes dialog 3 and shows a long toast instead of the track info
		// dialog.
		this.owner.releaseTrackInfoWakeLock();
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
