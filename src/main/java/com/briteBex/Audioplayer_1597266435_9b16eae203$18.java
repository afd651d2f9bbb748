package com.briteBex;

final class Audioplayer_1597266435_9b16eae203$18 implements Runnable {
    final Audioplayer_1597266435_9b16eae203 audioPlayer;
    final AudioItem audioItem;

    Audioplayer_1597266435_9b16eae203$18(Audioplayer_1597266435_9b16eae203 audioPlayer, AudioItem audioItem) {
        this.audioPlayer = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {

        // Same end state as the null-trackInfo path of $17, but access$4700 runs here before the
        // info fields are filled.
        audioPlayer.removeDialog(3);

        Audioplayer_1597266435_9b16eae203.access$4500(audioPlayer);
        Audioplayer_1597266435_9b16eae203.access$4700(audioPlayer);
        audioPlayer.infoTitle = audioItem.title;
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoYear = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoLocation = audioItem.uri;
        Audioplayer_1597266435_9b16eae203.access$4300(audioPlayer);
        audioPlayer.showingTrackInfo = true;

        audioPlayer.showDialog(2);
    }
}
