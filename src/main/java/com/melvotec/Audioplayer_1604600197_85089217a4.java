package com.melvotec;

import android.content.Intent;

/**
 * A track-list screen whose playlist is the current one of Audioplayer_Core_PlaylistManager; a
 * tap on a track runs its pieces $16 to $19.
 */
public class Audioplayer_1604600197_85089217a4 extends TrackListActivity
{
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;
    /** The message of the last fetch that failed with Fetcher.ERROR_STATUS or ERROR_CONNECTION. */
    String fetchErrorMessage;

    public Audioplayer_1604600197_85089217a4()
    {
        super(Audioplayer_Core_PlaylistManager.class, Audioplayer_Core_PlaylistManager.getActionPrefix(),
                "com.exampleapp.PlaylistManager.extra.");
    }

    @Override
    Intent loadIntent(String filename)
    {
        return Audioplayer_Core_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_Core_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_Core_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener fetchListener(AudioItem item)
    {
        return new Audioplayer_1604600197_85089217a4$16(this, item);
    }

    static void trackInfoFetched(Audioplayer_1604600197_85089217a4 outer, AudioItem item, FetchResult result)
    {
        outer.showResult(result, new Audioplayer_1604600197_85089217a4$17(outer, item),
                new Audioplayer_1604600197_85089217a4$18(outer, item), new Audioplayer_1604600197_85089217a4$19(outer));
    }

    /** The fetch is over once its result is shown. */
    static void endFetch(Audioplayer_1604600197_85089217a4 outer)
    {
        outer.stopFetch();
    }

    static void setTrackInfoDialog(Audioplayer_1604600197_85089217a4 outer)
    {
        outer.setTrackInfoText(outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoYear, outer.infoComment,
                outer.infoDescription);
    }

    static void updateControls(Audioplayer_1604600197_85089217a4 outer)
    {
        outer.markTappedTrack(outer.showingTrackInfo);
    }
}
