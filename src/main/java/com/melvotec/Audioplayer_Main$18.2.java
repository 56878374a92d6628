package com.melvotec;

final class Audioplayer_Main$18
    implements Runnable
{

    Audioplayer_Main$18(Audioplayer_Main outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the info dialog for the item with only title and URL, clearing every other field.
        outer.removeDialog(3);
        Audioplayer_Main.access$4500(outer);
        Audioplayer_Main.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_Main.access$4300(outer);
        // Set before showDialog, as in the track-info path.
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }

    final Audioplayer_Main outer;
    final AudioItem item;
}
