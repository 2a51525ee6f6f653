package com.welriRia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a file.<br/><br/>
 *
 * Intent parameters:<br/>
 * com.welriRia.extra.FROM_URI:  URI of the web resource to download [REQUIRED]<br/>
 * com.welriRia.extra.TO_PATH:  Full path of the file to save [REQUIRED]<br/>
 *   NOTE:  If com.welriRia.extra.TO_PATH is a directory, then the file will be saved using the name guessed from the web resource.<br/>
 * com.welriRia.extra.ACCEPT_HEADER:  The Accept header for the HTTP request<br/>
 * com.welriRia.extra.UNACCEPTABLE_MIME_TYPES:  Unacceptable MIME types for the HTTP response<br/>
 * com.welriRia.extra.OVERWRITE:  Whether to overwrite existing files (default = true)<br/>
 *
 * Broadcast intents:<br/>
 * <ul>
 * <li>com.welriRia.FileDownloader.broadcast.DOWNLOADING:  The file will be downloaded to com.welriRia.extra.TO_PATH</li>
 * <li>com.welriRia.FileDownloader.broadcast.DOWNLOADED:  The file has been downloaded</li>
 * <li>com.welriRia.FileDownloader.broadcast.PROGRESS</li>
 * <li>com.welriRia.FileDownloader.broadcast.CANCELLED</li>
 * <li>com.welriRia.FileDownloader.broadcast.ERROR</li>
 * </ul>
 *
 * To cancel:<br/>
 * com.welriRia.FileDownloader.action.CANCEL:  Cancel the download with the specified com.welriRia.extra.FROM_URI [REQUIRED]<br/>
 *   OPTIONAL:  com.welriRia.extra.TIMESTAMP - if the TIMESTAMP of the cancel intent is prior to the TIMESTAMP of the current download, the cancellation will be ignored.
 */
@SuppressWarnings("all")
public class FileDownloader extends IntentService {
	private volatile String sourceUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/** Set when a cancel request has broadcast CANCELLED, so the worker doesn't send it again. */
	private volatile boolean cancelBroadcast;
	LocalBroadcastManager broadcastManager;
	DownloadProgressListener progressListener;

	final class DownloadProgressListener implements Downloader.DownloadCallback {
		private String sourceUri;
		// Set on the main thread and read by the worker thread during the download.
		volatile boolean cancelled;
		private long totalBytes;
		private Intent originalIntent;

