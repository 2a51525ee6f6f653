/*
 * Subclasses call listen before anything else and then run one intent at a time; run builds a
 * fresh service, gives it start id 1, and await drains its worker and then the main looper so
 * every broadcast is recorded before assertions. topLevel and builtIn provide the inputs,
 * assertLoaded checks what AudioService was handed, and received flattens the recorded broadcasts
 * into the lines compared with ROUND_TRIP. The broadcast list lives as long as the test, so it
 * gathers every run in order.
 */
package com.welriRia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Plays the system's part for the playlist managers' tests: starts a manager with an intent,
 * waits for its worker thread, and records the local broadcasts it sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistManagerDriver {

	protected final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	/** Records the local broadcasts with these actions. */
	protected void listen(String... actions) {
		final IntentFilter filter = new IntentFilter();
		// The default category is added so that broadcasts carrying it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Starts a new service with the intent and waits until it has handled it. */
	protected <T extends IntentService> ServiceController<T> run(Class<T> cls, Intent intent) {
		// Each run builds a new manager instance, so nothing kept in an instance's fields carries
		// from one run to the next.
		return await(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
	}

	/** Waits for the service's worker to handle what it was handed, then delivers the broadcasts. */
	protected <T extends IntentService> ServiceController<T> await(ServiceController<T> service) {
		// mServiceLooper is read by reflection because it is the IntentService's worker looper;
		// idling it runs every intent handed over so far.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		// Local broadcasts reach the receiver only when the main looper runs, so this comes after
		// the worker has finished.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Puts the built-in playlist's four array ids into an EXPAND intent under the given extras. */
	protected static Intent builtIn(Intent expand, String files, String titles, String descriptions,
			String trackTypes) {
		// The ids of the four built-in string arrays go in as int extras under whichever keys the
		// manager uses.
		return expand.putExtra(files, R.array.playlist_files).putExtra(titles, R.array.playlist_titles)
				.putExtra(descriptions, R.array.playlist_descriptions)
				.putExtra(trackTypes, R.array.playlist_track_types);
	}

	/** A top-level playlist, with each property set and no tracks. */
	protected static Playlist topLevel() {
		// The id "p1" and name "Top" are what assertLoaded and the received lines look for.
		final Playlist playlist = new Playlist("p1", "Top");
		playlist.description = "description";
		playlist.category = "category";
		playlist.artwork = "artwork";
		playlist.source = "source";
		playlist.author = "author";
		playlist.genre = "genre";
		playlist.details = "details";
		playlist.options = "options";
		return playlist;
	}

	/**
	 * Checks a loaded playlist that AudioService was handed: the top-level one with every property,
	 * or the expanded one with the properties that all managers carry over and the built-in tracks.
	 */
	protected static void assertLoaded(Playlist playlist, boolean expanded) {
		// The playlist read back must equal the static one on AudioService, which shows it was
		// handed over.
		assertEquals(playlist, AudioService.playlist);
		// Id, name, description and artwork are checked in both cases, since every manager keeps
		// them through an expansion.
		assertEquals("p1 Top description artwork", playlist.id + " " + playlist.name + " "
				+ playlist.description + " " + playlist.artwork);
		if (!expanded) {
			// The trailing 0 is the track count: the top-level playlist was saved with no tracks.
			assertEquals(Arrays.asList("category", "source", "author", "genre", "details", "options", 0),
					Arrays.asList(playlist.category, playlist.source, playlist.author, playlist.genre,
							playlist.details, playlist.options, playlist.tracks.size()));
		} else {
			assertEquals(2, playlist.tracks.size());
			// Index 1 is the second of the two tracks built from the built-in arrays.
			final Playlist.Track track = playlist.tracks.get(1);
			assertEquals("track_2.mp3 Second track The second built-in track audio",
					track.file + " " + track.title + " " + track.description + " " + track.trackType);
		}
	}

	/** The broadcasts received: each action's last word, then its extras' values in key order. */
	protected List<String> received() {
		final List<String> lines = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			final Bundle extras = intent.getExtras();
			// The action's last word is what follows its last dot, such as PLAYLIST_SAVED.
			final StringBuilder line = new StringBuilder(
					intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			// Sorting the keys makes each line independent of the bundle's order, so
			// "PLAYLIST_LOADED top p1" always lists its values the same way.
			for (String key : new TreeSet<String>(extras.keySet())) {
				line.append(' ').append(extras.get(key));
			}
			lines.add(line.toString());
		}
		return lines;
	}

	/** The broadcasts of the save, load, expand-and-save, load round trip. */
	protected static final List<String> ROUND_TRIP = Arrays.asList("PLAYLIST_SAVED top",
			"PLAYLIST_LOADED top p1", "PLAYLIST_EXPANDED p1", "PLAYLIST_SAVED expanded",
			"PLAYLIST_LOADED expanded p1");

}
