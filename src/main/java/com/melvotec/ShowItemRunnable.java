/*
 * Performs the same dialog switch as ItemTrackInfoCallback for an item without track info: it
 * removes dialog 3, ends the fetch, fills only the item's title and description with every other
 * info field blank, then shows dialog 2. As a Runnable it can be posted to run later.
 */
package com.melvotec;

final class ShowItemRunnable implements Runnable
{
    final Audioplayer_1609953439_ebb9a3d9d6 outer;
    final AudioItem                         item;

    ShowItemRunnable(Audioplayer_1609953439_ebb9a3d9d6 outer, AudioItem item)
    {
        this.outer = outer;
        this.item  =   item;
    }
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Audioplayer_1609953439_ebb9a3d9d6.endFetch(this.outer);
        this.outer.infoTitle  = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum  = "";
        this.outer.infoYear   = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1609953439_ebb9a3d9d6.setTrackInfoDialog(this.outer);
        this.outer.infoDialogRequested = true;
        Audioplayer_1609953439_ebb9a3d9d6.updateControls(this.outer);
        this.outer.showDialog(2);
    }
}
