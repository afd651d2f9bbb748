/*
 * Adds a track display and play and stop buttons to the shared screen. Each call to play, from a
 * tap or after a finished download, starts playback, records the track's fields, refreshes the
 * display and dialog 2 and enables both buttons, which onCreate leaves disabled. The playlist,
 * download and track info hooks delegate to this screen's playlist manager and helper classes.
 */
package com.briteBex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Its playlist's tracks under a track display with play and stop buttons, which work once a track
 * is chosen. Dialog 2 shows the track display's fields and the track's URI.
 */
public class Audioplayer_1597266435_2eba8923f8 extends AudioplayerScreen {

	/**
	 * Passed to downloadFinished, which shows it when a download fails.
	 */
	String downloadMessage;
	String trackUri;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackDetails;
	String trackPath;
	boolean manualLaunch;
	/**
	 * Track last passed to play; the play button plays it again.
	 */
	private AudioItem chosen;
	private TextView trackDisplay;
	private View playButton;
	private View stopButton;

	public Audioplayer_1597266435_2eba8923f8() {
		super("2eba8923f8", R.layout.audioplayer_2eba8923f8);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate sets this screen's layout, so the views can only be found after it.
		super.onCreate(savedInstanceState);
		trackDisplay = findViewById(R.id.track_display);
		playButton = findViewById(R.id.play);
		stopButton = findViewById(R.id.stop);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play(chosen);
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayback();
			}
		});
		disableMediaItemButtons();
	}

	@Override
	void play(AudioItem item) {
		super.play(item);
		chosen = item;
		trackUri = item.uri;
		trackPath = item.path;
		trackTitle = item.title;
		// Artist and album are cleared because an AudioItem carries no tags, so a previous track's
		// values never linger.
		trackArtist = "";
		trackAlbum = "";
		trackDetails = item.description;
		refreshDisplay();
		playButton.setEnabled(true);
		stopButton.setEnabled(true);
	}

	void onDownloadCompleted(AudioItem item, DownloadResult result) {
		downloadFinished(item, result, downloadMessage);
	}

	void disableMediaItemButtons() {
		playButton.setEnabled(false);
		stopButton.setEnabled(false);
	}

	/**
	 * Shows the track fields in the track display and in dialog 2, which this screen keeps.
	 */
	void refreshDisplay() {
		// lines skips null and empty fields, so a title, the two cleared fields and a description
		// give two lines: title, then description.
		trackDisplay.setText(lines(trackTitle, trackArtist, trackAlbum, trackDetails));
		// Dialog 2 gets the same fields plus the URI, from trackInfoFields.
		loadTrackInfoDialog();
	}

	@Override
	Intent loadIntent(String fileName) {
		return Audioplayer_1597266435_2eba8923f8_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1597266435_2eba8923f8_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist playlist() {
		return Audioplayer_1597266435_2eba8923f8_PlaylistManager.getPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1597266435_2eba8923f8_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	Downloads.DownloadListener downloadListener(AudioItem item) {
		return new AudioItemDownloadListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new AudioItemTrackInfoCallback(this, item);
	}

	@Override
	Runnable showDialogRunnable(AudioItem item) {
		return new AudioItemShowDialogRunnable(this, item);
	}

	@Override
	Runnable trackInfoErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	@Override
	String[] trackInfoFields() {
		return new String[] {trackTitle, trackArtist, trackAlbum, trackDetails, trackUri};
	}
}