		DownloadProgressListener(String sourceUri, Intent originalIntent) {
			this.sourceUri = sourceUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize() {
			// At least 2 MiB, else 5% of the total: 100 MB gives 5 MB, 10 MB gives 2 MiB, and an
			// unset total of 0 gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			// Progress is only broadcast while not cancelled; the flag is returned on every call.
			if (!cancelled)
				broadcastProgress(sourceUri, downloadedBytes, totalBytes, originalIntent);
			return cancelled;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Sets the listener flag as well, so a download still in progress sees the cancellation.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.welriRia.FileDownloader.action.CANCEL")) {
				String sourceUri = intent.getStringExtra("com.welriRia.extra.FROM_URI");
				// Check timestamp.  If TIMESTAMP of cancellation request is older than current operation, ignore.
				long cancelTimestamp = intent.getLongExtra("com.welriRia.extra.TIMESTAMP", 0);
				// Passes when either timestamp is 0 (absent); otherwise the cancel must not
				// predate the download, e.g. current 1000, cancel 900 is ignored, 1000 applies.
				boolean timeCheck = !(cancelTimestamp != 0 && timestamp != 0) || (cancelTimestamp >= timestamp);
				// A null FROM_URI cancels whatever is running; an empty one never matches. This
				// runs on the main thread, so it takes effect while onHandleIntent is still busy
				// on the worker thread. The service keeps running for the downloads queued after it.
				if (sourceUri == null || (sourceUri.length() > 0 && sourceUri.equals(this.sourceUri) && timeCheck)) {
					// Set first, so a worker that sees cancelled also sees it.
					cancelBroadcast = true;
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(this.sourceUri, intent);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it is queued here only to keep the start ids in
		// order.
		if ("com.welriRia.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Each download starts uncancelled. Written on the worker thread and read in
		// onStartCommand on the main thread, hence the volatile fields.
		cancelled = false;
		cancelBroadcast = false;
		sourceUri = intent.getStringExtra("com.welriRia.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.welriRia.extra.TIMESTAMP", 0);
		final String destPath = intent.getStringExtra("com.welriRia.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.welriRia.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.welriRia.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwrite = intent.getBooleanExtra("com.welriRia.extra.OVERWRITE", true);

		if (sourceUri == null || destPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = download(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation wins even when a file came back; it is broadcast here unless a cancel
		// request already did. A null file without cancellation means the error was already
		// broadcast in download.
		if (cancelled) {
			if (!cancelBroadcast)
				broadcastCancelled(sourceUri, intent);
		}
		else if (file != null) {
			broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
		}
	}

	private void broadcastDownloading(String sourceUri, String destPath, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.welriRia.FileDownloader.broadcast.DOWNLOADING");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null)
				localIntent.putExtras(extras);
		}
		// Put after copying the request's extras, so these values replace any copied ones.
		localIntent.putExtra("com.welriRia.extra.FROM_URI", sourceUri);
		localIntent.putExtra("com.welriRia.extra.TO_PATH", destPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastDownloaded(String sourceUri, String destPath, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.welriRia.FileDownloader.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null)
				localIntent.putExtras(extras);
		}
		localIntent.putExtra("com.welriRia.extra.FROM_URI", sourceUri);
		localIntent.putExtra("com.welriRia.extra.TO_PATH", destPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastProgress(String sourceUri, long downloadedBytes, long totalBytes, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.welriRia.FileDownloader.broadcast.PROGRESS");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null)
				localIntent.putExtras(extras);
		}
		localIntent.putExtra("com.welriRia.extra.FROM_URI", sourceUri);
		localIntent.putExtra("com.welriRia.extra.PROGRESS_BYTES", downloadedBytes);
		localIntent.putExtra("com.welriRia.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastCancelled(String sourceUri, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.welriRia.FileDownloader.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null)
				localIntent.putExtras(extras);
		}
		localIntent.putExtra("com.welriRia.extra.FROM_URI", sourceUri);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String sourceUri, String errorMessage, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.welriRia.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null)
				localIntent.putExtras(extras);
		}
		localIntent.putExtra("com.welriRia.extra.FROM_URI", sourceUri);
		localIntent.putExtra("com.welriRia.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(localIntent);
	}

	private File download(String sourceUri, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (sourceUri != null && destPath != null) {
			File file = new File(destPath);

			if (file.isDirectory()) {
				// A null name throws before the try, so no error broadcast is sent and no Wi-Fi
				// lock is taken.
				final String fn = URLUtil.guessFileName(sourceUri, null, null);
				if (fn == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				file = new File(file, fn);
			}

			// An existing file is returned without downloading or a DOWNLOADING broadcast, and the
			// caller still reports it as downloaded.
			if (!overwrite && file.exists())
				return file;

			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "SampleApp-FileDownloader");

			try {
				if (wifiLock != null) {
					// Not reference-counted, so the one release in finally undoes the acquire.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				broadcastDownloading(sourceUri, file.getAbsolutePath(), intent);

				// The listener gets its own copy of the request intent for its progress
				// broadcasts.
				progressListener = new DownloadProgressListener(sourceUri, new Intent(intent));
				Downloader.download(sourceUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				// Null tells onHandleIntent not to broadcast DOWNLOADED.
				file = null;
				broadcastError(sourceUri, ex.getMessage(), intent);
			}
			finally {
				// Checked because acquire may have failed or been skipped.
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
			return file;
		}
		return null;
	}
}
