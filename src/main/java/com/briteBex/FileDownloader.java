/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage as a local
 * broadcast carrying the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. Cancel intents are acted on in onStartCommand on the main thread, and reach the running
 * download through volatile flags it shares with its ProgressReporter. Cancels for a URI that is
 * not running are queued and consumed when that URI's request is dequeued, and timestamps keep a
 * cancel from hitting later requests.
 */
package com.briteBex;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

	/**
	 * URI and timestamp of the download the worker thread last started; they are written in
	 * onHandleIntent and read by cancel handling on the main thread, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, reset only when the next download starts, and
	 * checked once the fetch returns.
	 */
	private volatile boolean cancelled;
	// Cancels of downloads not yet running: the URI and the cancel's timestamp.
	private final Map<String, Long> queuedCancels = new ConcurrentHashMap<String, Long>();
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for every download, so onStartCommand and onDestroy can flag the transfer in
	 * flight.
	 */
	volatile ProgressReporter progressReporter;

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
		// Flagging the reporter as well makes its next onProgress call return true.
		cancelled = true;
		if (progressReporter!=null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (ACTION_CANCEL.equals(action)) {
					String targetUri = intent.getStringExtra(EXTRA_FROM_URI);
					long targetTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// ignore cancel requests that are older than the current download
					boolean timestampMatch = (targetTimestamp == 0 || timestamp == 0 || targetTimestamp >= timestamp);
					// A null URI cancels whatever runs, and an empty one is ignored. Example: if
					// the running download is stamped 500, a cancel for its URI stamped 400 fails
					// the match and is queued, while one stamped 0 or 600 stops it.
					if (targetUri==null || (targetUri.length() > 0 && targetUri.equals(fromUri) && timestampMatch)) {
						cancelled = true;
						if (progressReporter!=null) {
							progressReporter.cancelled = true;
						}
						broadcastCancelled(fromUri, intent);
						stopSelf();
					} else if (targetUri.length() > 0) {
						// A later cancel for the same URI overwrites the earlier entry, and
						// onHandleIntent consumes it.
						queuedCancels.put(targetUri, targetTimestamp);
					}
				}
			}
		}
		// The superclass queues every intent for onHandleIntent, cancels included, which is why
		// that method skips cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel has done its work in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// A cancel of an earlier download does not carry over to this one.
		cancelled = false;
		// Published before the fetch, so cancels arriving meanwhile can match this download.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// A queued download is skipped when a cancel for its URI came after it was requested.
		final Long cancelTimestamp = fromUri == null ? null : queuedCancels.remove(fromUri);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
			broadcastCancelled(fromUri, intent);
		} else {
			File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
			// Cancellation wins over a returned file; a null result without cancellation means
			// downloadFile has already broadcast the error.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (result!=null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_DOWNLOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent!=null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
				broadcastManager.sendBroadcast(broadcast);
			}
		}
	}

	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwriteExisting, final Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
		    // A directory target gets a file name that URLUtil guesses from the URI.
		    if (toFile.isDirectory()) {
				final String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename==null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, filename);
			}
			// An existing file is handed back untouched, and the caller then reports it as
			// DOWNLOADED.
			if (!overwriteExisting && toFile.exists()) {
				return toFile;
			}
			final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// The lock is not reference-counted, so the single release in finally frees
					// it; a failed acquire is only logged and the download goes on.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_DOWNLOADING);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent !=null) {
					broadcast.putExtras(originalIntent.getExtras());
				}
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
				broadcastManager.sendBroadcast(broadcast);
				// A copy of the request backs the progress broadcasts, and the field lets cancel
				// handling reach this reporter.
				progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
				FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
				// Returned whenever fetch ends without an IOException; onHandleIntent checks
				// cancelled before announcing success.
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				// The error is broadcast here, then null falls through to the final return.
				broadcastError(fromUri, e.getMessage(), originalIntent);
			} finally {
				// Runs on every exit from the try, so the lock never outlives the fetch.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent !=null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent !=null) {
			broadcast.putExtras(originalIntent.getExtras());
		}
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	public static final String ACTION_CANCEL = "com.briteBex.FileDownloader.action.CANCEL";
	public static final String BROADCAST_CANCELLED = "com.briteBex.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADING = "com.briteBex.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.briteBex.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.briteBex.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.briteBex.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_FROM_URI = "com.briteBex.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.briteBex.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.briteBex.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.briteBex.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.briteBex.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.briteBex.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.briteBex.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.briteBex.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.briteBex.extra.ERROR_MESSAGE";

	/**
	 * Turns FileFetcher callbacks into PROGRESS broadcasts; its cancelled flag is set from the
	 * main thread and returned from every onProgress call.
	 */
	final class ProgressReporter implements FileFetcher.TransferCallback {
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		volatile boolean cancelled;

		ProgressReporter(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize() {
			// The chunk is five percent of the total but at least 2 MiB: a 100 MiB file gives 5
			// MiB, a 10 MiB file gives 2 MiB, and a total of 0 (unknown or not yet set) also gives
			// 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more broadcasts go out; TOTAL_BYTES is 0 until setTotalBytes has
			// been called.
			if (!cancelled) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PROGRESS);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent !=null) {
					broadcast.putExtras(originalIntent.getExtras());
				}
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(broadcast);
			}
			return cancelled;
		}
	}

}
