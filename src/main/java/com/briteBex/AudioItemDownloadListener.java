package com.briteBex;

/**
 * Passes a finished download of an {@link AudioItem} on to the
 * {@link Audioplayer_1597266435_2eba8923f8 playlist screen}, and keeps the
 * message of a download that reports status -3 or -1.
 */
final class AudioItemDownloadListener implements Downloads.DownloadListener {

    private final Audioplayer_1597266435_2eba8923f8 owner;
    private final AudioItem item;

    /**
     * @param parent The screen that uses this callback
     * @param audioItem The item being downloaded
     */
    AudioItemDownloadListener(Audioplayer_1597266435_2eba8923f8 parent, AudioItem audioItem) {
        owner = parent;
        item = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // Passes the item along so the screen knows which download finished.
        owner.onDownloadCompleted(item, result);
    }

    @Override
    public final void onDownloadStatus(String message, int errorCode) {
        // Only codes -3 and -1 keep the message. Messages with any other code are dropped.
        if ((errorCode == -3)
                || (errorCode == -1)) {
            owner.downloadMessage = message;
        }
    }

}
