package com.briteBex;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1597266435_b02889d5b5$19
	implements   Runnable
{
	final Audioplayer_1597266435_b02889d5b5 outer;

	Audioplayer_1597266435_b02889d5b5$19(final Audioplayer_1597266435_b02889d5b5 outer)
	{
		super();
		this.outer = outer;
	}

//------------------------------------------------------------------------------

	@Override
	public final void run()
	{
		outer.removeDialog(3);
        Toast.makeText
        	(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
