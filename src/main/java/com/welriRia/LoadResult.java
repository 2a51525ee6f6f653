/*
 * Records only whether a playable track is a local file.
 */
package com.welriRia;

/**
 * What AudioLoader gives for a track that can be played: whether it is a local file, not a URL.
 */
final class LoadResult {
	final boolean local;

	LoadResult(boolean local) {
		this.local = local;
	}
}
