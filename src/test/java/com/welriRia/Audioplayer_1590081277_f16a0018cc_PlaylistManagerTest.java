/*
 * Runs the shared round trip against the f16a0018cc manager, whose broadcasts are the NOTIFY_
 * constants and whose playlist is reached through setLoadedPlaylist and getLoadedPlaylist. Saving,
 * loading, expanding with a save and loading again must give ROUND_TRIP and leave the status
 * FRESH.
 */
package com.welriRia;

import static com.welriRia.Audioplayer_1590081277_f16a0018cc_PlaylistManager.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class Audioplayer_1590081277_f16a0018cc_PlaylistManagerTest extends PlaylistManagerDriver {

	@Test
	public void savesLoadsExpandsAndSavesAgain() {
		listen(NOTIFY_PLAYLIST_SAVED, NOTIFY_PLAYLIST_LOADED, NOTIFY_PLAYLIST_EXPANDED, NOTIFY_ERROR);
		setLoadedPlaylist(topLevel());
		run(Audioplayer_1590081277_f16a0018cc_PlaylistManager.class,
				new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "top"));
		// Clearing the loaded playlist first means the next load is the only way it can come back.
		setLoadedPlaylist(null);
		run(Audioplayer_1590081277_f16a0018cc_PlaylistManager.class, createLoadIntent(app, "top"));
		assertLoaded(getLoadedPlaylist(), false);
		run(Audioplayer_1590081277_f16a0018cc_PlaylistManager.class,
				builtIn(new Intent(ACTION_EXPAND), EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
						EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID)
				.putExtra(EXTRA_FILENAME, "expanded").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
		// AudioService is handed the expanded playlist.
		assertLoaded(getLoadedPlaylist(), true);
		run(Audioplayer_1590081277_f16a0018cc_PlaylistManager.class, createLoadIntent(app, "expanded"));
		assertLoaded(getLoadedPlaylist(), true);
		assertEquals(ROUND_TRIP, received());
		assertEquals(PlaylistStatus.FRESH, getStatus(app));
	}

}
