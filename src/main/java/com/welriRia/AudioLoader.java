/*
 * Each step runs as a Supplier on a new worker thread and returns a Runnable, which onWorker posts
 * to the main looper, so listeners never run on the worker. load checks a local file and calls
 * onLoaded or onStatus; readTrackInfo then ends in one of callback, noMetadata or error.
 */
package com.welriRia;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Loads the player's tracks and reads their tags, off the main thread; every answer comes on the
 * main thread.
 */
final class AudioLoader {

	interface LoadListener {
		void onLoaded(LoadResult result);

		/** -3: the local file does not exist; -1: it can't be opened for reading. */
		void onStatus(String path, int code);
	}

	/**
	 * Loads the track of an activity's data (a path, a file: URI or an http(s) URL), if it has one,
	 * with the listener made for its item.
	 */
	static void loadData(Activity activity, Function<AudioItem, LoadListener> listenerFor) {
		Uri data = activity.getIntent().getData();
		if (data != null) {
			AudioItem item = new AudioItem();
			item.title = data.getLastPathSegment();
			String scheme = data.getScheme();
			item.path = scheme == null || scheme.equals("file") ? data.getPath() : data.toString();
			load(item, listenerFor.apply(item));
		}
	}

	/** A local file (its path starts with "/") is checked; a URL is loaded as it is. */
	static void load(AudioItem item, LoadListener listener) {
		onWorker(() -> {
			// Only a path starting with "/" counts as local; anything else skips the check and
			// gets status 0.
			boolean local = item.path.startsWith("/");
			int status = local ? openStatus(new File(item.path)) : 0;
			return () -> {
				if (status == 0) {
					listener.onLoaded(new LoadResult(local));
				} else {
					listener.onStatus(item.path, status);
				}
			};
		});
	}

	private static int openStatus(File file) {
		if (!file.exists()) {
			return -3;
		}
		try {
			// Opening and closing at once tests readability: an existing file that can't be
			// opened, e.g. for lack of permission, throws FileNotFoundException, an IOException,
			// and gives -1.
			new FileInputStream(file).close();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Asks for a loaded track's info: a URL gets noMetadata; a local file's tags go to callback, or
	 * error runs when reading them throws.
	 */
	static void readTrackInfo(AudioItem item, LoadResult result, TrackInfoCallback callback,
			Runnable noMetadata, Runnable error) {
		if (!result.local) {
			// Posted rather than run, so noMetadata also comes later on the main thread, like the
			// other answers.
			new Handler(Looper.getMainLooper()).post(noMetadata);
			return;
		}
		onWorker(() -> {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(item.path);
				TrackInfo info = readTags(retriever);
				return () -> callback.onTrackInfo(info);
			} catch (RuntimeException e) {
				// setDataSource throws IllegalArgumentException on a path it can't use, which
				// lands here.
				return error;
			} finally {
				release(retriever);
			}
		});
	}

	private static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
		// tag turns null into "", so the joined text is empty only when all five tags are; a lone
		// title "X" gives "X" and the info is kept.
		boolean none = (info.title + info.artist + info.album + info.year + info.genre).isEmpty();
		return none ? null : info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Without this, concatenation would turn a missing tag into "null" and the empty check
		// could never pass.
		return value == null ? "" : value;
	}

	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// The tags are read already.
		}
	}

	/** Runs work on a worker thread, and the Runnable that it gives on the main thread. */
	private static void onWorker(Supplier<Runnable> work) {
		Handler main = new Handler(Looper.getMainLooper());
		// One new thread per call, with no pool; the Handler was bound to the main looper
		// beforehand, so this works from any calling thread.
		new Thread(() -> main.post(work.get())).start();
	}
}
