/*
 * Runs the shared round trip against the 2292963a89 manager, whose constants carry BROADCAST_
 * names and whose actions are the prefix from getActionPrefix() followed by "action.SAVE" or
 * "action.EXPAND". It saves the top-level playlist, reloads it, expands and saves it, reloads
 * again, and must produce ROUND_TRIP and end with FRESH status.
 */
package com.welriRia;

import static com.welriRia.Audioplayer_1590081237_2292963a89_PlaylistManager.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class Audioplayer_1590081237_2292963a89_PlaylistManagerTest extends PlaylistManagerDriver {

	@Test
	public void savesLoadsExpandsAndSavesAgain() {
		listen(BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED,
				BROADCAST_ERROR);
		setCurrentPlaylist(topLevel());
		run(Audioplayer_1590081237_2292963a89_PlaylistManager.class,
				new Intent(getActionPrefix() + "action.SAVE").putExtra(EXTRA_FILENAME, "top"));
		setCurrentPlaylist(null);
		run(Audioplayer_1590081237_2292963a89_PlaylistManager.class, createLoadIntent(app, "top"));
		assertLoaded(getCurrentPlaylist(), false);
		run(Audioplayer_1590081237_2292963a89_PlaylistManager.class,
				builtIn(new Intent(getActionPrefix() + "action.EXPAND"), EXTRA_FILES_RES_ID,
						EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID)
				.putExtra(EXTRA_FILENAME, "expanded").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
		// AudioService is handed the expanded playlist.
		assertLoaded(getCurrentPlaylist(), true);
		run(Audioplayer_1590081237_2292963a89_PlaylistManager.class, createLoadIntent(app, "expanded"));
		assertLoaded(getCurrentPlaylist(), true);
		assertEquals(ROUND_TRIP, received());
		assertEquals(PlaylistStatus.FRESH, getStatus(app));
	}

}
