package com.briteBex;

final class Audioplayer_1597266435_db37197c0f$17
    implements TrackInfoCallback
{

    final Audioplayer_1597266435_db37197c0f this$0;
    final AudioItem val$item;

    /**
     * A null trackinfo leaves artist, album and genre blank. infoReady is set before
     * showDialog(2), so the dialog finds every field filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1597266435_db37197c0f.access$4500(this$0);
        this$0.infoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoNotes = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1597266435_db37197c0f.access$4300(this$0);
        this$0.infoReady = true;
        Audioplayer_1597266435_db37197c0f.access$4700(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1597266435_db37197c0f$17(Audioplayer_1597266435_db37197c0f outer, AudioItem item)
    {
        this$0 = outer;
        val$item = item;
    }
}
