/*
 * Runs the shared round trip against the 23b05ff058 manager, which names its extras without the
 * EXTRA_ prefix and keeps its playlist behind setLoadedPlaylist and getLoadedPlaylist. The same
 * five broadcasts and the final FRESH status are expected as for the other managers.
 */
package com.welriRia;

import static com.welriRia.Audioplayer_1590081237_23b05ff058_PlaylistManager.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class Audioplayer_1590081237_23b05ff058_PlaylistManagerTest extends PlaylistManagerDriver {

	@Test
	public void savesLoadsExpandsAndSavesAgain() {
		// Only the broadcast names are joined to the action prefix; the SAVE and EXPAND intents
		// below use this manager's constants as they stand.
		listen(getActionPrefix() + PLAYLIST_SAVED, getActionPrefix() + PLAYLIST_LOADED,
				getActionPrefix() + PLAYLIST_EXPANDED, getActionPrefix() + ERROR);
		setLoadedPlaylist(topLevel());
		run(Audioplayer_1590081237_23b05ff058_PlaylistManager.class,
				new Intent(SAVE).putExtra(FILENAME, "top"));
		setLoadedPlaylist(null);
		run(Audioplayer_1590081237_23b05ff058_PlaylistManager.class, createLoadIntent(app, "top"));
		assertLoaded(getLoadedPlaylist(), false);
		run(Audioplayer_1590081237_23b05ff058_PlaylistManager.class,
				builtIn(new Intent(EXPAND), FILES_RES, TITLES_RES, DESCRIPTIONS_RES, TRACK_TYPES_RES)
				.putExtra(FILENAME, "expanded").putExtra(SAVE_AFTER_EXPANDING, true));
		// AudioService is handed the expanded playlist.
		assertLoaded(getLoadedPlaylist(), true);
		run(Audioplayer_1590081237_23b05ff058_PlaylistManager.class, createLoadIntent(app, "expanded"));
		assertLoaded(getLoadedPlaylist(), true);
		assertEquals(ROUND_TRIP, received());
		assertEquals(PlaylistStatus.FRESH, getStatus(app));
	}

}
