package com.briteBex;

import android.widget.Toast;

/**
 * Removes dialog 3 without showing dialog 2 and leaves trackInfoReady unchanged.
 */
final class Audioplayer_1597266436_2ec280a27d$19 implements Runnable {
    final Audioplayer_1597266436_2ec280a27d activity;
    
    Audioplayer_1597266436_2ec280a27d$19(final Audioplayer_1597266436_2ec280a27d activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
