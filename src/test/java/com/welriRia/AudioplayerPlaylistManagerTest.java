/*
 * Runs the shared round trip against AudioplayerPlaylistManager: save the top-level playlist,
 * clear it and load it back, expand it from the built-in arrays and save the result, then load
 * that. The recorded broadcasts must equal ROUND_TRIP and the stored status must end as FRESH.
 */
package com.welriRia;

import static com.welriRia.AudioplayerPlaylistManager.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class AudioplayerPlaylistManagerTest extends PlaylistManagerDriver {

	@Test
	public void savesLoadsExpandsAndSavesAgain() {
		listen(BCAST_PLAYLIST_SAVED, BCAST_PLAYLIST_LOADED, BCAST_PLAYLIST_EXPANDED, BCAST_ERROR);
		setCurrentPlaylist(topLevel());
		run(AudioplayerPlaylistManager.class, new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "top"));
		// With the current playlist cleared, only the load can put it back, so the assertion below
		// proves the file was read.
		setCurrentPlaylist(null);
		run(AudioplayerPlaylistManager.class, createLoadIntent(app, "top"));
		assertLoaded(getCurrentPlaylist(), false);
		run(AudioplayerPlaylistManager.class, builtIn(new Intent(ACTION_EXPAND), EXTRA_FILES_RES_ID,
				EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID)
				.putExtra(EXTRA_FILENAME, "expanded").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
		// AudioService is handed the expanded playlist.
		assertLoaded(getCurrentPlaylist(), true);
		run(AudioplayerPlaylistManager.class, createLoadIntent(app, "expanded"));
		assertLoaded(getCurrentPlaylist(), true);
		assertEquals(ROUND_TRIP, received());
		assertEquals(PlaylistStatus.FRESH, getStatus(app));
	}

}
