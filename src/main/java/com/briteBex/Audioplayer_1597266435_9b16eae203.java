/*
 * Binds the shared player screen to its own playlist manager and fills dialog 2 with one track's
 * details. The overrides return the manager's intent, prefix and playlist, and build a helper for
 * each download, tag read or fallback. The tag helpers set the info fields, load them into the
 * dialog view and show dialog 2, while the error helper only closes dialog 3 with a toast.
 */
package com.briteBex;

import android.content.Intent;
import android.widget.Toast;

/**
 * Its playlist's tracks, and dialog 2 with a track's title, artist, album, year, comment and
 * address.
 */
public class Audioplayer_1597266435_9b16eae203 extends AudioplayerScreen {

	/**
	 * Last message kept by any of this screen's download listeners, read when a download finishes;
	 * null until a status keeps one.
	 */
	String downloadMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	boolean showingTrackInfo;

	public Audioplayer_1597266435_9b16eae203() {
		// The id names the screen's data: its playlist file is audioplayer_9b16eae203.playlist and
		// its arrays begin audioplayer_9b16eae203_, shown on the default audioplayer layout.
		super("9b16eae203");
	}

	@Override
	Intent loadIntent(String fileName) {
		return Audioplayer_1597266435_9b16eae203_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1597266435_9b16eae203_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist playlist() {
		return Audioplayer_1597266435_9b16eae203_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1597266435_9b16eae203_PlaylistManager.setCurrentPlaylist(playlist);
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
		// Sets the line order of dialog 2; lines() drops null and empty entries, so a track titled
		// Intro with no tags shows only Intro and its URI, on two lines.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation};
	}

	static final class ItemDownloadListener implements Downloads.DownloadListener {
		final Audioplayer_1597266435_9b16eae203 audioPlayer;
		final AudioItem audioItem;

		ItemDownloadListener(Audioplayer_1597266435_9b16eae203 audioPlayer,
				AudioItem audioItem) {
			this.audioPlayer = audioPlayer;
			this.audioItem = audioItem;
		}

		@Override
		public final void onDownloadFinished(DownloadResult downloadResult) {
			// The message is read when the download ends, so it is the latest one any listener of
			// this screen kept.
			audioPlayer.downloadFinished(audioItem, downloadResult, audioPlayer.downloadMessage);
		}

		@Override
		public final void onDownloadStatus(String message, int status) {
			// Only status codes -3 and -1 keep the message.
			if (status == -3 || status == -1) {
				// Each matching status overwrites the earlier message; other status codes leave the
				// previous value in place.
				audioPlayer.downloadMessage = message;
			}
		}
	}

	static final class ItemTrackInfoCallback implements TrackInfoCallback {
		final Audioplayer_1597266435_9b16eae203 audioPlayer;
		final AudioItem audioItem;

		ItemTrackInfoCallback(Audioplayer_1597266435_9b16eae203 audioPlayer,
				AudioItem audioItem) {
			this.audioPlayer = audioPlayer;
			this.audioItem = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audioPlayer.removeDialog(3);

			// Removes dialog 2 and drops its view, so loadTrackInfoDialog inflates a new one and
			// the next showDialog(2) builds the dialog afresh.
			audioPlayer.freeTrackInfoDialog();

			audioPlayer.infoTitle = audioItem.title;
			if (trackInfo != null) {
				audioPlayer.infoArtist = trackInfo.artist;
				audioPlayer.infoAlbum = trackInfo.album;
				audioPlayer.infoYear = trackInfo.year;
			} else {
				audioPlayer.infoArtist = "";
				audioPlayer.infoAlbum = "";
				audioPlayer.infoYear = "";
			}
			// The comment is always blank, so lines() leaves it out of dialog 2.
			audioPlayer.infoComment = "";
			audioPlayer.infoLocation = audioItem.uri;

			audioPlayer.loadTrackInfoDialog();

			// The flag is set before showDialog(2), after loadTrackInfoDialog has read the new fields.
			audioPlayer.showingTrackInfo = true;
			audioPlayer.resetTrackInfoDialog();
			// With dialog 2 removed, this goes through onCreateDialog(2), which wraps the filled
			// view in a new AlertDialog with an OK button.
			audioPlayer.showDialog(2);
		}
	}

	static final class ItemDialogRunnable implements Runnable {
		final Audioplayer_1597266435_9b16eae203 audioPlayer;
		final AudioItem audioItem;

		ItemDialogRunnable(Audioplayer_1597266435_9b16eae203 audioPlayer, AudioItem audioItem) {
			this.audioPlayer = audioPlayer;
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {

			// Same end state as the null-trackInfo path of ItemTrackInfoCallback, but
			// resetTrackInfoDialog runs here before the info fields are filled.
			audioPlayer.removeDialog(3);

			audioPlayer.freeTrackInfoDialog();
			audioPlayer.resetTrackInfoDialog();
			audioPlayer.infoTitle = audioItem.title;
			audioPlayer.infoArtist = "";
			audioPlayer.infoAlbum = "";
			audioPlayer.infoYear = "";
			audioPlayer.infoComment = "";
			audioPlayer.infoLocation = audioItem.uri;
			audioPlayer.loadTrackInfoDialog();
			audioPlayer.showingTrackInfo = true;

			audioPlayer.showDialog(2);
		}
	}

	/**
	 * Handed to TrackInfo.read as its error action; dialog 2 and the info fields are left as they
	 * were.
	 */
	static final class ErrorToastRunnable implements Runnable {
		final Audioplayer_1597266435_9b16eae203 audioPlayer;

		ErrorToastRunnable(Audioplayer_1597266435_9b16eae203 audioPlayer) {
			this.audioPlayer = audioPlayer;
		}

		@Override
		public final void run() {
			audioPlayer.removeDialog(3);

			Toast.makeText(audioPlayer, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
