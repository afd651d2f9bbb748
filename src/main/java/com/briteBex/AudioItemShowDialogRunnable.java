/*
 * Resets the owner screen's track fields to this item's URI and path with blank title, artist,
 * album and details, then shows dialog 2 after removing dialog 3, stopping playback and disabling
 * the media item buttons.
 */
package com.briteBex;

/**
 * This Runnable shows dialog 2 of {@link Audioplayer_1597266435_2eba8923f8}
 * for an {@link AudioItem} without any track information.
 */
final class AudioItemShowDialogRunnable implements Runnable {

    private final Audioplayer_1597266435_2eba8923f8 owner;
    private final AudioItem item;

    AudioItemShowDialogRunnable(Audioplayer_1597266435_2eba8923f8 parent, AudioItem audioItem) {
        owner = parent;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopPlayback();
        owner.disableMediaItemButtons();
        owner.trackUri = item.uri;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackDetails = "";
        owner.trackPath = item.path;
        // refreshDisplay runs only after all six track fields are assigned, so it never shows the
        // previous track's values.
        owner.refreshDisplay();
        owner.manualLaunch = true;
        owner.showDialog(2);
    }

}
