/*
 * Shows the current playlist and turns the result of fetching a tapped track into a details
 * dialog, dialog 2. Each fetch gets its own ItemFetchListener bound to the activity and the tapped
 * item. Fetcher calls its onFetchError first on failure, which stores the warning, and then
 * onFetched, which hands the result to showResult along with three handlers. ItemTrackInfoCallback
 * fills the track fields from the item and any tags, and ShowItemRunnable fills them from the item
 * alone. Both then remove dialog 3, end the fetch, push the fields into the dialog text, mark the
 * tapped track and show dialog 2, while TrackInfoErrorRunnable removes dialog 3 and shows a toast.
 */
package com.melvotec;

import android.content.Intent;
import android.widget.Toast;

/**
 * The launcher screen. Its playlist is the current one of Audioplayer_Core_PlaylistManager, and
 * a tap on a track runs its pieces ItemFetchListener, ItemTrackInfoCallback, ShowItemRunnable and
 * TrackInfoErrorRunnable.
 */
public class Audioplayer_Main extends TrackListActivity
{
    /**
     * The track fields are written only by ItemTrackInfoCallback and ShowItemRunnable and read
     * together by setTrackInfoDialog; both writers set all eight, so no value is left over from an
     * earlier track.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackComment;
    String trackDescription;
    String trackUrl;
    /**
     * Set true by both paths that show dialog 2, just before updateControls passes it to
     * markTappedTrack.
     */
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
        // A new listener per fetch carries the tapped item, so the handlers built from it fill the
        // dialog with that item's title, description and URL.
        return new ItemFetchListener(this, item);
    }

    static void trackInfoFetched(Audioplayer_Main owner, AudioItem item, FetchResult result)
    {
        // All three handlers share the same owner; which one runs is left to showResult, and the
        // item is bound only into the two that fill the dialog.
        owner.showResult(result, new ItemTrackInfoCallback(owner, item), new ShowItemRunnable(owner, item),
                new TrackInfoErrorRunnable(owner));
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
        // Reads trackInfoShown, so callers set that flag before calling.
        owner.markTappedTrack(owner.trackInfoShown);
    }

    static final class ItemFetchListener implements Fetcher.FetchListener
    {

        ItemFetchListener(Audioplayer_Main activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onFetched(FetchResult fetchresult)
        {
            // Hands fetched track data and the item to the activity.
            Audioplayer_Main.trackInfoFetched(owner, item, fetchresult);
        }

        @Override
        public final void onFetchError(String message, int code)
        {
            // Only Fetcher's two error codes become the activity's fetch warning. Any other code is dropped.
            if(code == Fetcher.ERROR_CONNECTION || code == Fetcher.ERROR_STATUS)
                owner.fetchWarning = message;
        }

        final Audioplayer_Main owner;
        final AudioItem item;
    }

    static final class ItemTrackInfoCallback implements TrackInfoCallback
    {

        ItemTrackInfoCallback(Audioplayer_Main activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            owner.removeDialog(3);
            Audioplayer_Main.endFetch(owner);
            owner.trackTitle = item.title;
            // With no track info, artist, album, year and genre are cleared so values from an earlier
            // item are not shown.
            if(trackinfo != null)
            {
                owner.trackArtist = trackinfo.artist;
                owner.trackAlbum = trackinfo.album;
                owner.trackYear = trackinfo.year;
                owner.trackGenre = trackinfo.genre;
            } else
            {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
                owner.trackGenre = "";
            }
            // The comment is always cleared; title, description and URL always come from the item, not
            // the track info.
            owner.trackComment = "";
            // TrackInfo.description, the file's own title tag, is not used here.
            owner.trackDescription = item.description;
            owner.trackUrl = item.url;
            // The dialog text is set from the fields before dialog 2 is shown, so the dialog opens
            // with this track's values.
            Audioplayer_Main.setTrackInfoDialog(owner);
            owner.trackInfoShown = true;
            Audioplayer_Main.updateControls(owner);
            owner.showDialog(2);
        }

        final Audioplayer_Main owner;
        final AudioItem item;
    }

    static final class ShowItemRunnable implements Runnable
    {

        ShowItemRunnable(Audioplayer_Main activity, AudioItem audioitem)
        {
            owner = activity;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            // Same order as ItemTrackInfoCallback: remove dialog 3, end the fetch, fill the
            // fields, set the dialog text, mark the track, then show dialog 2.
            owner.removeDialog(3);
            Audioplayer_Main.endFetch(owner);
            // This fills the same fields as the track info callback, but with every tag field blank.
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackDescription = item.description;
            owner.trackUrl = item.url;
            Audioplayer_Main.setTrackInfoDialog(owner);
            owner.trackInfoShown = true;
            Audioplayer_Main.updateControls(owner);
            owner.showDialog(2);
        }

        final Audioplayer_Main owner;
        final AudioItem item;
    }

    static final class TrackInfoErrorRunnable implements Runnable
    {

        TrackInfoErrorRunnable(Audioplayer_Main activity)
        {
            owner = activity;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_Main owner;
    }
}
