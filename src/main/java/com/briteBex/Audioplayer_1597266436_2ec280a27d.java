package com.briteBex;

import android.content.Intent;

/**
 * Its playlist's tracks, and dialog 2 with a track's title, artist, album, year, comment and
 * address.
 */
public class Audioplayer_1597266436_2ec280a27d extends AudioplayerScreen {

	String downloadMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackSource;
	boolean trackInfoReady;

	public Audioplayer_1597266436_2ec280a27d() {
		super("2ec280a27d");
	}

	static void access$2900(Audioplayer_1597266436_2ec280a27d screen, AudioItem item, DownloadResult result) {
		screen.downloadFinished(item, result, screen.downloadMessage);
	}

	static void access$4300(Audioplayer_1597266436_2ec280a27d screen) {
		screen.loadTrackInfoDialog();
	}

	static void access$4500(Audioplayer_1597266436_2ec280a27d screen) {
		screen.freeTrackInfoDialog();
	}

	static void access$4700(Audioplayer_1597266436_2ec280a27d screen) {
		screen.resetTrackInfoDialog();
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
		return new Audioplayer_1597266436_2ec280a27d$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1597266436_2ec280a27d$17(this, item);
	}

	@Override
	Runnable showDialogRunnable(AudioItem item) {
		return new Audioplayer_1597266436_2ec280a27d$18(this, item);
	}

	@Override
	Runnable trackInfoErrorRunnable() {
		return new Audioplayer_1597266436_2ec280a27d$19(this);
	}

	@Override
	String[] trackInfoFields() {
		return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackSource};
	}
}
