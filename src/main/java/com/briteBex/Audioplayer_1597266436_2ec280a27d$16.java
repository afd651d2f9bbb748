package com.briteBex;

/**
 * Download callback bound to the activity and the item it was started for. The finished result
 * goes to access$2900 together with that item.
 */
final class Audioplayer_1597266436_2ec280a27d$16 implements Downloads.DownloadListener {
    final Audioplayer_1597266436_2ec280a27d activity;
    final AudioItem item;
    
    Audioplayer_1597266436_2ec280a27d$16(final Audioplayer_1597266436_2ec280a27d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloadFinished(final DownloadResult downloadResult) {
        Audioplayer_1597266436_2ec280a27d.access$2900(this.activity, this.item, downloadResult);
    }
    
    @Override
    public final void onDownloadStatus(final String message, final int code) {
        // The message is kept only for codes -3 and -1. Every other code is ignored.
        if (code == -3 || code == -1) {
            this.activity.downloadMessage = message;
        }
    }
}
