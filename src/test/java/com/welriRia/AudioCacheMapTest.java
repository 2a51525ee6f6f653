/*
 * Checks AudioCacheMap on its own under Robolectric: least-recently-used eviction past a capacity,
 * unique file names, merging two maps, and status notification. Each test uses a map of capacity 2
 * whose deletion listener records the URI, path and deleted flag as one string in told.
 */
package com.welriRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules of the cache's index: capacity, file names, merge and status notification. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final List<String> told = new ArrayList<>();
	private final AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> told.add(uri + " " + path + " " + deleted));

	@Test
	public void leastRecentlyUsedEntryGoesPastCapacityWithItsFile() throws Exception {
		final File file = new File(map.getDirectory(), "a.mp3");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1});
		map.setFileName("a", "a.mp3");
		map.setDownloaded("a", true);
		map.setSize("b", 1);
		// Reading a through getItem counts as a use, so b becomes the least recently used.
		map.getItem("a");
		// A third entry exceeds capacity 2, which evicts b.
		map.setSize("c", 1);
		// b was used least recently; it had no file, so nothing is told.
		assertFalse(map.contains("b"));
		assertEquals(List.of(), told);

		// Now a is the oldest; its file is deleted and the listener gets its path and true.
		map.setSize("d", 1);
		assertFalse(map.contains("a"));
		assertFalse(file.exists());
		assertEquals(List.of("a " + file.getPath() + " true"), told);
		assertTrue(map.contains("c") && map.contains("d"));
	}

	@Test
	public void generatedNamesDoNotClashWithOtherEntries() {
		// The name comes from the last path segment; the second URI with the same segment gets a
		// numbered suffix.
		map.setFileName("http://host/x/song.mp3", map.generateFileName("http://host/x/song.mp3"));
		map.setFileName("http://host/y/song.mp3", map.generateFileName("http://host/y/song.mp3"));

		assertEquals("song.mp3", map.getItem("http://host/x/song.mp3").fileName);
		assertEquals("song_1.mp3", map.getItem("http://host/y/song.mp3").fileName);
		// A URI that already has a name gets it back unchanged, while a new URI takes the next
		// free suffix.
		assertEquals("song.mp3", map.generateFileName("http://host/x/song.mp3"));
		assertEquals("song_2.mp3", map.generateFileName("http://host/z/song.mp3"));
	}

	@Test
	public void mergeKeepsOurEntriesAndTakesTheirsOnTheSameUri() {
		final AudioCacheMap ours = new AudioCacheMap(8, null);
		ours.setSize("ours", 1);
		ours.setSize("both", 1);
		final AudioCacheMap theirs = new AudioCacheMap(8, null);
		theirs.setSizeAndStatus("both", 2, CacheItem.Status.DOWNLOADED);
		theirs.setSize("theirs", 3);

		// Entries only in ours stay, entries only in theirs are added, and on a shared URI theirs
		// wins.
		ours.merge(theirs);
		assertEquals(1, ours.getItem("ours").size);
		assertEquals(2, ours.getItem("both").size);
		assertEquals(CacheItem.Status.DOWNLOADED, ours.getStatus("both"));
		assertEquals(3, ours.getItem("theirs").size);
	}

	@Test
	public void onlyAChangedStatusIsTold() {
		// A status that does not change is not told, nor is READY for a new entry, whose status is
		// already READY.
		map.statusListener = (uri, status) -> told.add(uri + " " + status);
		map.setStatus("a", CacheItem.Status.QUEUED);
		map.setStatus("a", CacheItem.Status.QUEUED);
		map.setSizeAndStatus("a", 5, CacheItem.Status.QUEUED);
		map.setSizeAndStatus("a", 5, CacheItem.Status.DOWNLOADING);
		map.setStatus("b", CacheItem.Status.READY);

		assertEquals(List.of("a QUEUED", "a DOWNLOADING"), told);
	}
}
