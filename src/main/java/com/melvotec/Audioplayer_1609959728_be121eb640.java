package com.melvotec;

import android.content.Intent;

/**
 * A track-list screen whose playlist is the current one of its own manager,
 * Audioplayer_1609959728_be121eb640_PlaylistManager; a tap on a track runs its pieces $16 to $19.
 */
public class Audioplayer_1609959728_be121eb640 extends TrackListActivity
{
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;
    /** The message of the last fetch that failed with Fetcher.ERROR_STATUS or ERROR_CONNECTION. */
    String fetchErrorMessage;

    public Audioplayer_1609959728_be121eb640()
    {
        super(Audioplayer_1609959728_be121eb640_PlaylistManager.class,
                Audioplayer_1609959728_be121eb640_PlaylistManager.getActionPrefix(), "com.exampledev.PlaylistManager.extra.");
    }

    @Override
    Intent loadIntent(String filename)
    {
        return Audioplayer_1609959728_be121eb640_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1609959728_be121eb640_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1609959728_be121eb640_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener fetchListener(AudioItem item)
    {
        return new Audioplayer_1609959728_be121eb640$16(this, item);
    }

    void trackInfoFetched(AudioItem item, FetchResult result)
    {
        showResult(result, new Audioplayer_1609959728_be121eb640$17(this, item),
                new Audioplayer_1609959728_be121eb640$18(this, item), new Audioplayer_1609959728_be121eb640$19(this));
    }

    /** The app plays nothing here: the nearest part, the track's fetch, is stopped. */
    void stopPlayback()
    {
        stopFetch();
    }

    void updateNowPlayingInfo()
    {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    /** The list is the screen's control: it marks the tapped track while its info is shown. */
    void updateControls()
    {
        markTappedTrack(trackInfoShown);
    }
}
