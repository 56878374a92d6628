/*
 * A track-list screen bound to Audioplayer_Core_PlaylistManager whose tap flow runs through static
 * helpers that take the activity as a parameter. ItemFetchListener passes a finished fetch to
 * trackInfoFetched, which hands showResult one handler for found info, one for item-only display
 * and one for failure. Both display handlers remove dialog 3, stop the fetch, fill all six info
 * fields, push them through setTrackInfoText, mark the tapped track and show dialog 2. The failure
 * handler removes dialog 3 and shows a toast, leaving the fields and the mark untouched.
 */
package com.melvotec;

import android.content.Intent;
import android.widget.Toast;

/**
 * A track-list screen whose playlist is the current one of Audioplayer_Core_PlaylistManager; a
 * tap on a track runs its pieces ItemFetchListener, ItemTrackInfoCallback, ShowItemRunnable and
 * TrackInfoErrorRunnable.
 */
public class Audioplayer_1604600197_85089217a4 extends TrackListActivity
{
    /**
     * These are working copies of the dialog text; every display path overwrites all six before
     * setTrackInfoDialog reads them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set to true just before updateControls reads it, so the list marks the tapped track.
     */
    boolean showingTrackInfo;
    /** The message of the last fetch that failed with Fetcher.ERROR_STATUS or ERROR_CONNECTION. */
    String fetchErrorMessage;

    public Audioplayer_1604600197_85089217a4()
    {
        // The base class gets this manager's class and action prefix, plus a fixed string that
        // differs from the other screens'.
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
        return new ItemFetchListener(this, item);
    }

    static void trackInfoFetched(Audioplayer_1604600197_85089217a4 outer, AudioItem item, FetchResult result)
    {
        // All three handlers are built for every result, and showResult chooses among them from
        // the fetch result.
        outer.showResult(result, new ItemTrackInfoCallback(outer, item),
                new ShowItemRunnable(outer, item), new TrackInfoErrorRunnable(outer));
    }

    /** The fetch is over once its result is shown. */
    static void endFetch(Audioplayer_1604600197_85089217a4 outer)
    {
        // Both display handlers call this after dialog 3 is removed and before any field is
        // filled.
        outer.stopFetch();
    }

    static void setTrackInfoDialog(Audioplayer_1604600197_85089217a4 outer)
    {
        // The year goes in the fourth slot and the item's description in the sixth; the other
        // screens put different fields in those slots.
        outer.setTrackInfoText(outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoYear, outer.infoComment,
                outer.infoDescription);
    }

    static void updateControls(Audioplayer_1604600197_85089217a4 outer)
    {
        // The flag is passed as it stands; both display handlers set it to true first.
        outer.markTappedTrack(outer.showingTrackInfo);
    }

    static final class ItemFetchListener
            implements Fetcher.FetchListener {
        ItemFetchListener(Audioplayer_1604600197_85089217a4 parent, AudioItem audioitem) {
            outer = parent;
            item = audioitem;
        }

        @Override
        public final void onFetched(FetchResult result) {
            // Completion is passed on to the outer activity together with the item this fetch was for.
            Audioplayer_1604600197_85089217a4.trackInfoFetched(outer, item, result);
        }

        @Override
        public final void onFetchError(String errorMsg, int errorCode) {
            // Only Fetcher's two error codes keep their message; any other code is dropped without effect.
            if (errorCode == Fetcher.ERROR_CONNECTION || errorCode == Fetcher.ERROR_STATUS) {
                outer.fetchErrorMessage = errorMsg;
            }
        }

        final Audioplayer_1604600197_85089217a4 outer;
        final AudioItem item;
    }

    static final class ItemTrackInfoCallback
            implements TrackInfoCallback {
        ItemTrackInfoCallback(Audioplayer_1604600197_85089217a4 parent, AudioItem audioitem) {
            outer = parent;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            // The fetch is stopped right after dialog 3 goes, in the same order as
            // ShowItemRunnable.
            Audioplayer_1604600197_85089217a4.endFetch(outer);
            outer.infoTitle = item.title;
            // With no track info, artist, album and year are blanked so no values from an earlier
            // track remain.
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                // The fetched year fills the fourth dialog slot; the fetched description is not
                // used.
                outer.infoYear = info.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // The comment has no source on either path, so it is always blanked.
            outer.infoComment = "";
            // Title and description always come from the item, not from the fetched info.
            outer.infoDescription = item.description;
            Audioplayer_1604600197_85089217a4.setTrackInfoDialog(outer);
            outer.showingTrackInfo = true;
            // This runs after the flag is set, so markTappedTrack gets true.
            Audioplayer_1604600197_85089217a4.updateControls(outer);
            outer.showDialog(2);
        }

        final Audioplayer_1604600197_85089217a4 outer;
        final AudioItem item;
    }

    static final class ShowItemRunnable
            implements Runnable {

        ShowItemRunnable(Audioplayer_1604600197_85089217a4 parent, AudioItem audioitem) {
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
            // Dialog 2 is shown last, once its text and the list mark are in place.
            outer.showDialog(2);
        }

        final Audioplayer_1604600197_85089217a4 outer;
        final AudioItem item;
    }

    static final class TrackInfoErrorRunnable
            implements Runnable {
        TrackInfoErrorRunnable(Audioplayer_1604600197_85089217a4 parent) {
            outer = parent;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed before the failure toast is shown.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1604600197_85089217a4 outer;
    }
}
