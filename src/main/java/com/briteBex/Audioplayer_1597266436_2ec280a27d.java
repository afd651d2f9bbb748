/*
 * Binds the shared audio player screen to one playlist. Each hook either calls into
 * Audioplayer_1597266436_2ec280a27d_PlaylistManager or returns a small nested object that holds
 * this activity and, in most cases, an item. The nested track-info handlers write the six track
 * fields, remove dialog 3, set trackInfoReady and show dialog 2. The error path only removes
 * dialog 3 and shows a toast. downloadMessage is state shared with the download listener, which
 * keeps some status messages and passes the latest one on when a download finishes.
 */
package com.briteBex;

import android.content.Intent;
import android.widget.Toast;

/**
 * Its playlist's tracks, and dialog 2 with a track's title, artist, album, year, comment and
 * address.
 */
public class Audioplayer_1597266436_2ec280a27d extends AudioplayerScreen {

	/**
	 * Written only by onDownloadStatus for codes -3 and -1, and never cleared in this class, so it
	 * can still hold a message from an earlier download.
	 */
	String downloadMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackSource;
	/**
	 * Set true once the fields are filled and loadTrackInfoDialog has run; no path in this class
	 * sets it back to false.
	 */
	boolean trackInfoReady;

	public Audioplayer_1597266436_2ec280a27d() {
		super("2ec280a27d");
	}

	@Override
	Intent loadIntent(String fileName) {
		return Audioplayer_1597266436_2ec280a27d_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1597266436_2ec280a27d_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist playlist() {
		return Audioplayer_1597266436_2ec280a27d_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1597266436_2ec280a27d_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	Downloads.DownloadListener downloadListener(AudioItem item) {
		return new ItemDownloadListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new ItemTrackInfoCallback(this, item);
	}

	@Override
	Runnable showDialogRunnable(AudioItem item) {
		return new ItemDialogRunnable(this, item);
	}

	@Override
	Runnable trackInfoErrorRunnable() {
		return new ErrorToastRunnable(this);
	}

	@Override
	String[] trackInfoFields() {
		// The order is title, artist, album, year, comment, source; each entry is null until a
		// track-info path first assigns it.
		return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackSource};
	}

	/**
	 * Download callback bound to the activity and the item it was started for. The finished result
	 * goes to downloadFinished together with that item.
	 */
	static final class ItemDownloadListener implements Downloads.DownloadListener {
		final Audioplayer_1597266436_2ec280a27d activity;
		final AudioItem item;

		ItemDownloadListener(final Audioplayer_1597266436_2ec280a27d activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onDownloadFinished(final DownloadResult downloadResult) {
			// The message passed on is whatever the latest status with code -3 or -1 stored,
			// possibly for another item.
			this.activity.downloadFinished(this.item, downloadResult, this.activity.downloadMessage);
		}

		@Override
		public final void onDownloadStatus(final String message, final int code) {
			// Statuses with any other code leave the kept message unchanged.
			if (code == -3 || code == -1) {
				this.activity.downloadMessage = message;
			}
		}
	}

	static final class ItemTrackInfoCallback implements TrackInfoCallback {
		final Audioplayer_1597266436_2ec280a27d activity;
		final AudioItem item;

		ItemTrackInfoCallback(final Audioplayer_1597266436_2ec280a27d activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			this.activity.freeTrackInfoDialog();
			// The title always comes from the item, never from the tags, even when trackInfo is
			// present.
			this.activity.trackTitle = this.item.title;
			// With no trackInfo, artist, album and year become empty strings rather than staying
			// at their previous values.
			if (trackInfo != null) {
				this.activity.trackArtist = trackInfo.artist;
				this.activity.trackAlbum = trackInfo.album;
				this.activity.trackYear = trackInfo.year;
			}
			else {
				this.activity.trackArtist = "";
				this.activity.trackAlbum = "";
				this.activity.trackYear = "";
			}
			// The comment is empty on this path even when tags were read.
			this.activity.trackComment = "";
			this.activity.trackSource = this.item.uri;
			this.activity.loadTrackInfoDialog();
			this.activity.trackInfoReady = true;
			this.activity.resetTrackInfoDialog();
			this.activity.showDialog(2);
		}
	}

	/**
	 * Runnable that fills the track fields from the item alone, leaving every other field empty.
	 * Unlike the callback, it calls resetTrackInfoDialog before the fields are assigned.
	 */
	static final class ItemDialogRunnable implements Runnable {
		final Audioplayer_1597266436_2ec280a27d activity;
		final AudioItem item;

		ItemDialogRunnable(final Audioplayer_1597266436_2ec280a27d activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			this.activity.freeTrackInfoDialog();
			this.activity.resetTrackInfoDialog();
			this.activity.trackTitle = this.item.title;
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
			this.activity.trackComment = "";
			this.activity.trackSource = this.item.uri;
			this.activity.loadTrackInfoDialog();
			this.activity.trackInfoReady = true;
			this.activity.showDialog(2);
		}
	}

	static final class ErrorToastRunnable implements Runnable {
		final Audioplayer_1597266436_2ec280a27d activity;

		ErrorToastRunnable(final Audioplayer_1597266436_2ec280a27d activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// Track fields and trackInfoReady keep their earlier values here; only the dialog is
			// removed and a long toast shown.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
