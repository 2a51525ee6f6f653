/*
 * Tag strings read from a local audio file.
 */
package com.welriRia;

/**
 * The tags of a local audio file, each empty when the file lacks it.
 */
final class TrackInfo {
	String title;
	String artist;
	String album;
	String year;
	String genre;
}
