/*
 * Binds the shared player screen to its own playlist manager and shows a track's tags, blank notes
 * and description in dialog 2. Each helper keeps the screen, and each helper except the error one
 * also keeps the track, in final fields set by a constructor written last in its class. The filled
 * fields go into a new dialog view before dialog 2 is shown.
 */
package com.briteBex;

import android.content.Intent;
import android.widget.Toast;

/**
 * Its playlist's tracks, and dialog 2 with a track's title, artist, album, genre, notes and
 * description.
 */
public class Audioplayer_1597266435_db37197c0f extends AudioplayerScreen {

	/**
	 * Message kept by any of the screen's download listeners, shown by downloadFinished when a
	 * download fails; null until one is kept.
	 */
	String downloadError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoNotes;
	String infoDescription;
	/**
	 * Turned true by both tag helpers just before dialog 2 appears.
	 */
	boolean infoReady;

	public Audioplayer_1597266435_db37197c0f() {
		// Selects audioplayer_db37197c0f.playlist as the playlist file and the
		// audioplayer_db37197c0f_ arrays to expand it from.
		super("db37197c0f");
	}

	@Override
	Intent loadIntent(String fileName) {
		return Audioplayer_1597266435_db37197c0f_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1597266435_db37197c0f_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist playlist() {
		return Audioplayer_1597266435_db37197c0f_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1597266435_db37197c0f_PlaylistManager.setCurrentPlaylist(playlist);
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
		// Dialog 2 lists these in order, skipping null and empty ones; infoNotes is always blank,
		// so at most five lines show.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoDescription};
	}

	static final class ItemDownloadListener
		implements Downloads.DownloadListener
	{
		final Audioplayer_1597266435_db37197c0f outer;
		final AudioItem item;

		@Override
		public final void onDownloadStatus(String message, int code)
		{
			// Only these error codes keep their message
			if(code == -3 || code == -1)
				outer.downloadError = message;
		}

		@Override
		public final void onDownloadFinished(DownloadResult downloadresult)
		{
			// Reads the shared message only now, when the result is known.
			outer.downloadFinished(item, downloadresult, outer.downloadError);
		}

		ItemDownloadListener(Audioplayer_1597266435_db37197c0f outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
	}

	static final class ItemTrackInfoCallback
		implements TrackInfoCallback
	{

		final Audioplayer_1597266435_db37197c0f outer;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			outer.removeDialog(3);
			// Dropping dialog 2 and its view makes loadTrackInfoDialog inflate a new view and
			// showDialog(2) create a new dialog around it.
			outer.freeTrackInfoDialog();
			outer.infoTitle = item.title;
			if(trackinfo != null)
			{
				// Tag values are copied as given; lines() skips any that are null or empty.
				outer.infoArtist = trackinfo.artist;
				outer.infoAlbum = trackinfo.album;
				outer.infoGenre = trackinfo.genre;
			} else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoNotes = "";
			// The description comes from the playlist entry, so it shows even with no tags.
			outer.infoDescription = item.description;
			outer.loadTrackInfoDialog();
			outer.infoReady = true;
			outer.resetTrackInfoDialog();
			// Creates dialog 2 anew through onCreateDialog(2), since it was removed above.
			outer.showDialog(2);
		}

		ItemTrackInfoCallback(Audioplayer_1597266435_db37197c0f outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
	}

	static final class ItemDialogRunnable
		implements Runnable
	{
		final Audioplayer_1597266435_db37197c0f outer;
		final AudioItem item;

		@Override
		public final void run()
		{
			// The fallback with no track info: every field is blank except title and description.
			// Unlike the callback, resetTrackInfoDialog runs before the fields are set.
			outer.removeDialog(3);
			outer.freeTrackInfoDialog();
			outer.resetTrackInfoDialog();
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoNotes = "";
			outer.infoDescription = item.description;
			outer.loadTrackInfoDialog();
			outer.infoReady = true;
			outer.showDialog(2);
		}

		ItemDialogRunnable(Audioplayer_1597266435_db37197c0f outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}
	}

	/**
	 * TrackInfo.read's error action: it closes the progress dialog and shows a toast, leaving the
	 * info fields as they were.
	 */
	static final class ErrorToastRunnable
		implements Runnable
	{
		final Audioplayer_1597266435_db37197c0f outer;

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		ErrorToastRunnable(Audioplayer_1597266435_db37197c0f outer)
		{
			this.outer = outer;
		}
	}
}
