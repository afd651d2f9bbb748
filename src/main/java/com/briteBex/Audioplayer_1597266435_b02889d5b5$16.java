package com.briteBex;

/**
 * Keeps the item the download was started for, so the result is passed on together with it.
 */
final class Audioplayer_1597266435_b02889d5b5$16
	implements 	Downloads.DownloadListener
{
	final Audioplayer_1597266435_b02889d5b5 outer;
    final AudioItem item;

	Audioplayer_1597266435_b02889d5b5$16
		(final Audioplayer_1597266435_b02889d5b5 outer, final AudioItem item)
	{
		super();
		this.outer = outer;
        this.item = item;
	}

//------------------------------------------------------------------------------

	@Override
	public final void onDownloadFinished(DownloadResult result)
	{
        Audioplayer_1597266435_b02889d5b5.access$2900(outer, item, result);
	}

//------------------------------------------------------------------------------

	@Override
	public final void onDownloadStatus(String path, int status)
	{
		// Remember the path for status codes -3 and -1
		if ((status == -3) ||
			(status == -1))
			outer.downloadedPath = path;
	}
}
