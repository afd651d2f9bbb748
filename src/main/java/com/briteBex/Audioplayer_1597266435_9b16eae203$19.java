package com.briteBex;

import android.widget.Toast;

final class Audioplayer_1597266435_9b16eae203$19 implements Runnable {
    final Audioplayer_1597266435_9b16eae203 audioPlayer;

    Audioplayer_1597266435_9b16eae203$19(Audioplayer_1597266435_9b16eae203 audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and no info dialog follows; only the toast is shown.
        audioPlayer.removeDialog(3);

        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
