package com.melvotec;

import android.content.Intent;

/**
 * A track-list screen whose playlist is the current one of its own manager,
 * Audioplayer_1604428771_906e60c4d0_PlaylistManager; a tap on a track runs its pieces $16 to $19.
 */
public class Audioplayer_1604428771_906e60c4d0 extends TrackListActivity
{
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoDescription;
    String infoComment;
    String infoLocation;
    boolean showingTrackInfo;
    /** The message of the last fetch that failed with Fetcher.ERROR_STATUS or ERROR_CONNECTION. */
    String fetchErrorMessage;

    public Audioplayer_1604428771_906e60c4d0()
    {
        super(Audioplayer_1604428771_906e60c4d0_PlaylistManager.class,
                Audioplayer_1604428771_906e60c4d0_PlaylistManager.getActionPrefix(), "com.example.PlaylistManager.extra.");
    }

    @Override
    Intent loadIntent(String filename)
    {
        return Audioplayer_1604428771_906e60c4d0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1604428771_906e60c4d0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1604428771_906e60c4d0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener fetchListener(AudioItem item)
    {
        return new Audioplayer_1604428771_906e60c4d0$16(this, item);
    }

    void showItemAndArt(AudioItem item, FetchResult result)
    {
        showResult(result, new Audioplayer_1604428771_906e60c4d0$17(this, item),
                new Audioplayer_1604428771_906e60c4d0$18(this, item), new Audioplayer_1604428771_906e60c4d0$19(this));
    }

    /** Redraws the list's lines. */
    void updateLineAppearance()
    {
        list.invalidateViews();
    }

    void setTrackInfoDialog()
    {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoDescription, infoComment, infoLocation);
    }

    /** The app has no session spinners: the list, its nearest part, marks the tapped track. */
    void updateSessionSpinners()
    {
        markTappedTrack(showingTrackInfo);
    }
}
