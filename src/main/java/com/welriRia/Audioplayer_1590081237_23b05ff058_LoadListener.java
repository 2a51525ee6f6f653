/*
 * Binds one item to the owning activity for AudioLoader.load; both methods run on the main thread.
 */
package com.welriRia;

final class Audioplayer_1590081237_23b05ff058_LoadListener implements AudioLoader.LoadListener {
	final com.welriRia.Audioplayer_1590081237_23b05ff058 owner;
	final com.welriRia.AudioItem item;
	Audioplayer_1590081237_23b05ff058_LoadListener(
			Audioplayer_1590081237_23b05ff058 player,
			AudioItem item) {
		this.owner = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		// The static handleLoadResult shows dialog 3, takes the wake lock and starts reading the
		// tags.
		Audioplayer_1590081237_23b05ff058.handleLoadResult(this.owner, this.item, result);
	}

	@Override
	public final void onStatus(String path, int code) {
		// Only codes -3 and -1 store the path on the owner; every other status code is ignored.
		if (code == -3 || code == -1) {
			this.owner.failedFileName = path;
		}
	}
}
