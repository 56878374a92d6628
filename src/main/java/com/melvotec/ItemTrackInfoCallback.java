/*
 * Fills the track-info fields of an Audioplayer_1609953439_ebb9a3d9d6 instance for one AudioItem
 * once track info arrives, then shows dialog 2 in place of dialog 3. Title and description always
 * come from the item; artist, album and year come from the TrackInfo when present.
 */
package com.melvotec;

final class ItemTrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1609953439_ebb9a3d9d6 outer;
    final AudioItem                         item;

    ItemTrackInfoCallback(Audioplayer_1609953439_ebb9a3d9d6 outer, AudioItem item)
    {
        this.outer = outer;
        this.item  =  item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the fetch ended before any field is filled.
        this.outer.removeDialog(3);
        Audioplayer_1609953439_ebb9a3d9d6.endFetch(this.outer);
        this.outer.infoTitle  = this.item.title;
        // A null TrackInfo blanks artist, album and year instead of leaving values from an earlier
        // item.
        if (trackInfo != null)
        {   this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum  = trackInfo.album;
            this.outer.infoYear   = trackInfo.year;
        }
        else
        {   this.outer.infoArtist = "";
            this.outer.infoAlbum  = "";
            this.outer.infoYear   = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1609953439_ebb9a3d9d6.setTrackInfoDialog(this.outer);
        // setTrackInfoDialog and updateControls run before showDialog(2), so both see the fields
        // just set.
        this.outer.infoDialogRequested = true;
        Audioplayer_1609953439_ebb9a3d9d6.updateControls(this.outer);
        this.outer.showDialog(2);
    }
}
