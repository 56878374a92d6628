package com.melvotec;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audioplayer_1609959728_be121eb640$18
            implements Runnable
{

    final Audioplayer_1609959728_be121eb640 outer;
    final AudioItem item;

    Audioplayer_1609959728_be121eb640$18(final Audioplayer_1609959728_be121eb640 iaudioplayer_1609959728_be121eb640, final AudioItem iitem)
    {
        outer = iaudioplayer_1609959728_be121eb640;
        item = iitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopPlayback();

        // Here updateControls runs before trackInfoShown is set, unlike the TrackInfoCallback
        // path.
        outer.updateControls();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateNowPlayingInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
