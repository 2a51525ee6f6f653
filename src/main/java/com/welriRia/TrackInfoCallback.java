/*
 * Delivers the tags read from an audio file to the code that asked for them.
 */
package com.welriRia;

interface TrackInfoCallback {
	/** Gets the tags that were read, or null when the file has none of them. */
	void onTrackInfo(TrackInfo trackInfo);
}
