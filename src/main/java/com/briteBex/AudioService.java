package com.briteBex;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's playback service. Started with a track's URI and local file, it plays the file,
 * stopping the track before; it stops when the service stops.
 */
public class AudioService extends Service {

	/**
	 * The tracks of the playlists handed over by the playlist managers, by URI. Written on their
	 * worker threads.
	 */
	private static final Map<String, AudioItem> trackDetails = new ConcurrentHashMap<>();

	static void playlistLoaded(Playlist playlist) {
		keepTrackDetails(playlist);
	}

	static void playlistExpanded(Playlist playlist) {
		keepTrackDetails(playlist);
	}

	/**
	 * The title and description of the track with this URI, or null if no playlist handed over
	 * had it.
	 */
	static AudioItem getTrackDetails(String uri) {
		return trackDetails.get(uri);
	}

	private static void keepTrackDetails(Playlist playlist) {
		for (AudioItem track : playlist.tracks) {
			trackDetails.put(track.uri, track);
		}
	}

	private MediaPlayer player;
	/**
	 * The kept details of the track playing, or null.
	 */
	AudioItem playing;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stop();
		playing = getTrackDetails(intent.getStringExtra("com.briteBex.extra.FROM_URI"));
		player = new MediaPlayer();
		try {
			player.setDataSource(intent.getStringExtra("com.briteBex.extra.TO_PATH"));
			player.prepare();
			player.start();
		} catch (IOException e) {
			stop();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		playing = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
