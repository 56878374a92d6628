package com.melvotec;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audioplayer_1609959728_be121eb640$18
            implements Runnable
{

    final Audioplayer_1609959728_be121eb640 outer;
    final AudioItem item;

    Audioplayer_1609959728_be121eb640$18(final Audioplayer_1609959728_be121eb640 iActivity, final AudioItem iItem)
    {
        outer = iActivity;
        item = iItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopPlayback();

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateNowPlayingInfo();
        // The flag is set before updateControls so the controls reflect the open info dialog.
        outer.trackInfoShown = true;
        outer.updateControls();
        outer.showDialog(2);
    }
}
