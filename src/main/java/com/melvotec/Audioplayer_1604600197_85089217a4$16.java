package com.melvotec;

final class Audioplayer_1604600197_85089217a4$16

        implements Fetcher.FetchListener {
    Audioplayer_1604600197_85089217a4$16(Audioplayer_1604600197_85089217a4 parent, AudioItem audioitem) {
        outer = parent;
        item = audioitem;
    }

    @Override
    public final void onFetched(FetchResult result) {
        // Completion is passed on to the outer activity together with the item this fetch was for.
        Audioplayer_1604600197_85089217a4.trackInfoFetched(outer, item, result);
    }

    @Override
    public final void onFetchError(String errorMsg, int errorCode) {
        // Only Fetcher's two error codes keep their message; any other code is dropped without effect.
        if (errorCode == Fetcher.ERROR_CONNECTION || errorCode == Fetcher.ERROR_STATUS) {
            outer.fetchErrorMessage = errorMsg;
        }
    }

    final Audioplayer_1604600197_85089217a4 outer;
    final AudioItem item;
}
