/*
 * Binds the shared player screen to its own playlist manager and shows a track's tags and
 * description in dialog 2. Each helper keeps the screen in outer, and the track helpers keep the
 * track too. A tag read or the no-file fallback sets the info fields, loads them into a fresh
 * dialog view and shows dialog 2, while the error helper only closes dialog 3 and shows a toast.
 */
package com.briteBex;

import android.content.Intent;
import android.widget.Toast;

/**
 * Its playlist's tracks, and dialog 2 with a track's title, artist, album, genre, comment and
 * description.
 */
public class Audioplayer_1597266435_b02889d5b5 extends AudioplayerScreen {

	/**
	 * Shared by all download listeners of the screen; when a download fails, downloadFinished
	 * toasts whatever this holds at that moment.
	 */
	String downloadMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	/**
	 * Set true by both tag helpers right before dialog 2 is shown.
	 */
	boolean infoDialogShown;

	public Audioplayer_1597266435_b02889d5b5() {
		// Makes the playlist file audioplayer_b02889d5b5.playlist and the arrays
		// audioplayer_b02889d5b5_files, _titles, _descriptions and _track_types.
		super("b02889d5b5");
	}

	@Override
	Intent loadIntent(String fileName) {
		return Audioplayer_1597266435_b02889d5b5_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1597266435_b02889d5b5_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist playlist() {
		return Audioplayer_1597266435_b02889d5b5_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1597266435_b02889d5b5_PlaylistManager.setCurrentPlaylist(playlist);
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
		// Lines of dialog 2 in this order, with null and empty ones dropped by lines(); with no
		// tags the dialog shows just the title and description.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}

	static final class ItemDownloadListener
		implements 	Downloads.DownloadListener
	{
		final Audioplayer_1597266435_b02889d5b5 outer;
		final AudioItem item;

		ItemDownloadListener
			(final Audioplayer_1597266435_b02889d5b5 outer, final AudioItem item)
		{
			super();
			this.outer = outer;
			this.item = item;
		}

		//------------------------------------------------------------------------------

		@Override
		public final void onDownloadFinished(DownloadResult result)
		{
			// Passes the kept message, which downloadFinished shows only when the result is not a
			// success.
			outer.downloadFinished(item, result, outer.downloadMessage);
		}

		//------------------------------------------------------------------------------

		@Override
		public final void onDownloadStatus(String message, int status)
		{
			// Remember the message for status codes -3 and -1
			if ((status == -3) ||
				(status == -1))
				outer.downloadMessage = message;
		}
	}

	static final class ItemTrackInfoCallback
		implements TrackInfoCallback
	{
		final Audioplayer_1597266435_b02889d5b5 outer;
		final AudioItem item;

		ItemTrackInfoCallback
			(final Audioplayer_1597266435_b02889d5b5 outer, final AudioItem item)
		{
			super();
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			outer.removeDialog(3);
			// Removing the old dialog 2 and its view makes showDialog(2) below create both again,
			// so the new text is shown.
			outer.freeTrackInfoDialog();
			outer.infoTitle = item.title;
			if (trackInfo != null)
			{
				outer.infoArtist = trackInfo.artist;
				outer.infoAlbum = trackInfo.album;
				outer.infoGenre = trackInfo.genre;
			}
			else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			// Always blank, so the comment line never appears.
			outer.infoComment = "";
			// Taken from the playlist, not from the tags, so it shows even when no tags were read.
			outer.infoDescription = item.description;
			outer.loadTrackInfoDialog();
			outer.infoDialogShown = true;
			outer.resetTrackInfoDialog();
			// Runs onCreateDialog(2), as the dialog was removed above.
			outer.showDialog(2);
		}
	}

	/**
	 * Used when the track has no local file, so the dialog is filled from the track alone.
	 */
	static final class ItemDialogRunnable
		implements   Runnable
	{
		final Audioplayer_1597266435_b02889d5b5 outer;
		final AudioItem item;

		ItemDialogRunnable
			(final Audioplayer_1597266435_b02889d5b5 outer, final AudioItem item)
		{
			super();
			this.outer = outer;
			this.item = item;
		}

		//------------------------------------------------------------------------------

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.freeTrackInfoDialog();
			outer.resetTrackInfoDialog();
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoComment = "";
			outer.infoDescription = item.description;
			outer.loadTrackInfoDialog();
			outer.infoDialogShown = true;
			outer.showDialog(2);
		}
	}

	static final class ErrorToastRunnable
		implements   Runnable
	{
		final Audioplayer_1597266435_b02889d5b5 outer;

		ErrorToastRunnable(final Audioplayer_1597266435_b02889d5b5 outer)
		{
			super();
			this.outer = outer;
		}

		//------------------------------------------------------------------------------

		@Override
		public final void run()
		{
			// Closes the progress dialog; the earlier info fields and dialog 2 are left untouched.
			outer.removeDialog(3);
			Toast.makeText
				(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
