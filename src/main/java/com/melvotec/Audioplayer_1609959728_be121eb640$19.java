package com.melvotec;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be retrieved.
 */
final class Audioplayer_1609959728_be121eb640$19
            implements Runnable
{
    final Audioplayer_1609959728_be121eb640 outer;

    Audioplayer_1609959728_be121eb640$19(final Audioplayer_1609959728_be121eb640 iActivity)
    {
        outer = iActivity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
