package com.melvotec;

final class Audioplayer_Main$16
    implements Fetcher.FetchListener
{

    Audioplayer_Main$16(Audioplayer_Main outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        // The fetch result is passed on together with the item this listener was made for.
        Audioplayer_Main.access$2900(outer, item, fetchresult);
    }

    @Override
    public final void onFetchMessage(String s, int i)
    {
        // Only codes -3 and -1 store the message; other codes leave the previous message in place.
        if(i == -3 || i == -1){
        outer.fetchErrorMessage = s;
        }
    }

    final Audioplayer_Main outer;
    final AudioItem item;
}
