package com.briteBex;

/**
 * Shows dialog 2 from the item alone, with artist, album, genre and comment blank, after removing
 * dialog 3.
 */
final class Audioplayer_1597266435_b02889d5b5$18
	implements   Runnable
{
	final Audioplayer_1597266435_b02889d5b5 outer;
    final AudioItem item;

	Audioplayer_1597266435_b02889d5b5$18
		(final Audioplayer_1597266435_b02889d5b5 outer, final AudioItem item)
	{
		super();
		this.outer = outer;
        this.item = item;
	}

//------------------------------------------------------------------------------

	@Override
	public final void run()
	{
		outer.removeDialog(3);
        Audioplayer_1597266435_b02889d5b5.access$4500(outer);
        Audioplayer_1597266435_b02889d5b5.access$4700(outer);
		outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1597266435_b02889d5b5.access$4300(outer);
		outer.infoDialogShown = true;
		outer.showDialog(2);
	}
}
