package com.melvotec;

/**
 * Passes fetch results for one item back to the outer activity.
 */
final class Audioplayer_1609959728_be121eb640$16
            implements Fetcher.FetchListener
{
    final Audioplayer_1609959728_be121eb640 outer;
    final AudioItem item;

    Audioplayer_1609959728_be121eb640$16(final Audioplayer_1609959728_be121eb640 iActivity, final AudioItem iItem)
    {
        outer = iActivity;
        item = iItem;
    }

    @Override
    public final void onFetched(final FetchResult iResult)
    {
        outer.trackInfoFetched(item, iResult);
    }

    @Override
    public final void onFetchError(final String iError, final int statusCode)
    {
        // Only these two status codes record an error message; all other codes are ignored.
        if (statusCode == Fetcher.ERROR_CONNECTION || statusCode == Fetcher.ERROR_STATUS)
            outer.fetchErrorMessage = iError;
    }
}
