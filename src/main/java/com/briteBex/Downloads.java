/*
 * Starts a download through AudioCacheService and listens on the local broadcast bus for the
 * outcome for that one URI. download registers its receiver before it starts the service, so the
 * receiver is in place before the service can broadcast. The receiver filters broadcasts by URI
 * and reports an error or cancel status first. It then unregisters itself and calls
 * onDownloadFinished once.
 */
package com.briteBex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hands a track's download to {@link AudioCacheService} and turns the service's broadcasts for
 * that URI into the listener's calls.
 */
final class Downloads {

	interface DownloadListener {
		void onDownloadFinished(DownloadResult result);

		/**
		 * Code -1 is a failure, -3 a cancel.
		 */
		void onDownloadStatus(String message, int code);
	}

	private Downloads() {
	}

	static void download(Context context, final String uri, final DownloadListener listener) {
		final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
		IntentFilter filter = new IntentFilter("com.briteBex.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.briteBex.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.briteBex.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.briteBex.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// DOWNLOADED and ALREADY_IN_CACHE name the URI in FROM_URI, the others in FILE.
				String path = null;
				// A matching FROM_URI means a success broadcast: success is then just path !=
				// null, so a reply without TO_PATH still counts as a failure.
				if (uri.equals(intent.getStringExtra("com.briteBex.extra.FROM_URI"))) {
					path = intent.getStringExtra("com.briteBex.extra.TO_PATH");
				} else if (!uri.equals(intent.getStringExtra("com.briteBex.extra.FILE"))) {
					return;
				} else if ("com.briteBex.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
					listener.onDownloadStatus(intent.getStringExtra("com.briteBex.extra.ERROR_MESSAGE"), -1);
				} else if ("CANCELLED".equals(intent.getStringExtra("com.briteBex.extra.STATUS"))) {
					listener.onDownloadStatus(context.getString(R.string.download_cancelled), -3);
				} else {
					// A status other than CANCELLED for this URI is ignored, and the receiver
					// keeps waiting.
					return;
				}
				// Unregistering before notifying limits each receiver to one finished result. The
				// error and cancel paths leave path null, which gives an empty path with success
				// false.
				broadcaster.unregisterReceiver(this);
				listener.onDownloadFinished(new DownloadResult(uri, path == null ? "" : path, path != null));
			}
		}, filter);
		context.startService(new Intent("com.briteBex.AudioCache.action.DOWNLOAD", null, context,
				AudioCacheService.class).putExtra("com.briteBex.extra.FROM_URI", uri));
	}
}
