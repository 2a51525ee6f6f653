/*
 * Checks the load outcomes, the expand and save errors, cancellation, and the status helpers once,
 * against AudioplayerPlaylistManager. load builds a LOAD intent with a maximum age, and expand an
 * EXPAND intent with the built-in arrays. Every run sends a new manager instance one intent and
 * records the broadcasts, which each test compares as a whole list. The last test writes the
 * status straight to the manager's preferences and reads it back through the static helpers.
 */
package com.welriRia;

import static com.welriRia.AudioplayerPlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * The rules that the four playlist managers rest on, driven once, through
 * AudioplayerPlaylistManager where a manager takes part.
 */
public class PlaylistRulesTest extends PlaylistManagerDriver {

	/**
	 * The maximum age decides whether an existing file counts as stale.
	 */
	private static Intent load(String filename, long maxAgeMillis) {
		return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
	}

	private static Intent expand() {
		return builtIn(new Intent(ACTION_EXPAND), EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
				EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID);
	}

	@Test
	public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
		listen(BCAST_PLAYLIST_LOADED, BCAST_PLAYLIST_NOT_LOADED, BCAST_ERROR);
		new Playlist.PlaylistLoader(topLevel()).save(app, "top");
		try (OutputStream out = app.openFileOutput("unreadable", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		// After 10 ms the saved file is older than 1 ms, so a 1 ms limit reports STALE, while -1
		// and no limit both load it.
		Thread.sleep(10);
		run(AudioplayerPlaylistManager.class, load("top", 1));
		run(AudioplayerPlaylistManager.class, load("top", -1));
		run(AudioplayerPlaylistManager.class, new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "top"));
		run(AudioplayerPlaylistManager.class, createLoadIntent(app, "missing"));
		run(AudioplayerPlaylistManager.class, createLoadIntent(app, "unreadable"));
		// An empty filename gives ERROR rather than PLAYLIST_NOT_LOADED; the empty value is why
		// "ERROR  ERROR_LOADING" has two spaces.
		run(AudioplayerPlaylistManager.class, createLoadIntent(app, ""));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED top STALE", "PLAYLIST_LOADED top p1",
				"PLAYLIST_LOADED top p1", "PLAYLIST_NOT_LOADED missing NOT_FOUND",
				"PLAYLIST_NOT_LOADED unreadable ERROR_LOADING", "ERROR  ERROR_LOADING"), received());
	}

	@Test
	public void expandAndSaveReportErrors() {
		listen(BCAST_PLAYLIST_EXPANDED, BCAST_PLAYLIST_SAVED, BCAST_ERROR);
		setCurrentPlaylist(null);
		// With no current playlist, EXPAND fails with ERROR_EXPANDING and its broadcast carries no
		// filename or id.
		run(AudioplayerPlaylistManager.class, new Intent(ACTION_EXPAND));
		run(AudioplayerPlaylistManager.class, new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "top"));
		setCurrentPlaylist(topLevel());
		// Four track types against two files.
		run(AudioplayerPlaylistManager.class,
				expand().putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.emailAddressTypes));
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR top ERROR_SAVING",
				"ERROR p1 ERROR_EXPANDING"), received());
	}

	@Test
	public void cancelStopsLoadsAndExpansions() throws Exception {
		listen(BCAST_PLAYLIST_LOADED, BCAST_PLAYLIST_EXPANDED, BCAST_ERROR);
		new Playlist.PlaylistLoader(topLevel()).save(app, "top");
		setCurrentPlaylist(topLevel());
		// One instance takes the CANCEL first, then a load and an expansion queued behind it; both
		// later requests report being cancelled, so the cancel still holds for intents handled
		// after it.
		await(run(AudioplayerPlaylistManager.class, new Intent(ACTION_CANCEL))
				.withIntent(createLoadIntent(app, "top")).startCommand(0, 2)
				.withIntent(expand()).startCommand(0, 3));
		assertEquals(Arrays.asList("ERROR top CANCELLED_LOADING", "ERROR p1 CANCELLED_EXPANDING"),
				received());

		// CANCELLED, set on the loader or the expander from another thread, stops them.
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Setting the state directly stands for a cancel arriving from another thread before the
		// load starts.
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		loader.load(app, "missing");
		assertTrue(loader.isCancelled());
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Top");
		expander.cancel();
		final String[] two = { "a", "b" };
		// A cancelled expander returns no playlist even when all four arrays agree in length.
		assertNull(expander.expand(two, two, two, two).toPlaylist());
		assertTrue(expander.isCancelled());
	}

	@Test
	public void statusHelpersReportTheLastStatus() {
		// Before any status is written, the helper reports UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, getStatus(app));
		final SharedPreferences prefs = app.getSharedPreferences(PREFS_MANAGER, Context.MODE_PRIVATE);
		final StringBuilder seen = new StringBuilder();
		for (PlaylistStatus status : new PlaylistStatus[] { PlaylistStatus.LOADING,
				PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED }) {
			// commit() writes at once, so getStatus reads the new value on the next line.
			prefs.edit().putString(PREF_STATUS, status.name()).commit();
			seen.append(getStatus(app)).append(' ').append(isExpanding(app)).append(' ')
					.append(isLoadingOrExpanding(app)).append(' ').append(isSavingOrExpanding(app))
					.append(';');
		}
		// Each entry reads status, isExpanding, isLoadingOrExpanding, isSavingOrExpanding: only
		// EXPANDING is in all three groups, SAVED in none.
		assertEquals("LOADING false true false;EXPANDING true true true;SAVING false false true;"
				+ "SAVED false false false;", seen.toString());
	}

}
