/*
 * Serves canned responses to the download tests from a JDK HttpServer on the loopback address.
 * Each request is counted and its Accept header kept for the tests to check. bodyStarted and
 * release let a test catch a download partway through its body.
 */
package com.welriRia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download tests' HTTP server on 127.0.0.1: every path serves SONG as audio/mpeg, but
 * /missing.mp3 answers 404, a .html path is text/html, and /slow.mp3 holds the rest of its body
 * back until release is counted down.
 */
final class AudioServer {
	static final byte[] SONG = "ID3 not really an mp3, but bytes all the same".getBytes(StandardCharsets.UTF_8);

	final AtomicInteger requests = new AtomicInteger();
	final CountDownLatch bodyStarted = new CountDownLatch(1);
	final CountDownLatch release = new CountDownLatch(1);
	volatile String acceptHeader;
	private final HttpServer server;

	AudioServer() throws IOException {
		// Port 0 lets the system pick a free port, which uri reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			final String path = exchange.getRequestURI().getPath();
			if (path.equals("/missing.mp3")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is declared up front, so the client sees a known total even when the
			// body stalls.
			exchange.sendResponseHeaders(200, SONG.length);
			final OutputStream body = exchange.getResponseBody();
			// The first 4 bytes are flushed before a stall, so the client starts downloading
			// before it waits.
			body.write(SONG, 0, 4);
			body.flush();
			if (path.equals("/slow.mp3")) {
				bodyStarted.countDown();
				try {
					// The 10-second limit ends the wait even when a test never counts release
					// down.
					release.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			body.write(SONG, 4, SONG.length - 4);
			exchange.close();
		});
		server.start();
	}

	String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		// Counting release down first lets a handler still held on /slow.mp3 finish before the
		// server stops.
		release.countDown();
		server.stop(0);
	}
}
