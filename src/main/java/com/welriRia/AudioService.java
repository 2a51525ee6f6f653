/*
 * Holds one static playlist reference that both callbacks replace, so the last call wins.
 */
package com.welriRia;

/**
 * The audio service as the playlist managers reach it: it keeps the playlist it was last handed.
 */
final class AudioService {

	/** Written on the managers' worker threads, hence volatile. */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist p) {
		playlist = p;
	}

	static void onPlaylistExpanded(Playlist p) {
		playlist = p;
	}

}
