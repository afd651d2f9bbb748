package com.briteBex;

final class Audioplayer_1597266435_db37197c0f$18
    implements Runnable
{
    final Audioplayer_1597266435_db37197c0f this$0;
    final AudioItem val$item;
    
    @Override
    public final void run()
    {
        // The fallback with no track info: every field is blank except title and description.
        // Unlike the callback, access$4700 runs before the fields are set.
        this$0.removeDialog(3);
        Audioplayer_1597266435_db37197c0f.access$4500(this$0);
        Audioplayer_1597266435_db37197c0f.access$4700(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoNotes = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1597266435_db37197c0f.access$4300(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
    
    Audioplayer_1597266435_db37197c0f$18(Audioplayer_1597266435_db37197c0f outer, AudioItem item)
    {
        this$0 = outer;
        val$item = item;
    }
}
