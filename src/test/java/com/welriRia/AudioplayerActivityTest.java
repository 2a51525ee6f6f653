/*
 * Robolectric tests that start each audioplayer activity version on a view intent and check the
 * track-info dialog it builds from tags registered with ShadowMediaMetadataRetriever. await polls
 * a condition while idling the main looper, start drives an activity up, taggedFile registers five
 * tags on an empty temporary file, and assertTrackInfo combines them. It checks that dialog 3 is
 * gone, the latest wake lock is released and dialog 2 shows the expected message. The three
 * versions lay the same tags out differently, so each has its own expected text. Failure paths are
 * a read that throws, a missing file, and AudioLoader's status codes for a missing file and a
 * folder.
 */
package com.welriRia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Waits for the loader's workers, idling the main looper for their answers (a first run takes
	 * seconds, while Robolectric instruments the classes that the worker loads).
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 3000 rounds of 10 ms, so a condition gets about 30 seconds before the assertion
		// below fails the test.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Idling runs what the workers posted to the main thread; without it, results handed
			// back to the activity would never be delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked again after the loop, so running out of rounds fails here rather than letting
		// the caller assert on a half-loaded activity.
		assertTrue(done.getAsBoolean());
	}

	private static <T extends Activity> T start(Class<T> activityClass, Uri data) {
		Intent intent = new Intent(Intent.ACTION_VIEW, data);
		// setup() takes the activity through creation and resume, which is where it begins loading
		// the intent's data.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** A real file, whose tags are registered as a device would hold them. */
	private File taggedFile() throws IOException {
		// The file stays empty: the shadow retriever answers by path, so the tags below are all a
		// read sees.
		File file = folder.newFile("song.mp3");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_GENRE, "Jazz");
		return file;
	}

	/** Starts the activity on data: dialog 3 is removed, the wake lock let go, and dialog 2 shows. */
	private static <T extends Activity> void assertTrackInfo(Class<T> activityClass, Uri data,
			Predicate<T> shown, String trackInfo) throws InterruptedException {
		T activity = start(activityClass, data);
		await(() -> shown.test(activity));
		// A non-null dialog 3 here would mean the activity left it in place after the answer
		// arrived.
		assertNull(shadowOf(activity).getDialogById(3));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals(trackInfo, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void audioplayerActivityShowsTheTagsOfItsFile() throws Exception {
		File file = taggedFile();
		// Labels and values alternate, with a blank line between sections. This version puts the
		// file name, not the "Song" title tag, under Title, and shows neither Year nor Genre
		// although both are registered.
		assertTrackInfo(AudioplayerActivity.class, Uri.fromFile(file),
				activity -> activity.trackInfoAvailable,
				"Title\nsong.mp3\n\nArtist\nArtist\n\nAlbum\nAlbum\n\nYear\n1999\n\nComment\n\n\n"
				+ "Path\n" + file.getPath());
	}

	@Test
	public void audioplayer23b05ff058ShowsTheTagsOfItsFile() throws Exception {
		File file = taggedFile();
		// This version shows the file name under Name and the title tag under Title, and leaves
		// out Year and Genre.
		assertTrackInfo(Audioplayer_1590081237_23b05ff058.class, Uri.fromFile(file),
				activity -> activity.trackInfoShown,
				"Name\nsong.mp3\n\nTitle\nSong\n\nArtist\nArtist\n\nAlbum\nAlbum\n\nComment\n\n\n"
				+ "Path\n" + file.getPath());
	}

	@Test
	public void audioplayer282a21f528ShowsTheTagsOfItsFile() throws Exception {
		File file = taggedFile();
		// Like the first version, but with Genre where the others have Year or Name.
		assertTrackInfo(Audioplayer_1590081237_282a21f528.class, Uri.fromFile(file),
				activity -> activity.trackInfoReady,
				"Title\nsong.mp3\n\nArtist\nArtist\n\nAlbum\nAlbum\n\nGenre\nJazz\n\nComment\n\n\n"
				+ "Path\n" + file.getPath());
	}

	@Test
	public void aUrlShowsTitleAndPathWithTheOtherFieldsEmpty() throws Exception {
		// No tags are registered for this URL, so every tag section is empty, and only Name (the
		// last path segment) and Path are filled.
		String url = "https://example.com/music/song.mp3";
		assertTrackInfo(Audioplayer_1590081237_23b05ff058.class, Uri.parse(url),
				activity -> activity.trackInfoShown,
				"Name\nsong.mp3\n\nTitle\n\n\nArtist\n\n\nAlbum\n\n\nComment\n\n\nPath\n" + url);
	}

	@Test
	public void aReadThatThrowsShowsTheToastAndClosesTheProgressDialog() throws Exception {
		File file = folder.newFile("broken.mp3");
		// Any retriever given this path throws, which is the failing read that every version must
		// survive.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()),
				new IllegalArgumentException());
		Activity activity = null;
		for (Class<? extends Activity> version : List.of(AudioplayerActivity.class,
				Audioplayer_1590081237_23b05ff058.class, Audioplayer_1590081237_282a21f528.class)) {
			// Resetting first means the wait below sees only the toast of the version just
			// started, not one left over from the previous round.
			ShadowToast.reset();
			activity = start(version, Uri.fromFile(file));
			await(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(activity.getString(R.string.unable_to_get_track_info),
					ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getDialogById(3));
			// The failed read lets the wake lock go, as the other endings do.
			assertFalse(version.getSimpleName(), ShadowPowerManager.getLatestWakeLock().isHeld());
		}
		// activity holds the last version of the loop; its ready flag must stay false after a
		// failed read.
		assertFalse(((Audioplayer_1590081237_282a21f528) activity).trackInfoReady);
	}

	@Test
	public void aMissingFileIsRecordedWithMinus3AndShowsNoDialogAndAFolderGivesMinus1() throws Exception {
		File missing = new File(folder.getRoot(), "missing.mp3");
		AudioplayerActivity activity = start(AudioplayerActivity.class, Uri.fromFile(missing));
		// A missing file sets failedFileName to the file's path and no dialog of any kind is
		// shown.
		await(() -> activity.failedFileName != null);
		assertEquals(missing.getPath(), activity.failedFileName);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// The codes: -3 for a missing file, -1 for one that can't be opened for reading.
		List<Integer> codes = new ArrayList<>();
		AudioLoader.LoadListener listener = new AudioLoader.LoadListener() {
			@Override
			public void onLoaded(LoadResult result) {
				// A success is recorded as 0, so it cannot be mistaken for one of the negative
				// status codes.
				codes.add(0);
			}

			@Override
			public void onStatus(String path, int code) {
				codes.add(code);
			}
		};
		AudioItem item = new AudioItem();
		item.path = missing.getPath();
		AudioLoader.load(item, listener);
		await(() -> codes.size() == 1);
		// The same item is reused with its path moved to the temporary folder, which exists but is
		// a directory.
		item.path = folder.getRoot().getPath();
		AudioLoader.load(item, listener);
		await(() -> codes.size() == 2);
		assertEquals(List.of(-3, -1), codes);
	}
}
