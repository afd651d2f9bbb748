package com.briteBex;

final class Audioplayer_1597266435_db37197c0f$16
    implements Downloads.DownloadListener
{
    final Audioplayer_1597266435_db37197c0f this$0;
    final AudioItem val$item;
    
    /**
     * Other codes are dropped, and downloadError keeps its previous value.
     */
    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only these error codes keep their message
        if(i == -3 || i == -1)
            this$0.downloadError = s;
    }
    
    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        // The result is passed on together with the item this listener was created for.
        Audioplayer_1597266435_db37197c0f.access$2900(this$0, val$item, downloadresult);
    }
    
    Audioplayer_1597266435_db37197c0f$16(Audioplayer_1597266435_db37197c0f outer, AudioItem item)
    {
        this$0 = outer;
        val$item = item;
    }
}
