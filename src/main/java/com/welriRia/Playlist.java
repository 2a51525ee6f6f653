/*
 * Models a playlist and two tasks that produce one. PlaylistLoader reads a stored playlist from,
 * or writes it to, a private app file in Java serialization, the saved time first.
 * PlaylistExpander copies its own properties onto a new playlist and builds one track per index of
 * four parallel arrays. Both tasks share the Task state machine, so a cancel from another thread
 * is never overwritten by the task's own end.
 */
package com.welriRia;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: an id, a name, the properties that the playlist managers carry over when they
 * expand it, and its tracks. PlaylistLoader reads and writes it, PlaylistExpander builds its
 * expanded form from the string arrays of a built-in playlist.
 */
public class Playlist implements Serializable {

	public final String id;
	public final String name;
	public String description, category, artwork, source, author, genre, details, options;
	/**
	 * Final list that callers fill in place; a new playlist has no tracks.
	 */
	public final List<Track> tracks = new ArrayList<Track>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** One entry of a playlist, as the expand arrays give it. */
	public static class Track implements Serializable {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	/**
	 * The state that the loader and the expander share. It moves from PENDING to RUNNING to
	 * FINISHED or FAILED; CANCELLED may be set from another thread at any time, and stays.
	 */
	abstract static class Task {
		public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * volatile, so a cancel written on one thread is seen by the task's thread.
		 */
		public volatile State state = State.PENDING;

		/** Returns false, leaving the state alone, when the task was cancelled before it began. */
		boolean begin() {
			if (state == State.CANCELLED) {
				return false;
			}
			state = State.RUNNING;
			return true;
		}

		/** A running task ends in the given state; a cancelled one stays cancelled. */
		void end(State s) {
			// Only a RUNNING task moves on, so a CANCELLED state set meanwhile stays.
			if (state == State.RUNNING) {
				state = s;
			}
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Loads a playlist from, or saves one to, a private file of the app. The file holds the time
	 * it was saved and the serialized playlist.
	 */
	public static class PlaylistLoader extends Task {

		/** The time the loaded or saved file was written, in milliseconds since the epoch. */
		public long savedTimeMillis;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the named file: FileNotFoundException when there is none, IOException when it
		 * can't be read. Does nothing once cancelled.
		 */
		public void load(Context context, String filename) throws IOException {
			// When cancelled first, nothing is read and playlist keeps its earlier value.
			if (!begin()) {
				return;
			}
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
				// The long must be read before the object, the order save writes them in.
				savedTimeMillis = in.readLong();
				playlist = (Playlist) in.readObject();
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				end(State.FAILED);
				// Every failure, wrong class included, reaches the caller as IOException, after
				// the state is set to FAILED.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			end(State.FINISHED);
		}

		/** Writes the playlist to the named file, with the current time as its saved time. */
		public void save(Context context, String filename) throws IOException {
			// save goes through neither begin nor end, so it leaves the task's state as it was.
			try (ObjectOutputStream out = new ObjectOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				// The time is taken inside the try, so a failed open leaves savedTimeMillis
				// unchanged.
				savedTimeMillis = System.currentTimeMillis();
				out.writeLong(savedTimeMillis);
				out.writeObject(playlist);
			}
		}

		/** The playlist that load read, or the one that the loader was built with. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}
	}

	/**
	 * Builds the expanded form of a top-level playlist: the same id and name, the properties set
	 * on the expander, and one track per entry of the arrays.
	 */
	public static class PlaylistExpander extends Task {

		public String description, category, artwork, source, author, genre, details, options;
		private final String id;
		private final String name;
		private Playlist result;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Gives no result when an array is missing, their lengths differ, or it is cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Returns this in every case so a call can be chained into toPlaylist.
			if (!begin()) {
				return this;
			}
			// Four arrays of one length are required; with files of length 3 and titles of length
			// 2, the task ends FAILED and keeps no result.
			if (files == null || titles == null || descriptions == null || trackTypes == null
					|| titles.length != files.length || descriptions.length != files.length
					|| trackTypes.length != files.length) {
				end(State.FAILED);
				return this;
			}
			final Playlist playlist = new Playlist(id, name);
			playlist.description = description;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.source = source;
			playlist.author = author;
			playlist.genre = genre;
			playlist.details = details;
			playlist.options = options;
			// A cancel stops the loop midway; the partial playlist is kept as result, but end
			// leaves the state CANCELLED, so toPlaylist gives null.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			result = playlist;
			end(State.FINISHED);
			return this;
		}

		public void cancel() {
			// Overwrites any state, FINISHED included, so after a cancel the result is no longer
			// returned.
			state = State.CANCELLED;
		}

		/** The expanded playlist, or null when the expansion failed or was cancelled. */
		public Playlist toPlaylist() {
			return state == State.FINISHED ? result : null;
		}
	}

}
