/*
 * Copies the track information received for one audio item into the owner screen's track fields,
 * next to the item's own URI and path. It then refreshes the display and shows dialog 2, after
 * removing dialog 3 and stopping playback.
 */
package com.briteBex;

/**
 * Receives the track information for an {@link AudioItem}, hands it to the
 * {@link Audioplayer_1597266435_2eba8923f8} screen and shows its dialog 2.
 */
final class AudioItemTrackInfoCallback implements TrackInfoCallback {

    private final Audioplayer_1597266435_2eba8923f8 owner;
    private final AudioItem item;

    AudioItemTrackInfoCallback(
            Audioplayer_1597266435_2eba8923f8 parent,
            AudioItem audioItem) {

        owner = parent;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopPlayback();
        owner.trackUri =
                item.uri;
        // A null trackInfo is not treated as an error: title, artist and album become empty
        // strings and dialog 2 is still shown.
        if (trackInfo != null) {
            owner.trackTitle = trackInfo.title;
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
        } else {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        // Details are cleared whether or not trackInfo was given.
        owner.trackDetails = "";
        owner.trackPath = item.path;
        owner.refreshDisplay();
        owner.manualLaunch = true;
        owner.disableMediaItemButtons();
        owner.showDialog(2);
    }

}
