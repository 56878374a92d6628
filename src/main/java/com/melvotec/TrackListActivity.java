/*
 * Builds an activity that lists a playlist's track titles and fetches the track the user taps.
 * onCreate registers a local receiver for the manager's LOADED, EXPANDED and NOT_LOADED broadcasts
 * before it starts the load. The receiver then either shows the current playlist, or seeds an
 * empty one and requests an expand; the EXPANDED broadcast from that expand shows the tracks. A
 * tap records the row, shows the progress dialog and starts a Fetcher with the subclass's
 * listener. showResult, setTrackInfoText, stopFetch and markTappedTrack are final helpers that
 * those listeners build on, and onDestroy releases the receiver and the fetch.
 */
package com.melvotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the five track-list screens share. A screen lists the tracks of its playlist manager's
 * current playlist: on create it asks the manager to load the screen's playlist file, and when
 * there is none it makes an empty playlist current and has the manager expand it from the
 * shipped arrays and save it to that file. A tap on a track shows dialog 3 while the track is
 * fetched; the screen's own pieces then fill the fields that dialog 2 shows.
 */
abstract class TrackListActivity extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Service class of the playlist manager; every intent this screen starts is addressed to it.
     */
    private final Class<?> manager;
    /**
     * Prefix for this manager's action and broadcast names, as in prefix + "action.EXPAND" or
     * prefix + "broadcast.PLAYLIST_LOADED"; it must match what the manager sends, or the filter
     * matches nothing.
     */
    private final String actionPrefix;
    /**
     * Prefix for the extra keys of the EXPAND intent.
     */
    private final String extraPrefix;
    /**
     * getClass() gives the runtime subclass even during field initialization, so each screen gets
     * its own file: a subclass named X uses "X.playlist".
     */
    private final String playlistFile = getClass().getSimpleName() + ".playlist";

    ListView list;
    /**
     * Positions in the list adapter index into this copy of the shown tracks.
     */
    private List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Position of the latest tap, read by markTappedTrack.
     */
    private int tapped;
    /**
     * The fetch started by the latest tap, or null after stopFetch.
     */
    private Fetcher fetcher;
    /**
     * Text for dialog 2; it starts empty, so a dialog built before any fetch shows no text.
     */
    private String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every action ending in PLAYLIST_NOT_LOADED takes this branch, whatever status it
            // carries (missing, stale or unreadable file).
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
            {
                // The empty playlist uses the file name as its id and the screen title as its
                // name; the expand fills in its tracks.
                setCurrentPlaylist(new Playlist.PlaylistBuilder(playlistFile, String.valueOf(getTitle())).build());
                // SAVE_AFTER_EXPANDING writes the result to this screen's file, so the next
                // onCreate loads it instead of expanding again; the EXPANDED broadcast that
                // follows lands in the else branch.
                startService(new Intent(actionPrefix + "action.EXPAND", null, context, manager)
                        .putExtra(extraPrefix + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(extraPrefix + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(extraPrefix + "FILENAME", playlistFile)
                        .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
            }
            else
            {
                // LOADED and EXPANDED both land here; the tracks come from the manager's current
                // playlist, not from the intent.
                showTracks(getCurrentPlaylist());
            }
        }
    };

    /**
     * Subclasses pass their manager class and the two prefixes that manager uses for names.
     */
    TrackListActivity(Class<?> manager, String actionPrefix, String extraPrefix)
    {
        this.manager = manager;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
    }

    /** The manager's intent that loads the given playlist file. */
    abstract Intent loadIntent(String filename);

    /**
     * Read by the receiver once a load or expand is reported.
     */
    abstract Playlist getCurrentPlaylist();

    /**
     * Used by the receiver to make a fresh empty playlist current before it asks for the expand.
     */
    abstract void setCurrentPlaylist(Playlist playlist);

    /** The screen's own listener for the fetch of the given track. */
    abstract Fetcher.FetchListener fetchListener(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // CHOICE_MODE_SINGLE lets markTappedTrack highlight one row through setItemChecked.
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(this);
        setContentView(list);

        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so a broadcast sent as soon as the service runs
        // already finds a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Starts the load; the answer comes back only through playlistReceiver.
        startService(loadIntent(playlistFile));
    }

    @Override
    protected void onDestroy()
    {
        // The receiver is removed first, so a late broadcast no longer reaches this screen; any
        // running fetch is then stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        stopFetch();
        super.onDestroy();
    }

    private void showTracks(Playlist playlist)
    {
        // The copy keeps the positions fixed even if playlist.tracks changes later.
        tracks = new ArrayList<AudioItem>(playlist.tracks);
        List<String> titles = new ArrayList<String>();
        for (AudioItem track : tracks)
        {
            titles.add(track.title);
        }
        // The activated row layout is what makes the checked state from markTappedTrack visible.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AudioItem item = tracks.get(position);
        // Stored before the fetch starts, so listener calls to markTappedTrack refer to this row.
        tapped = position;
        // Dialog 3 is the progress dialog built in onCreateDialog.
        showDialog(3);
        fetcher = new Fetcher(this, fetchListener(item));
        // The listener is made for this item before execute starts fetching item.url.
        fetcher.execute(item.url);
    }

    /**
     * Takes a fetch's result on to the screen's pieces: a failed fetch to failed, a track with
     * nothing fetched to nothingFetched, and the tags read from a fetched track (or null) to
     * tagsRead.
     */
    final void showResult(FetchResult result, TrackInfoCallback tagsRead, Runnable nothingFetched, Runnable failed)
    {
        // Any non-zero code counts as a failure and is checked before path; a zero code with a
        // null path means nothing was fetched.
        if (result.code != 0)
        {
            // failed and nothingFetched are posted to the UI thread. tagsRead runs on the calling
            // thread with TrackInfo.read's result, which may be null.
            runOnUiThread(failed);
        }
        else if (result.path == null)
        {
            runOnUiThread(nothingFetched);
        }
        else
        {
            tagsRead.onTrackInfo(TrackInfo.read(result.path));
        }
    }

    /** Stops the running fetch, if any, and lets it go. */
    final void stopFetch()
    {
        if (fetcher != null)
        {
            // The field is cleared afterwards, so a second stopFetch does nothing.
            fetcher.cancel(true);
            fetcher = null;
        }
    }

    /**
     * Makes the given fields, one a line and empty ones left out, the text of dialog 2; an earlier
     * dialog 2 is dropped so that the next one is built with it.
     */
    final void setTrackInfoText(String... fields)
    {
        StringBuilder text = new StringBuilder();
        for (String field : fields)
        {
            if (field != null && !field.isEmpty())
            {
                // A newline goes only between kept fields: ("Title", null, "", "Album") gives
                // "Title\nAlbum".
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackInfoText = text.toString();
        // The Activity keeps the dialog it built for each id; removing dialog 2 makes the next
        // showDialog(2) call onCreateDialog again with the new text.
        removeDialog(2);
    }

    /** Marks the tapped track's line while its info is shown. */
    final void markTappedTrack(boolean infoShown)
    {
        // tapped is the position of the latest tap; false clears the mark.
        list.setItemChecked(tapped, infoShown);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Only ids 3 and 2 are built here; any other id falls through to the Activity default.
        if (id == 3)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.status_downloading));
            return progress;
        }
        if (id == 2)
        {
            // trackInfoText is read only when the dialog is built, which is why setTrackInfoText
            // removes the old one.
            return new AlertDialog.Builder(this).setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
