package com.briteBex;

/**
 * Title and description always come from the item. Without track info, artist, album and genre are
 * blank. The comment is always cleared.
 */
final class Audioplayer_1597266435_b02889d5b5$17
	implements TrackInfoCallback
{
	final Audioplayer_1597266435_b02889d5b5 outer;
    final AudioItem item;

	Audioplayer_1597266435_b02889d5b5$17
		(final Audioplayer_1597266435_b02889d5b5 outer, final AudioItem item)
	{
		super();
		this.outer = outer;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
        Audioplayer_1597266435_b02889d5b5.access$4500(outer);
		outer.infoTitle = item.title;
        if (trackInfo != null)
        {
        	outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        }
        else
        {
        	outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1597266435_b02889d5b5.access$4300(outer);
		outer.infoDialogShown = true;
        Audioplayer_1597266435_b02889d5b5.access$4700(outer);
		// The info fields are filled and the shown flag set before dialog 2 opens.
		outer.showDialog(2);
	}
}
