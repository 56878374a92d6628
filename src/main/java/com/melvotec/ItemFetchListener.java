/*
 * Receives the outcome of a Fetcher request for one AudioItem on behalf of the
 * Audioplayer_1609953439_ebb9a3d9d6 instance that started it, passing success to that class's
 * static trackInfoFetched and keeping connection or status error messages on the instance.
 */
package com.melvotec;

final class ItemFetchListener implements Fetcher.FetchListener
{
    final Audioplayer_1609953439_ebb9a3d9d6 outer;
    final AudioItem                         item;

    ItemFetchListener(Audioplayer_1609953439_ebb9a3d9d6 outer, AudioItem item)
    {
        this.outer   =     outer;
        this.item    =      item;
    }
    @Override
    public final void onFetched(FetchResult fetchResult)
    {
        // The item captured at construction tells trackInfoFetched which entry the result belongs
        // to.
        Audioplayer_1609953439_ebb9a3d9d6.trackInfoFetched(this.outer, this.item, fetchResult);
    }
    @Override
    public final void onFetchError(String message, int errorCode)
    {
        // Only Fetcher's two error codes record the message; every other code is ignored.
        switch (errorCode)
        {
            case Fetcher.ERROR_CONNECTION:
            case Fetcher.ERROR_STATUS: outer.fetchErrorMessage = message; break;
    }   }
}
