package com.briteBex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's playback service.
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

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
