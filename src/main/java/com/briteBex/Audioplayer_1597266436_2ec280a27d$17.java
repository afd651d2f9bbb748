package com.briteBex;

/**
 * Track info callback. Fields left empty stay empty strings rather than null, and trackInfoReady
 * is set before showDialog(2).
 */
final class Audioplayer_1597266436_2ec280a27d$17 implements TrackInfoCallback {
    final Audioplayer_1597266436_2ec280a27d activity;
    final AudioItem item;
    
    Audioplayer_1597266436_2ec280a27d$17(final Audioplayer_1597266436_2ec280a27d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audioplayer_1597266436_2ec280a27d.access$4500(this.activity);
        this.activity.trackTitle = this.item.title;
        // With no track info, artist, album and year become empty strings. Title and source always
        // come from the item.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackSource = this.item.uri;
        Audioplayer_1597266436_2ec280a27d.access$4300(this.activity);
        this.activity.trackInfoReady = true;
        Audioplayer_1597266436_2ec280a27d.access$4700(this.activity);
        this.activity.showDialog(2);
    }
}
