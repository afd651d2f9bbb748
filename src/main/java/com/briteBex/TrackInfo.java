package com.briteBex;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a downloaded track. A tag the file lacks is null.
 */
final class TrackInfo {
	String title;
	String artist;
	String album;
	String albumArtist;
	String year;
	String genre;

	/**
	 * Reads the tags of the file at path off the main thread, then runs callback with them, or
	 * onError when they can't be read, on the activity's main thread.
	 */
	static void read(final Activity activity, final String path, final TrackInfoCallback callback,
			final Runnable onError) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(path);
					final TrackInfo info = new TrackInfo();
					info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
					info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					info.albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
					info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					retriever.release();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onTrackInfo(info);
						}
					});
				} catch (RuntimeException | IOException e) {
					activity.runOnUiThread(onError);
				}
			}
		}).start();
	}
}
