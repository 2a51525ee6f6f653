/*
 * Made per item in AudioplayerActivity.onCreate; AudioLoader.load calls it on the main thread with
 * onLoaded or onStatus.
 */
package com.welriRia;

/**
 * This load listener is bound to one audio item, which goes back to the activity along with the
 * result.
 */
final class AudioplayerActivityLoadListener implements AudioLoader.LoadListener {
	final AudioplayerActivity activity;
	final AudioItem audioItem;

	AudioplayerActivityLoadListener(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void onStatus(String fileName, int error) {
		// Only error codes -3 and -1 record the file name. Any other code is ignored here.
		if (error == -3 || error == -1) {
			activity.failedFileName = fileName;
		}
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		// Hands the item back, so the activity can read its tags.
		activity.onTrackLoaded(audioItem, loadResult);
	}
}
