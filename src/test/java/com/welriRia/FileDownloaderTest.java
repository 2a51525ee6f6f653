/*
 * Starts FileDownloader through Robolectric's service controller and records the local broadcasts
 * it sends. setUp starts an AudioServer, makes a temporary download directory and registers a
 * receiver for the five broadcast actions. request builds the intent, start creates the service
 * and hands it start id 1, and finish drains the worker looper and then the main looper so the
 * broadcasts are recorded before any assertion. actions strips the shared prefix so the order
 * reads as plain names. The tests cover a download into a directory, three failures, missing
 * parameters, an existing file kept without overwrite, and a cancel.
 */
package com.welriRia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Drives FileDownloader as the system does, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Every broadcast action starts with this prefix; actions() cuts its length off, so the ERROR
	 * broadcast reads as "ERROR".
	 */
	private static final String BROADCAST = "com.welriRia.FileDownloader.broadcast.";
	private static final String FROM_URI = "com.welriRia.extra.FROM_URI";
	private static final String TO_PATH = "com.welriRia.extra.TO_PATH";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioServer server;
	private File dir;

	@Before
	public void setUp() throws Exception {
		server = new AudioServer();
		dir = Files.createTempDirectory("downloads").toFile();

		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR"})
			filter.addAction(BROADCAST + name);
		// The default category is added so that broadcasts carrying it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Stopping the server after each test releases its port and threads before the next test
		// makes a new one.
		server.stop();
	}


	private Intent request(String uri, File to) {
		final Intent intent = new Intent(app, FileDownloader.class);
		if (uri != null)
			intent.putExtra(FROM_URI, uri);
		if (to != null)
			intent.putExtra(TO_PATH, to.getPath());
		return intent;
	}

	private ServiceController<FileDownloader> start(Intent intent) {
		// The worker thread takes the intent once the start is delivered, so callers must still
		// call finish before checking results.
		return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
	}

	/** Waits until the service's worker thread has handled its intents, then delivers the broadcasts. */
	private void finish(ServiceController<FileDownloader> controller) {
		// mServiceLooper is read by reflection because it is the worker's looper; idling it runs
		// the queued intents to the end.
		final Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).idle();
		// Local broadcasts are delivered on the main thread, so they reach the list only after the
		// worker has finished and this looper is idled.
		shadowOf(getMainLooper()).idle();
	}

	private List<String> actions() {
		final List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts)
			actions.add(intent.getAction().substring(BROADCAST.length()));
		return actions;
	}

	private Intent last() {
		// Throws if nothing was broadcast, so it is called only where at least one broadcast is
		// expected.
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void downloadsIntoDirectoryWithBroadcasts() throws Exception {
		// TO_PATH names a directory here, and the service saves under the URI's last segment,
		// giving dir/song.mp3 below.
		final Intent intent = request(server.uri("/song.mp3"), dir)
				.putExtra("com.welriRia.extra.ACCEPT_HEADER", "audio/*")
				.putExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME", "cache1");
		finish(start(intent));

		final File file = new File(dir, "song.mp3");
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
		for (Intent broadcast : broadcasts) {
			assertEquals(server.uri("/song.mp3"), broadcast.getStringExtra(FROM_URI));
			assertEquals("cache1", broadcast.getStringExtra("com.welriRia.extra.AUDIO_CACHE_FILENAME"));
		}
		assertEquals(file.getAbsolutePath(), broadcasts.get(0).getStringExtra(TO_PATH));
		// A single PROGRESS carries both the byte count and the total equal to the song's length,
		// so the whole body came in one report.
		assertEquals(AudioServer.SONG.length, broadcasts.get(1).getLongExtra("com.welriRia.extra.PROGRESS_BYTES", 0));
		assertEquals(AudioServer.SONG.length, broadcasts.get(1).getLongExtra("com.welriRia.extra.TOTAL_BYTES", 0));
		assertEquals(file.getAbsolutePath(), last().getStringExtra(TO_PATH));
		assertArrayEquals(AudioServer.SONG, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", server.acceptHeader);
	}

	@Test
	public void failuresBroadcastAnErrorWithItsMessage() throws Exception {
		// Binding to port 0 takes a free loopback port; closing it at once leaves a port with
		// nothing listening on it.
		final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// Each case pairs a URL with text the error message must contain: the HTML page is refused
		// through UNACCEPTABLE_MIME_TYPES, the missing file gives 404, and the closed port gives
		// "", which any non-empty message contains.
		final String[][] cases = {
				{server.uri("/page.html"), "text/html"},
				{server.uri("/missing.mp3"), "404"},
				{"http://127.0.0.1:" + closed.getLocalPort() + "/song.mp3", ""},
		};
		for (String[] failure : cases) {
			broadcasts.clear();
			final File file = new File(dir, "song.mp3");
			final Intent intent = request(failure[0], file).putStringArrayListExtra(
					"com.welriRia.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
			finish(start(intent));

			assertEquals(failure[0], "ERROR", actions().get(actions().size() - 1));
			assertFalse(failure[0], actions().contains("DOWNLOADED"));
			final String message = last().getStringExtra("com.welriRia.extra.ERROR_MESSAGE");
			assertTrue(failure[0] + ": " + message, message != null && !message.isEmpty() && message.contains(failure[1]));
			// A failure must leave no file behind, not even a partly written one.
			assertFalse(failure[0], file.exists());
		}
	}

	@Test
	public void missingUriOrPathIsInvalid() {
		// One intent lacks the URI and the other the path; both must end in a single ERROR.
		for (Intent intent : new Intent[] {request(null, dir), request(server.uri("/song.mp3"), null)}) {
			broadcasts.clear();
			finish(start(intent));
			assertEquals(List.of("ERROR"), actions());
			assertEquals(app.getString(R.string.error_invalid_parameters), last().getStringExtra("com.welriRia.extra.ERROR_MESSAGE"));
		}
		// Neither invalid request may reach the server.
		assertEquals(0, server.requests.get());
	}

	@Test
	public void existingFileIsKeptWithoutOverwrite() throws Exception {
		final File file = new File(dir, "song.mp3");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		// With OVERWRITE false and the file present, only DOWNLOADED is sent, the three bytes are
		// untouched and the server is never asked.
		finish(start(request(server.uri("/song.mp3"), file).putExtra("com.welriRia.extra.OVERWRITE", false)));

		assertEquals(List.of("DOWNLOADED"), actions());
		assertEquals(file.getAbsolutePath(), last().getStringExtra(TO_PATH));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
		assertEquals(0, server.requests.get());
	}

	@Test
	public void cancelStopsTheRunningDownloadOnlyAndLeavesNoFile() throws Exception {
		final File file = new File(dir, "slow.mp3");
		final ServiceController<FileDownloader> controller = start(request(server.uri("/slow.mp3"), file));
		// Waiting for the server to start sending the slow body ensures the cancel arrives while
		// the download is running.
		assertTrue(server.bodyStarted.await(10, TimeUnit.SECONDS));

		final Intent cancel = new Intent("com.welriRia.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(FROM_URI, server.uri("/slow.mp3"))
				.putExtra("com.welriRia.extra.TIMESTAMP", System.currentTimeMillis());
		// The cancel and the next download go to the same instance with start ids 2 and 3, so both
		// are handled by its one worker.
		controller.withIntent(cancel).startCommand(0, 2);
		final File queued = new File(dir, "song.mp3");
		controller.withIntent(request(server.uri("/song.mp3"), queued)).startCommand(0, 3);
		// Counting the release latch down lets the server finish its side so the worker is not
		// left waiting when finish drains it.
		server.release.countDown();
		finish(controller);

		// One CANCELLED, and the download queued behind the cancel still runs.
		assertEquals(List.of("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
		// The cancelled download's file must be removed.
		assertFalse(file.exists());
		assertArrayEquals(AudioServer.SONG, Files.readAllBytes(queued.toPath()));
	}
}
