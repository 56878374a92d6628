/*
 * A track-list screen that wires TrackListActivity to one playlist manager and shows a track-info
 * dialog when a tapped track's fetch finishes. The fetch listener hands the result to
 * showItemAndArt, which gives showResult three handlers: found info, item-only display and
 * failure. The two display paths fill the info fields, push them through setTrackInfoText, mark
 * the tapped track and then show dialog 2. The failure path only removes dialog 3 and shows a
 * toast. The info fields are shared state that each display path overwrites in full before the
 * dialog is built.
 */
package com.melvotec;

import android.content.Intent;
import android.widget.Toast;

/**
 * A track-list screen whose playlist is the current one of its own manager,
 * Audioplayer_1604428771_906e60c4d0_PlaylistManager; a tap on a track runs its pieces
 * ItemFetchListener, ItemTrackInfoCallback, ShowItemRunnable and TrackInfoErrorRunnable.
 */
public class Audioplayer_1604428771_906e60c4d0 extends TrackListActivity
{
    /**
     * These hold the dialog text between the fill and setTrackInfoText; each display path sets all
     * six before use, so no value from an earlier track leaks in.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoDescription;
    String infoComment;
    String infoLocation;
    /**
     * Both display paths set this to true just before updateSessionSpinners reads it.
     */
    boolean showingTrackInfo;
    /** The message of the last fetch that failed with Fetcher.ERROR_STATUS or ERROR_CONNECTION. */
    String fetchErrorMessage;

    public Audioplayer_1604428771_906e60c4d0()
    {
        // The base class gets the manager class and its action prefix, along with a fixed string
        // that differs from screen to screen.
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
        // A new listener is made for each tapped item, so every result is shown for the item that
        // started its fetch.
        return new ItemFetchListener(this, item);
    }

    void showItemAndArt(AudioItem item, FetchResult result)
    {
        // All three handlers are built up front and handed to showResult, which decides among them
        // from the result.
        showResult(result, new ItemTrackInfoCallback(this, item),
                new ShowItemRunnable(this, item), new TrackInfoErrorRunnable(this));
    }

    /** Redraws the list's lines. */
    void updateLineAppearance()
    {
        list.invalidateViews();
    }

    void setTrackInfoDialog()
    {
        // The six fields go in this order; the sixth here is the track's URL, where the other
        // screens pass the description.
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoDescription, infoComment, infoLocation);
    }

    /** The app has no session spinners: the list, its nearest part, marks the tapped track. */
    void updateSessionSpinners()
    {
        markTappedTrack(showingTrackInfo);
    }

    /**
     * Receives the fetch result for an audio item and keeps the message of a
     * failed fetch.
     */
    static final class ItemFetchListener implements Fetcher.FetchListener {
        final Audioplayer_1604428771_906e60c4d0 outer;
        final AudioItem audioItem;

        ItemFetchListener(Audioplayer_1604428771_906e60c4d0 activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }

        @Override
        public final void onFetched(FetchResult fetchResult) {
            outer.showItemAndArt(audioItem, fetchResult);
        }

        @Override
        public final void onFetchError(String message, int status) {
            // Only Fetcher's two error statuses store the message. Any other status leaves
            // fetchErrorMessage as it was.
            if (status == Fetcher.ERROR_CONNECTION || status == Fetcher.ERROR_STATUS)
                outer.fetchErrorMessage = message;
        }
    }

    /**
     * Fills the track info dialog with the fetched track info and shows it.
     */
    static final class ItemTrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1604428771_906e60c4d0 outer;
        final AudioItem audioItem;

        ItemTrackInfoCallback(Audioplayer_1604428771_906e60c4d0 activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // removeDialog discards dialog 3 instead of hiding it, so a later showDialog(3) builds it
            // afresh.
            outer.removeDialog(3);
            outer.updateLineAppearance();
            outer.infoTitle = audioItem.title;
            // A null result still shows the dialog, with artist, album and description cleared to
            // empty strings.
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                // Here the description comes from the fetched info, unlike ShowItemRunnable, which
                // leaves it empty.
                outer.infoDescription = trackInfo.description;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoDescription = "";
            }
            // The comment is reset so text from an earlier track does not remain.
            outer.infoComment = "";
            // The location line shows the track's fetch URL.
            outer.infoLocation = audioItem.url;
            outer.setTrackInfoDialog();
            outer.showingTrackInfo = true;
            // The fields are filled and the flag is set before the list is marked and dialog 2 is
            // shown, so the dialog opens with this track's text.
            outer.updateSessionSpinners();
            outer.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog with only the audio item's own details.
     */
    static final class ShowItemRunnable implements Runnable {
        final Audioplayer_1604428771_906e60c4d0 outer;
        final AudioItem audioItem;

        ShowItemRunnable(Audioplayer_1604428771_906e60c4d0 activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }

        @Override
        public final void run() {
            // Same steps as ItemTrackInfoCallback given null info, except the description is blank
            // as well; only the title and URL come from the item.
            outer.removeDialog(3);
            outer.updateLineAppearance();
            outer.infoTitle = audioItem.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoDescription = "";
            outer.infoComment = "";
            outer.infoLocation = audioItem.url;
            outer.setTrackInfoDialog();
            outer.showingTrackInfo = true;
            outer.updateSessionSpinners();
            outer.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and reports that the track info is unavailable.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1604428771_906e60c4d0 outer;

        TrackInfoErrorRunnable(Audioplayer_1604428771_906e60c4d0 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is discarded before the toast, so it does not stay open after the failure.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
