/*
 * Exercises AudioCacheService end to end under Robolectric: intents started as the system would
 * send them, calls through the bound binder, and real HTTP downloads from AudioServer on
 * 127.0.0.1. Every local broadcast is recorded, and so is every status the listener gets, so tests
 * wait on those records with services.runUntil and then check files, broadcasts and the map. Each
 * test selects or creates its own cache file so saved state does not carry over. tearDown destroys
 * the services before it unregisters the recorder and stops the server.
 */
package com.welriRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioCacheService as a bound client and the system do, with downloads from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action names are this prefix plus a verb such as DOWNLOAD or SAVE_CACHE.
	 */
	private static final String ACTION = "com.welriRia.AudioCache.action.";
	private static final String BROADCAST = "com.welriRia.AudioCache.broadcast.";
	private static final String FROM_URI = "com.welriRia.extra.FROM_URI";
	private static final String FILENAME = "com.welriRia.extra.FILENAME";

	private final Application app = RuntimeEnvironment.getApplication();
	private final StartedServices services = new StartedServices();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<String> statuses = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private AudioServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		server = new AudioServer();

		final IntentFilter filter = new IntentFilter();
		// Records every broadcast the service sends; the loader's own LOADED action is added
		// separately so tests can tell it from the service's.
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
			filter.addAction(BROADCAST + name);
		filter.addAction("com.welriRia.AudioCacheLoader.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager is one for the process: what registers here is unregistered in tearDown.
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		service = bind();
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bind() {
		// Created through services, which the tests also use to run work until a condition holds
		// and to count started helpers.
		final AudioCacheService created = services.create(AudioCacheService.class);
		// The test must go through onBind as a client would, since that is where the service
		// object is handed out.
		final AudioCacheService bound = ((LocalBinder<AudioCacheService>) created.onBind(new Intent(app, AudioCacheService.class))).getService();
		// Records status names in the order the service reports them.
		bound.setStatusListener((uri, status) -> statuses.add(status.name()));
		return bound;
	}

	@After
	public void tearDown() {
		services.destroyAll();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop();
	}

	private void setConnectivity(boolean connected) {
		// This is a system-wide broadcast, not a local one; idling the main looper delivers it to
		// the ConnectivityChecker the service registered.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
		shadowOf(Looper.getMainLooper()).idle();
	}


	private void start(String action, String extra, String value) {
		app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION + action).putExtra(extra, value));
	}

	/** The last broadcast of the action, or null. */
	private Intent received(String action) {
		Intent last = null;
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(action.contains(".") ? action : BROADCAST + action))
				last = intent;
		return last;
	}

	private void awaitBroadcast(String action, String extra, String value) throws Exception {
		// Waits for the first broadcast of the action whose extra equals value, not just any
		// broadcast of that action.
		services.runUntil(() -> broadcasts.stream().anyMatch(intent -> intent.getAction().equals(BROADCAST + action) && value.equals(intent.getStringExtra(extra))));
	}

	private void download(String uri) throws Exception {
		start("DOWNLOAD", FROM_URI, uri);
		awaitBroadcast("DOWNLOADED", FROM_URI, uri);
	}

	/** Selects a cache file that is not stored yet: its load answers with an error. */
	private void selectNewCacheFile(String name) throws Exception {
		// Clearing first means an ERROR from an earlier step cannot satisfy the wait.
		broadcasts.clear();
		service.changeCacheFile(name);
		// A file never saved cannot be loaded, so its load ends in an ERROR broadcast that marks
		// the switch as done.
		services.runUntil(() -> received("ERROR") != null);
	}

	@Test
	public void downloadFetchesIntoTheCacheDirectoryAndSavesTheCurrentCacheFile() throws Exception {
		selectNewCacheFile("download.cache");
		start("DOWNLOAD", FROM_URI, server.uri("/song.mp3"));
		// Lets the started service run its command, so the foreground notification exists before
		// it is checked.
		services.runStarted();
		assertEquals("audio_cache", shadowOf(service).getLastForegroundNotification().getChannelId());
		awaitBroadcast("DOWNLOADED", FROM_URI, server.uri("/song.mp3"));
		// The download is written into the current cache file, which then sends SAVED under that
		// name.
		awaitBroadcast("SAVED", FILENAME, "download.cache");

		final File file = new File(service.getCacheDirectory(), "song.mp3");
		// A fresh download goes through exactly these three statuses in this order.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertEquals("DOWNLOADED", received("STATUS_CHANGE").getStringExtra("com.welriRia.extra.STATUS"));
		assertEquals(file.getAbsolutePath(), received("DOWNLOADING").getStringExtra("com.welriRia.extra.TO_PATH"));
		assertEquals(file.getAbsolutePath(), received("DOWNLOADED").getStringExtra("com.welriRia.extra.TO_PATH"));
		assertArrayEquals(AudioServer.SONG, Files.readAllBytes(file.toPath()));
		// Foreground mode ends once no download is left.
		assertTrue(shadowOf(service).isForegroundStopped());
		// Reads the file back directly, proving the saved index marks the URI downloaded.
		assertTrue(AudioCacheLoader.load(app, "download.cache").isDownloaded(server.uri("/song.mp3")));
	}

	@Test
	public void downloadedFileIsServedFromTheCacheAndNothingStartsWithoutConnectivity() throws Exception {
		download(server.uri("/song.mp3"));
		// Counts requests so far, so the second start can be shown to make none.
		final int fetched = server.requests.get();

		start("DOWNLOAD", FROM_URI, server.uri("/song.mp3"));
		services.runUntil(() -> received("ALREADY_IN_CACHE") != null);
		assertEquals(fetched, server.requests.get());
		// A hit in the cache leaves the entry at READY and starts no request.
		assertEquals(CacheItem.Status.READY, service.getItem(server.uri("/song.mp3")).status);
		assertTrue(shadowOf(service).isForegroundStopped());

		// The broadcast reaches the checker that the running service registered.
		setConnectivity(false);
		// With the checker reporting no network, startDownload refuses and does not add the URI to
		// the map.
		assertFalse(service.startDownload(server.uri("/other.mp3"), false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(service.isKnown(server.uri("/other.mp3")));
		setConnectivity(true);
		// Destroying the service must unregister its checker, which the next line checks among the
		// app's receivers.
		services.destroyAll();
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(wrapper -> wrapper.broadcastReceiver instanceof ConnectivityChecker));
	}

	@Test
	public void cancelAndFailureSetTheirStatuses() throws Exception {
		// The server holds this body back, so the download stays in DOWNLOADING until release.
		start("DOWNLOAD", FROM_URI, server.uri("/slow.mp3"));
		services.runUntil(() -> statuses.contains("DOWNLOADING"));
		service.cancelDownload(server.uri("/slow.mp3"));
		services.runUntil(() -> statuses.contains("CANCELLED"));
		// Lets the server thread for the cancelled request finish.
		server.release.countDown();

		start("DOWNLOAD", FROM_URI, server.uri("/missing.mp3"));
		services.runUntil(() -> service.getItem(server.uri("/missing.mp3")).status == CacheItem.Status.ERROR);
		services.runUntil(() -> received("ERROR") != null);
		// Downloader's message starts with "HTTP 404", which the ERROR broadcast carries.
		assertTrue(received("ERROR").getStringExtra("com.welriRia.extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(server.uri("/slow.mp3")).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
		download(server.uri("/song.mp3"));
		final File file = new File(service.getFilePath(server.uri("/song.mp3")));
		// A directory with a file in it can't be deleted, even by root.
		file.delete();
		new File(file, "inside").mkdirs();

		start("DELETE", FROM_URI, server.uri("/song.mp3"));
		services.runUntil(() -> received("ERROR") != null);
		assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), received("ERROR").getStringExtra("com.welriRia.extra.ERROR_MESSAGE"));
		// A failed delete leaves the entry available.
		assertTrue(service.isAvailable(server.uri("/song.mp3")));

		// Now the directory is empty, so the next delete succeeds.
		new File(file, "inside").delete();
		start("DELETE", FROM_URI, server.uri("/song.mp3"));
		awaitBroadcast("DELETED", FROM_URI, server.uri("/song.mp3"));
		assertFalse(file.exists());
		assertFalse(service.isAvailable(server.uri("/song.mp3")));
	}

	@Test
	public void saveAndLoadRoundTripThroughThePrivateFile() throws Exception {
		selectNewCacheFile("round.cache");
		service.setSizeAndStatus("http://example.invalid/a.mp3", 42, CacheItem.Status.ERROR);
		service.setKeepFlag("http://example.invalid/a.mp3", true);
		// An empty file name saves the current cache file, whose name comes back in SAVED.
		start("SAVE_CACHE", FILENAME, "");
		awaitBroadcast("SAVED", FILENAME, "round.cache");

		final long saves = services.count(AudioCacheSaver.class);
		// With ONLY_IF_CHANGED and nothing changed since the save, no new saver is started.
		app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION + "SAVE_CACHE").putExtra("com.welriRia.extra.ONLY_IF_CHANGED", true));
		assertEquals(saves, services.count(AudioCacheSaver.class));

		// As after a restart: nothing in memory, the file read back.
		AudioCacheService.putCacheMap("round.cache", null);
		service = bind();
		service.changeCacheFile("round.cache");
		start("LOAD_CACHE", FILENAME, "");
		awaitBroadcast("LOADED", FILENAME, "round.cache");
		final CacheItem item = service.getItem("http://example.invalid/a.mp3");
		assertEquals(42, item.size);
		assertEquals(CacheItem.Status.ERROR, item.status);
		// Size, status and the downloaded flag all come back from the file.
		assertTrue(item.downloaded);
	}

	@Test
	public void downloadFinishingAfterASwitchIsWrittenIntoItsOwnCacheFile() throws Exception {
		selectNewCacheFile("first.cache");
		start("DOWNLOAD", FROM_URI, server.uri("/slow.mp3"));
		services.runUntil(() -> statuses.contains("DOWNLOADING"));
		// Switching files mid-download saves the first file right away.
		selectNewCacheFile("second.cache");
		awaitBroadcast("SAVED", FILENAME, "first.cache");
		server.release.countDown();
		awaitBroadcast("DOWNLOADED", FROM_URI, server.uri("/slow.mp3"));

		// The finished download lands in the file it started under, not in the newly current one.
		assertFalse(service.isKnown(server.uri("/slow.mp3")));
		assertTrue(AudioCacheLoader.load(app, "first.cache").isDownloaded(server.uri("/slow.mp3")));
		// Switching back brings the download in, with its file path in the cache directory.
		service.changeCacheFile("first.cache");
		assertTrue(service.isAvailable(server.uri("/slow.mp3")));
		assertEquals(new File(service.getCacheDirectory(), "slow.mp3").getPath(), service.getFilePath(server.uri("/slow.mp3")));
	}

	@Test
	public void mergeAndDeleteFoldsAnOlderCacheFileInOnce() throws Exception {
		final AudioCacheMap older = new AudioCacheMap(8, null);
		older.setSizeAndStatus("http://example.invalid/old.mp3", 5, CacheItem.Status.DOWNLOADED);
		AudioCacheSaver.save(app, "older.cache", older);
		selectNewCacheFile("merged.cache");

		// The older file's entries are folded into the current map, then the older file is
		// deleted.
		service.mergeAndDelete("older.cache");
		awaitBroadcast("LOADED", FILENAME, "older.cache");
		assertEquals(5, service.getItem("http://example.invalid/old.mp3").size);
		services.runUntil(() -> !app.getFileStreamPath("older.cache").exists());

		final long loads = services.count(AudioCacheLoader.class);
		// Once the older file is gone, a repeated merge starts no loader.
		service.mergeAndDelete("older.cache");
		assertEquals(loads, services.count(AudioCacheLoader.class));
	}

	@Test
	public void gettersAnswerFromTheMap() throws Exception {
		download(server.uri("/song.mp3"));
		download(server.uri("/album/song.mp3"));

		final String directory = service.getCacheDirectory();
		// The second URI ending in song.mp3 gets song_1.mp3.
		assertEquals(new File(directory, "song_1.mp3").getPath(), service.getFilePath(server.uri("/album/song.mp3")));
		// The alternate path is the unsuffixed name in the same directory.
		assertEquals(new File(directory, "song.mp3").getPath(), service.getAlternatePath(server.uri("/album/song.mp3")));
		assertEquals("song_1.mp3", service.getItem(server.uri("/album/song.mp3")).fileName);
		assertTrue(service.isKnown(server.uri("/album/song.mp3")) && service.isAvailable(server.uri("/album/song.mp3")));
		assertFalse(service.isKnown(server.uri("/unknown.mp3")) || service.isAvailable(server.uri("/unknown.mp3")));
		// An unknown URI still gives an item, at status READY.
		assertEquals(CacheItem.Status.READY, service.getItem(server.uri("/unknown.mp3")).status);
	}

	@Test
	public void receiversIgnoreASecondSaveOfTheSameFileAndAStaleLoad() throws Exception {
		selectNewCacheFile("live.cache");
		final long saves = services.count(AudioCacheSaver.class);
		start("SAVE_CACHE", FILENAME, "live.cache");
		// A second save of the same file while the first is pending starts no new saver.
		start("SAVE_CACHE", FILENAME, "live.cache");
		assertEquals(saves + 1, services.count(AudioCacheSaver.class));
		awaitBroadcast("SAVED", FILENAME, "live.cache");
		// After SAVED, a new save of the same file does start a saver.
		start("SAVE_CACHE", FILENAME, "live.cache");
		assertEquals(saves + 2, services.count(AudioCacheSaver.class));

		final AudioCacheMap stale = new AudioCacheMap(8, null);
		stale.setStatus("http://example.invalid/stale.mp3", CacheItem.Status.DOWNLOADED);
		AudioCacheSaver.save(app, "stale.cache", stale);
		// The loader reads stale.cache, but since it is not the current file, the service sends no
		// LOADED of its own and merges nothing.
		start("LOAD_CACHE", FILENAME, "stale.cache");
		services.runUntil(() -> received("com.welriRia.AudioCacheLoader.broadcast.LOADED") != null);
		assertNull(received("LOADED"));
		assertFalse(service.isKnown("http://example.invalid/stale.mp3"));
	}
}
