package com.briteBex;

/**
 * Receives a track's {@link TrackInfo} on the main thread.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
