package com.melvotec;

/**
 * Fills the track info fields for one item from fetched data and then shows dialog 2.
 */
final class Audioplayer_1609959728_be121eb640$17
            implements TrackInfoCallback
{
    final Audioplayer_1609959728_be121eb640 outer;
    final AudioItem item;

    Audioplayer_1609959728_be121eb640$17(final Audioplayer_1609959728_be121eb640 iActivity, final AudioItem iItem)
    {
        outer = iActivity;
        item = iItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo iTrackInfo)
    {
        outer.removeDialog(3);
        outer.stopPlayback();
        outer.infoTitle = item.title;

        // When no info was fetched, the fields are cleared so values from an earlier track are not
        // shown.
        if (iTrackInfo != null)
        {
            outer.infoArtist = iTrackInfo.artist;
            outer.infoAlbum = iTrackInfo.album;
            outer.infoGenre = iTrackInfo.genre;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateNowPlayingInfo();
        // The flag is set before updateControls so the controls reflect the open info dialog.
        outer.trackInfoShown = true;
        outer.updateControls();
        outer.showDialog(2);
    }
}
