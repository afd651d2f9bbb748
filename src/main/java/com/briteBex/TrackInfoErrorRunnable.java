package com.briteBex;

import android.widget.Toast;

/**
 * This Runnable is launched when the track information is not available.
 * It dismisses dialog 3 and shows a toast to let the user know it has failed.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audioplayer_1597266435_2eba8923f8 owner;

    TrackInfoErrorRunnable(Audioplayer_1597266435_2eba8923f8 parent) {
        owner = parent;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this must run on the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
