/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.briteBex;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audioplayer_1597266436_cd32d8cad6 activity;

	TrackInfoErrorTask(Audioplayer_1597266436_cd32d8cad6 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(
				  activity, 
				  R.string.unable_to_get_track_info, 
				  Toast.LENGTH_LONG).show();
	}
}
