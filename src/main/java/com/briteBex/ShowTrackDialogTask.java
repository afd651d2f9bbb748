/*
 * Runnable that removes dialog 3 on the activity and shows dialog 2 with one item's title and
 * description, leaving album, artist and comment blank.
 */
package com.briteBex;

final class ShowTrackDialogTask implements Runnable
{
	final Audioplayer_1597266436_cd32d8cad6 activity;
	final AudioItem item;

	ShowTrackDialogTask(Audioplayer_1597266436_cd32d8cad6 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		activity.freeTrackInfoDialog();    			
		activity.resetTrackInfoDialog();

		activity.trackTitle = item.title;
		activity.albumName = "";
		activity.albumArtist = "";
		activity.trackArtist = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;

		// The fields are set first so their values are in place when loadTrackInfoDialog runs.
		activity.loadTrackInfoDialog();
		activity.showingTrackInfo = true;

		activity.showDialog(2); 
	}
}
