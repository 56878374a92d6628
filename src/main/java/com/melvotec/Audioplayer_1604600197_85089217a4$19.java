package com.melvotec;

import android.widget.Toast;

final class Audioplayer_1604600197_85089217a4$19

        implements Runnable {
    Audioplayer_1604600197_85089217a4$19(Audioplayer_1604600197_85089217a4 parent) {
        outer = parent;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast is shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1604600197_85089217a4 outer;
}
