package com.melvotec;

import android.widget.Toast;

final class Audioplayer_Main$19 implements Runnable
{

	Audioplayer_Main$19(Audioplayer_Main activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_Main owner;
}
