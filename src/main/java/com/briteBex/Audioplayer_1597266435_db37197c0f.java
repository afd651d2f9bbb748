package com.briteBex;

import android.content.Intent;

/**
 * Its playlist's tracks, and dialog 2 with a track's title, artist, album, genre, notes and
 * description.
 */
public class Audioplayer_1597266435_db37197c0f extends AudioplayerScreen {

	String downloadError;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoNotes;
	String infoDescription;
	boolean infoReady;

	public Audioplayer_1597266435_db37197c0f() {
		super("db37197c0f");
	}

	static void access$2900(Audioplayer_1597266435_db37197c0f screen, AudioItem item, DownloadResult result) {
		screen.downloadFinished(item, result, screen.downloadError);
	}

	static void access$4300(Audioplayer_1597266435_db37197c0f screen) {
		screen.loadTrackInfoDialog();
	}

	static void access$4500(Audioplayer_1597266435_db37197c0f screen) {
		screen.freeTrackInfoDialog();
	}

	static void access$4700(Audioplayer_1597266435_db37197c0f screen) {
		screen.resetTrackInfoDialog();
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
		return new Audioplayer_1597266435_db37197c0f$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1597266435_db37197c0f$17(this, item);
	}

	@Override
	Runnable showDialogRunnable(AudioItem item) {
		return new Audioplayer_1597266435_db37197c0f$18(this, item);
	}

	@Override
	Runnable trackInfoErrorRunnable() {
		return new Audioplayer_1597266435_db37197c0f$19(this);
	}

	@Override
	String[] trackInfoFields() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoDescription};
	}
}
