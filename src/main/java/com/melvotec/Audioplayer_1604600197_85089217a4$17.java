package com.melvotec;

final class Audioplayer_1604600197_85089217a4$17

        implements TrackInfoCallback {
    Audioplayer_1604600197_85089217a4$17(Audioplayer_1604600197_85089217a4 parent, AudioItem audioitem) {
        outer = parent;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audioplayer_1604600197_85089217a4.endFetch(outer);
        outer.infoTitle = item.title;
        // With no track info, artist, album and year are blanked so no values from an earlier
        // track remain.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        // Title and description always come from the item, not from the fetched info.
        outer.infoDescription = item.description;
        Audioplayer_1604600197_85089217a4.setTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1604600197_85089217a4.updateControls(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1604600197_85089217a4 outer;
    final AudioItem item;
}
