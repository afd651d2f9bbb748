package com.briteBex;

import android.content.Intent;

/**
 * Its playlist's tracks, and dialog 2 with a track's title, artist, album, genre, comment and
 * description.
 */
public class Audioplayer_1597266435_b02889d5b5 extends AudioplayerScreen {

	String downloadedPath;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean infoDialogShown;

	public Audioplayer_1597266435_b02889d5b5() {
		super("b02889d5b5");
	}

	static void access$2900(Audioplayer_1597266435_b02889d5b5 screen, AudioItem item, DownloadResult result) {
		screen.downloadFinished(item, result, screen.downloadedPath);
	}

	static void access$4300(Audioplayer_1597266435_b02889d5b5 screen) {
		screen.loadTrackInfoDialog();
	}

	static void access$4500(Audioplayer_1597266435_b02889d5b5 screen) {
		screen.freeTrackInfoDialog();
	}

	static void access$4700(Audioplayer_1597266435_b02889d5b5 screen) {
		screen.resetTrackInfoDialog();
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
		return new Audioplayer_1597266435_b02889d5b5$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1597266435_b02889d5b5$17(this, item);
	}

	@Override
	Runnable showDialogRunnable(AudioItem item) {
		return new Audioplayer_1597266435_b02889d5b5$18(this, item);
	}

	@Override
	Runnable trackInfoErrorRunnable() {
		return new Audioplayer_1597266435_b02889d5b5$19(this);
	}

	@Override
	String[] trackInfoFields() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}
}
