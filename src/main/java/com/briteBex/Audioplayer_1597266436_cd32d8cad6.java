/*
 * Ties the shared AudioplayerScreen base to one playlist manager: load intents, the action prefix
 * and the playlist are all read and written through static calls on
 * Audioplayer_1597266436_cd32d8cad6_PlaylistManager. For each item, the base class gets a fresh
 * listener or task object for downloads, track info, the dialog and the track info error.
 */
package com.briteBex;

import android.content.Intent;

/**
 * The launcher screen: its playlist's tracks, and dialog 2 with a track's title, artists, album,
 * comment and description.
 */
public class Audioplayer_1597266436_cd32d8cad6 extends AudioplayerScreen {

	String downloadErrorMessage;
	String trackTitle;
	String albumName;
	String albumArtist;
	String trackArtist;
	String trackComment;
	String trackDescription;
	boolean showingTrackInfo;

	public Audioplayer_1597266436_cd32d8cad6() {
		super("cd32d8cad6");
	}

	/**
	 * Passes on whatever message was last stored in downloadErrorMessage, which is still null if
	 * nothing has set it.
	 */
	void handleDownloadResult(AudioItem item, DownloadResult result) {
		downloadFinished(item, result, downloadErrorMessage);
	}

	@Override
	Intent loadIntent(String fileName) {
		return Audioplayer_1597266436_cd32d8cad6_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1597266436_cd32d8cad6_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist playlist() {
		return Audioplayer_1597266436_cd32d8cad6_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1597266436_cd32d8cad6_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloads.DownloadListener downloadListener(AudioItem item) {
		return new TrackDownloadListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new TrackInfoListener(this, item);
	}

	@Override
	Runnable showDialogRunnable(AudioItem item) {
		return new ShowTrackDialogTask(this, item);
	}

	@Override
	Runnable trackInfoErrorRunnable() {
		return new TrackInfoErrorTask(this);
	}

	@Override
	String[] trackInfoFields() {
		// The order is title, track artist, album name, album artist, comment, description, which
		// is not the order the fields are declared in (album name and album artist come before
		// track artist there).
		return new String[] {trackTitle, trackArtist, albumName, albumArtist, trackComment, trackDescription};
	}
}
