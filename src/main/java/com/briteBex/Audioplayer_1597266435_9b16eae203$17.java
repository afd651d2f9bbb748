package com.briteBex;

final class Audioplayer_1597266435_9b16eae203$17 implements TrackInfoCallback {
    final Audioplayer_1597266435_9b16eae203 audioPlayer;
    final AudioItem audioItem;

    Audioplayer_1597266435_9b16eae203$17(Audioplayer_1597266435_9b16eae203 audioPlayer,
                                         AudioItem audioItem) {
        this.audioPlayer = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog discards dialog 3 entirely, so it is created again the next time it is
        // shown.
        audioPlayer.removeDialog(3);

        Audioplayer_1597266435_9b16eae203.access$4500(audioPlayer);

        audioPlayer.infoTitle = audioItem.title;
        // Without track info the fields are set to empty strings, so the dialog never shows values
        // from a previous track.
        if (trackInfo != null) {
            audioPlayer.infoArtist = trackInfo.artist;
            audioPlayer.infoAlbum = trackInfo.album;
            audioPlayer.infoYear = trackInfo.year;
        } else {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoYear = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoLocation = audioItem.uri;

        Audioplayer_1597266435_9b16eae203.access$4300(audioPlayer);

        // The flag is set before showDialog(2), after access$4300 has read the new fields.
        audioPlayer.showingTrackInfo = true;
        Audioplayer_1597266435_9b16eae203.access$4700(audioPlayer);
        audioPlayer.showDialog(2);
    }
}
