package com.melvotec;

/**
 * Receives the fetch result for an audio item and keeps the message of a
 * failed fetch.
 */
final class Audioplayer_1604428771_906e60c4d0$16 implements Fetcher.FetchListener {
	final Audioplayer_1604428771_906e60c4d0 outer;
	final AudioItem audioItem;

	Audioplayer_1604428771_906e60c4d0$16(Audioplayer_1604428771_906e60c4d0 activity, AudioItem item) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void onFetched(FetchResult fetchResult) {
		outer.showItemAndArt(audioItem, fetchResult);
	}

	@Override
	public final void onFetchError(String message, int status) {
		// Only Fetcher's two error statuses store the message. Any other status leaves
		// fetchErrorMessage as it was.
		if (status == Fetcher.ERROR_CONNECTION || status == Fetcher.ERROR_STATUS)
			outer.fetchErrorMessage = message;
	}
}
