package com.melvotec;

final class Audioplayer_Main$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_Main.access$4500(outer);
        outer.infoTitle = item.title;
        // With no track info, artist, album and genre are cleared so values from an earlier item
        // are not shown.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always cleared; title and URL always come from the item, not the track
        // info.
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_Main.access$4300(outer);
        // Set before showDialog so the request is already recorded when the dialog is shown.
        outer.infoDialogRequested = true;
        Audioplayer_Main.access$4700(outer);
        outer.showDialog(2);
    }

    final Audioplayer_Main outer;
    final AudioItem item;

    Audioplayer_Main$17(Audioplayer_Main outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
