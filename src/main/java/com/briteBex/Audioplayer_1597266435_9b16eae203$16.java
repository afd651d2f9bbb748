package com.briteBex;

final class Audioplayer_1597266435_9b16eae203$16 implements Downloads.DownloadListener {
    final Audioplayer_1597266435_9b16eae203 audioPlayer;
    final AudioItem audioItem;

    Audioplayer_1597266435_9b16eae203$16(Audioplayer_1597266435_9b16eae203 audioPlayer,
                                         AudioItem audioItem) {
        this.audioPlayer = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        // Passes the result on together with the item captured when this listener was made.
        Audioplayer_1597266435_9b16eae203.access$2900(audioPlayer, audioItem, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String url, int status) {
        // Only status codes -3 and -1 keep the address.
        if (status == -3 || status == -1) {
            // Each matching status overwrites the earlier address; other status codes leave the
            // previous value in place.
            audioPlayer.failedUrl = url;
        }
    }
}
