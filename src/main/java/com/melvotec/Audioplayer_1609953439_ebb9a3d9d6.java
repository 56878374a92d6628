/*
 * A track-list screen bound to Audioplayer_App_PlaylistManager. Its playlist reads and writes and
 * its load intent all go through that manager. A finished fetch for a tapped track goes to
 * trackInfoFetched, which gives showResult a found-info handler, an item-only handler and a
 * failure handler, all built for that item. The static helpers take the activity as a parameter
 * and work on its six info fields and its infoDialogRequested flag.
 */
package com.melvotec;

import android.content.Intent;

/**
 * A track-list screen whose playlist is the current one of Audioplayer_App_PlaylistManager; a
 * tap on a track runs its pieces ItemFetchListener, ItemTrackInfoCallback, ShowItemRunnable and
 * TrackInfoErrorRunnable.
 */
public class Audioplayer_1609953439_ebb9a3d9d6 extends TrackListActivity
{
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * updateControls reads this and passes it unchanged to markTappedTrack.
     */
    boolean infoDialogRequested;
    /** The message of the last fetch that failed with Fetcher.ERROR_STATUS or ERROR_CONNECTION. */
    String fetchErrorMessage;

    public Audioplayer_1609953439_ebb9a3d9d6()
    {
        super(Audioplayer_App_PlaylistManager.class, Audioplayer_App_PlaylistManager.getActionPrefix(),
                "com.example.PlaylistManager.extra.");
    }

    @Override
    Intent loadIntent(String filename)
    {
        return Audioplayer_App_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_App_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_App_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener fetchListener(AudioItem item)
    {
        return new ItemFetchListener(this, item);
    }

    static void trackInfoFetched(Audioplayer_1609953439_ebb9a3d9d6 outer, AudioItem item, FetchResult result)
    {
        outer.showResult(result, new ItemTrackInfoCallback(outer, item), new ShowItemRunnable(outer, item),
                new TrackInfoErrorRunnable(outer));
    }

    /** The fetch is over once its result is shown. */
    static void endFetch(Audioplayer_1609953439_ebb9a3d9d6 outer)
    {
        outer.stopFetch();
    }

    static void setTrackInfoDialog(Audioplayer_1609953439_ebb9a3d9d6 outer)
    {
        // The six fields go in this order, with the year fourth and the description sixth.
        outer.setTrackInfoText(outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoYear, outer.infoComment,
                outer.infoDescription);
    }

    static void updateControls(Audioplayer_1609953439_ebb9a3d9d6 outer)
    {
        outer.markTappedTrack(outer.infoDialogRequested);
    }
}
