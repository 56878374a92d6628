package com.melvotec;

import android.content.Intent;

/**
 * The launcher screen. Its playlist is the current one of Audioplayer_Core_PlaylistManager, and
 * a tap on a track runs the pieces Audioplayer_Main$16 to $19.
 */
public class Audioplayer_Main extends TrackListActivity
{
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackComment;
    String trackDescription;
    String trackUrl;
    boolean trackInfoShown;
    /** The message of the last fetch that failed with Fetcher.ERROR_STATUS or ERROR_CONNECTION. */
    String fetchWarning;

    public Audioplayer_Main()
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
        return new Audioplayer_Main$16(this, item);
    }

    static void trackInfoFetched(Audioplayer_Main owner, AudioItem item, FetchResult result)
    {
        owner.showResult(result, new Audioplayer_Main$17(owner, item), new Audioplayer_Main$18(owner, item),
                new Audioplayer_Main$19(owner));
    }

    /** The fetch is over once its result is shown. */
    static void endFetch(Audioplayer_Main owner)
    {
        owner.stopFetch();
    }

    static void setTrackInfoDialog(Audioplayer_Main owner)
    {
        owner.setTrackInfoText(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackYear, owner.trackGenre,
                owner.trackComment, owner.trackDescription, owner.trackUrl);
    }

    static void updateControls(Audioplayer_Main owner)
    {
        owner.markTappedTrack(owner.trackInfoShown);
    }
}
