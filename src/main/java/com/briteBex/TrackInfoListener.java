/*
 * Callback that, when track info arrives, fills the activity's track fields from the item and the
 * info, then shows dialog 2 in place of dialog 3.
 */
package com.briteBex;

final class TrackInfoListener implements TrackInfoCallback
{
	final Audioplayer_1597266436_cd32d8cad6 activity;
	final AudioItem item;

	TrackInfoListener(Audioplayer_1597266436_cd32d8cad6 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);    			
		activity.freeTrackInfoDialog();
		activity.trackTitle = item.title;

		// A null info leaves the album and artist fields as empty strings rather than null.
		if (trackInfo != null)
		{
			activity.albumName = trackInfo.album;
			activity.albumArtist = trackInfo.albumArtist;
			activity.trackArtist = trackInfo.artist;
		}
		else
		{
			activity.albumName = "";
			activity.albumArtist = "";
			activity.trackArtist = "";
		}

		activity.trackComment = "";
		activity.trackDescription = item.description;

		// Here the dialog is reset after it is loaded and just before it is shown.
		activity.loadTrackInfoDialog();
		activity.showingTrackInfo = true;

		activity.resetTrackInfoDialog();
		activity.showDialog(2); 
	}
}
