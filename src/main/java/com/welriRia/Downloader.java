package com.welriRia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a web resource to a file over HTTP(S) with {@link HttpURLConnection}, reporting its
 * progress to a {@link DownloadCallback}.
 */
public class Downloader {
	public interface DownloadCallback {
		/** Number of bytes between two calls of {@link #onProgress(long)}. */
		int getChunkSize();

		/** The length of the response body, or 0 when the server does not give it. */
		void setTotalBytes(long totalBytes);

		/** Returns true to cancel the download. */
		boolean onProgress(long downloadedBytes);
	}

	public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
		URL url = new URL(uri);
		HttpURLConnection connection;
		// HttpURLConnection follows redirects within one protocol; this loop follows those between
		// HTTP and HTTPS.
		for (int redirects = 0; ; redirects++) {
			connection = (HttpURLConnection) url.openConnection();
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			final int code = connection.getResponseCode();
			final String location = connection.getHeaderField("Location");
			if (code < 300 || code >= 400 || location == null || redirects == 5)
				break;
			connection.disconnect();
			url = new URL(url, location);
		}

		try {
			final int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
			}
			callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				final int chunkSize = callback.getChunkSize();
				long downloadedBytes = 0;
				long nextProgress = chunkSize;
				long reportedBytes = -1;
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					downloadedBytes += count;
					if (downloadedBytes >= nextProgress) {
						nextProgress += chunkSize;
						reportedBytes = downloadedBytes;
						cancelled = callback.onProgress(downloadedBytes);
					}
				}
				if (!cancelled && downloadedBytes != reportedBytes)
					cancelled = callback.onProgress(downloadedBytes);
			}
			catch (IOException ex) {
				file.delete();
				throw ex;
			}
			if (cancelled)
				file.delete();
		}
		finally {
			connection.disconnect();
		}
	}
}
