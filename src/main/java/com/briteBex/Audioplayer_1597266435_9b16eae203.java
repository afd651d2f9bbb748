package com.briteBex;

import android.content.Intent;

/**
 * Its playlist's tracks, and dialog 2 with a track's title, artist, album, year, comment and
 * address.
 */
public class Audioplayer_1597266435_9b16eae203 extends AudioplayerScreen {

	String failedUrl;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	boolean showingTrackInfo;

	public Audioplayer_1597266435_9b16eae203() {
		super("9b16eae203");
	}

	static void access$2900(Audioplayer_1597266435_9b16eae203 screen, AudioItem item, DownloadResult result) {
		screen.downloadFinished(item, result, screen.failedUrl);
	}

	static void access$4300(Audioplayer_1597266435_9b16eae203 screen) {
		screen.loadTrackInfoDialog();
	}

	static void access$4500(Audioplayer_1597266435_9b16eae203 screen) {
		screen.freeTrackInfoDialog();
	}

	static void access$4700(Audioplayer_1597266435_9b16eae203 screen) {
		screen.resetTrackInfoDialog();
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
		return new Audioplayer_1597266435_9b16eae203$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1597266435_9b16eae203$17(this, item);
	}

	@Override
	Runnable showDialogRunnable(AudioItem item) {
		return new Audioplayer_1597266435_9b16eae203$18(this, item);
	}

	@Override
	Runnable trackInfoErrorRunnable() {
		return new Audioplayer_1597266435_9b16eae203$19(this);
	}

	@Override
	String[] trackInfoFields() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation};
	}
}
