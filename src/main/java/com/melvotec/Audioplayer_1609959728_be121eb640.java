/*
 * A track-list screen bound to its own playlist manager, whose tap flow uses instance methods on
 * the activity. ItemFetchListener passes a finished fetch to trackInfoFetched, which hands
 * showResult a found-info handler, an item-only handler and a failure handler. Both display
 * handlers remove dialog 3, call stopPlayback, fill the six info fields, push them through
 * updateNowPlayingInfo, set trackInfoShown, mark the tapped track and show dialog 2. The failure
 * handler removes dialog 3 and shows a toast, leaving the fields and the mark as they were.
 */
package com.melvotec;

import android.content.Intent;
import android.widget.Toast;

/**
 * A track-list screen whose playlist is the current one of its own manager,
 * Audioplayer_1609959728_be121eb640_PlaylistManager; a tap on a track runs its pieces
 * ItemFetchListener, ItemTrackInfoCallback, ShowItemRunnable and TrackInfoErrorRunnable.
 */
public class Audioplayer_1609959728_be121eb640 extends TrackListActivity
{
    /**
     * These are working copies of the dialog text; each display handler writes all six before
     * updateNowPlayingInfo reads them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Both display handlers set this to true, and updateControls passes it to markTappedTrack.
     */
    boolean trackInfoShown;
    /** The message of the last fetch that failed with Fetcher.ERROR_STATUS or ERROR_CONNECTION. */
    String fetchErrorMessage;

    public Audioplayer_1609959728_be121eb640()
    {
        // The base class gets the manager class and its action prefix, plus a fixed string that
        // differs from screen to screen.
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
        // A listener made for each tapped item keeps every result tied to the item that started
        // its fetch.
        return new ItemFetchListener(this, item);
    }

    void trackInfoFetched(AudioItem item, FetchResult result)
    {
        // All three handlers are made for every result, and showResult decides among them.
        showResult(result, new ItemTrackInfoCallback(this, item),
                new ShowItemRunnable(this, item), new TrackInfoErrorRunnable(this));
    }

    /** The app plays nothing here: the nearest part, the track's fetch, is stopped. */
    void stopPlayback()
    {
        stopFetch();
    }

    void updateNowPlayingInfo()
    {
        // The genre goes fourth and the item's description sixth; the fields are passed as they
        // stand, so callers must fill them first.
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    /** The list is the screen's control: it marks the tapped track while its info is shown. */
    void updateControls()
    {
        markTappedTrack(trackInfoShown);
    }

    /**
     * Passes fetch results for one item back to the outer activity.
     */
    static final class ItemFetchListener
                implements Fetcher.FetchListener
    {
        final Audioplayer_1609959728_be121eb640 outer;
        final AudioItem item;

        ItemFetchListener(final Audioplayer_1609959728_be121eb640 iActivity, final AudioItem iItem)
        {
            outer = iActivity;
            item = iItem;
        }

        @Override
        public final void onFetched(final FetchResult iResult)
        {
            // Success is handed over together with this listener's item; failures go to
            // onFetchError instead.
            outer.trackInfoFetched(item, iResult);
        }

        @Override
        public final void onFetchError(final String iError, final int statusCode)
        {
            // Only these two status codes record an error message; all other codes are ignored.
            if (statusCode == Fetcher.ERROR_CONNECTION || statusCode == Fetcher.ERROR_STATUS)
                outer.fetchErrorMessage = iError;
        }
    }

    /**
     * Fills the track info fields for one item from fetched data and then shows dialog 2.
     */
    static final class ItemTrackInfoCallback
                implements TrackInfoCallback
    {
        final Audioplayer_1609959728_be121eb640 outer;
        final AudioItem item;

        ItemTrackInfoCallback(final Audioplayer_1609959728_be121eb640 iActivity, final AudioItem iItem)
        {
            outer = iActivity;
            item = iItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo iTrackInfo)
        {
            outer.removeDialog(3);
            // The fetch is stopped right after dialog 3 goes and before any field changes.
            outer.stopPlayback();
            outer.infoTitle = item.title;

            // When no info was fetched, the fields are cleared so values from an earlier track are not
            // shown.
            if (iTrackInfo != null)
            {
                outer.infoArtist = iTrackInfo.artist;
                outer.infoAlbum = iTrackInfo.album;
                // The fetched genre takes the fourth slot; the description comes from the item
                // below, not from the fetched info.
                outer.infoGenre = iTrackInfo.genre;
            }
            else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            // No path has a comment to show, so it is blanked every time.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.updateNowPlayingInfo();
            // The flag is set before updateControls so the controls reflect the open info dialog.
            outer.trackInfoShown = true;
            outer.updateControls();
            // Dialog 2 opens last, after its text and the list mark are in place.
            outer.showDialog(2);
        }
    }

    /**
     * Fallback that shows dialog 2 with only the item's own title and description.
     */
    static final class ShowItemRunnable
                implements Runnable
    {

        final Audioplayer_1609959728_be121eb640 outer;
        final AudioItem item;

        ShowItemRunnable(final Audioplayer_1609959728_be121eb640 iActivity, final AudioItem iItem)
        {
            outer = iActivity;
            item = iItem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Same order as ItemTrackInfoCallback: dialog 3 is removed, the fetch is stopped, and
            // then the fields are filled.
            outer.stopPlayback();

            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.updateNowPlayingInfo();
            // The flag is set before updateControls so the controls reflect the open info dialog.
            outer.trackInfoShown = true;
            outer.updateControls();
            outer.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and tells the user the track info could not be retrieved.
     */
    static final class TrackInfoErrorRunnable
                implements Runnable
    {
        final Audioplayer_1609959728_be121eb640 outer;

        TrackInfoErrorRunnable(final Audioplayer_1609959728_be121eb640 iActivity)
        {
            outer = iActivity;
        }

        @Override
        public final void run()
        {
            // Only dialog 3 goes; the info fields, trackInfoShown and the list mark stay as they
            // were.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
