package com.melvotec;

final class Audioplayer_1604600197_85089217a4$18

        implements Runnable {

    Audioplayer_1604600197_85089217a4$18(Audioplayer_1604600197_85089217a4 parent, AudioItem audioitem) {
        outer = parent;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same display as a successful track-info lookup, but with every looked-up field blanked.
        outer.removeDialog(3);
        Audioplayer_1604600197_85089217a4.endFetch(outer);
        // Only title and description are available here, both taken from the item.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1604600197_85089217a4.setTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1604600197_85089217a4.updateControls(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1604600197_85089217a4 outer;
    final AudioItem item;
}
