/*
 * A plain holder passed from AudioLoader.loadData to the listeners and callbacks.
 */
package com.welriRia;

/**
 * A track for the player: its title (the last segment of its path) and its path (a local file's
 * path, or a URL).
 */
final class AudioItem {
	String title;
	String path;
}
