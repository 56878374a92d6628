package com.melvotec;

import android.widget.Toast;

final class Audioplayer_Main$19
    implements Runnable
{

    Audioplayer_Main$19(Audioplayer_Main outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a toast; the info fields and dialog 2 are left as they are.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_Main outer;
}
