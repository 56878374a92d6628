package com.melvotec;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info is unavailable.
 */
final class Audioplayer_1604428771_906e60c4d0$19 implements Runnable {
	final Audioplayer_1604428771_906e60c4d0 outer;

	Audioplayer_1604428771_906e60c4d0$19(Audioplayer_1604428771_906e60c4d0 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is discarded before the toast, so it does not stay open after the failure.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
