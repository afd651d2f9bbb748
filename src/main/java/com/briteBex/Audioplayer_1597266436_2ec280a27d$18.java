package com.briteBex;

/**
 * Runnable that fills the track fields from the item alone, leaving every other field empty.
 * Unlike the callback, it calls access$4700 before the fields are assigned.
 */
final class Audioplayer_1597266436_2ec280a27d$18 implements Runnable {
    final Audioplayer_1597266436_2ec280a27d activity;
    final AudioItem item;
    
    Audioplayer_1597266436_2ec280a27d$18(final Audioplayer_1597266436_2ec280a27d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1597266436_2ec280a27d.access$4500(this.activity);
        Audioplayer_1597266436_2ec280a27d.access$4700(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackSource = this.item.uri;
        Audioplayer_1597266436_2ec280a27d.access$4300(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
