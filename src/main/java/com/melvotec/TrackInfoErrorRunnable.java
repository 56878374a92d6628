/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; as a Runnable it
 * can be posted to run later.
 */
package com.melvotec;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1609953439_ebb9a3d9d6 outer;

    TrackInfoErrorRunnable(Audioplayer_1609953439_ebb9a3d9d6 outer)
    {
        this.outer = outer;
    }
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
