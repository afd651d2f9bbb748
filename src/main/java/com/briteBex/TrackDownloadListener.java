/*
 * Hands a finished download to the activity together with its item, and keeps the error message
 * from status reports with code -3 or -1.
 */
package com.briteBex;

final class TrackDownloadListener implements Downloads.DownloadListener
{
	final Audioplayer_1597266436_cd32d8cad6 activity;
	final AudioItem item;

	TrackDownloadListener(Audioplayer_1597266436_cd32d8cad6 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) 
	{
		activity.handleDownloadResult(item, result);
	}

	@Override
	public final void onDownloadStatus(String errorMessage, int errorCode) 
	{
		// Any other code leaves the stored message unchanged.
		if ( (errorCode == -3) || (errorCode == -1) )
		{
			activity.downloadErrorMessage = errorMessage;
		}
	}
}
