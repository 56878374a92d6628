package com.melvotec;

final class Audioplayer_Main$16 implements Fetcher.FetchListener
{

	Audioplayer_Main$16(Audioplayer_Main activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onFetched(FetchResult fetchresult)
	{
		// Hands fetched track data and the item to the activity.
		Audioplayer_Main.trackInfoFetched(owner, item, fetchresult);
	}

	@Override
	public final void onFetchError(String message, int code)
	{
		// Only Fetcher's two error codes become the activity's fetch warning. Any other code is dropped.
		if(code == Fetcher.ERROR_CONNECTION || code == Fetcher.ERROR_STATUS)
			owner.fetchWarning = message;
	}

	final Audioplayer_Main owner;
	final AudioItem item;
}
