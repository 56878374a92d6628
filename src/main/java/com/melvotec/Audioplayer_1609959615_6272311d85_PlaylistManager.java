/*
 * Runs playlist jobs one at a time on a background worker: loading a saved playlist file,
 * expanding the current playlist with tracks read from string-array resources, and saving a
 * playlist to a file. Each job records its progress as a PlaylistStatus, both in a field and in
 * private shared preferences, so other components can poll it through the static getters. Each job
 * reports its outcome as a local broadcast carrying the filename, the playlist id or the status. A
 * successful load or expand replaces the process-wide current playlist held in a static field. A
 * cancel request is caught in onStartCommand before it is queued; it flags the running file reader
 * or builder, and the job checks those flags afterwards so it reports a cancellation instead of a
 * result.
 */
package com.melvotec;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, so onHandleIntent runs on a single worker thread, one intent after another,
 * while onCreate, onStartCommand and onDestroy run on the main thread; the volatile fields carry
 * state between those threads.
 */
public class Audioplayer_1609959615_6272311d85_PlaylistManager extends IntentService
{
    /**
     * Every action name shares this prefix, which getActionPrefix exposes so callers can match or
     * build actions without repeating the literal.
     */
    private static final String     ACTION_PREFIX               = "com.melvotec" + ".Audioplayer_1609959615_6272311d85." + "PlaylistManager.";
    private static final String     ACTION_LOAD                 = ACTION_PREFIX + "action.LOAD";
    private static final String     ACTION_EXPAND               = ACTION_PREFIX + "action.EXPAND";
    private static final String     ACTION_SAVE                 = ACTION_PREFIX + "action.SAVE";
    private static final String     ACTION_CANCEL               = ACTION_PREFIX + "action.CANCEL";
    /**
     * Results go out through LocalBroadcastManager under these names, so only receivers in the
     * same process see them.
     */
    private static final String     BROADCAST_PREFIX            = "com.melvotec" + ".Audioplayer_1609959615_6272311d85." + "PlaylistManager.broadcast.";
    private static final String     BROADCAST_LOADED            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String     BROADCAST_NOT_LOADED        = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String     BROADCAST_EXPANDED          = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String     BROADCAST_SAVED             = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String     BROADCAST_ERROR             = BROADCAST_PREFIX + "ERROR";
    /**
     * Status is kept in its own private preferences file, so getStatus can read it from any
     * Context without a reference to the running service.
     */
    private static final String     PREFS_NAME                  = "com.melvotec" + ".Audioplayer_1609959615_6272311d85." + "PlaylistManager";
    private static final String     PREF_STATUS                 = "STATUS";

    /**
     * Public keys let callers build their own LOAD, EXPAND and SAVE intents; createLoadIntent only
     * covers loading.
     */
    public  static final String     EXTRA_FILENAME              = "com.melvotec" + ".PlaylistManager.extra.FILENAME";
    public  static final String     EXTRA_PLAYLIST_ID           = "com.melvotec" + ".PlaylistManager.extra.PLAYLIST_ID";
    public  static final String     EXTRA_FILES_RES_ID          = "com.melvotec" + ".PlaylistManager.extra.FILES_RES_ID";
    public  static final String     EXTRA_TITLES_RES_ID         = "com.melvotec" + ".PlaylistManager.extra.TITLES_RES_ID";
    public  static final String     EXTRA_DESCRIPTIONS_RES_ID   = "com.melvotec" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String     EXTRA_TRACK_TYPES_RES_ID    = "com.melvotec" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String     EXTRA_SAVE_AFTER_EXPANDING
                                                                = "com.melvotec" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Receivers get the status as the enum constant's name, so it can be turned back with
     * PlaylistStatus.valueOf.
     */
    private static final String     EXTRA_STATUS                = "com.melvotec" + ".PlaylistManager.extra.STATUS";
    public  static final String     EXTRA_MAX_AGE               = "com.melvotec" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND overwrite it on
     * success, SAVE reads it, and other code reaches it through the package-level accessors below.
     */
    private        static volatile Playlist  currentPlaylist;

    private LocalBroadcastManager       broadcaster;
    /**
     * Mirrors the last value written by setStatus; onDestroy and the broadcasts read it.
     */
    private volatile PlaylistStatus     status      = PlaylistStatus.UNKNOWN;
    /**
     * Set once a cancel intent arrives and never reset, so any later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean            cancelled;
    /**
     * Holds whichever file reader or writer was created most recently, so a cancel or onDestroy
     * can reach the job that is running.
     */
    private volatile Playlist.PlaylistFile    playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audioplayer_1609959615_6272311d85_PlaylistManager()
    {
        super("Audioplayer_1609959615_6272311d85_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist newCurrentPlaylist)
    {
        currentPlaylist = newCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    //
    // Service event handlers
    //

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here because the Context is usable only once the service has been created; every
        // broadcast method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is not interrupted: the file's cancel reason is set only when the current
        // status is anything but SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;

        // Expansion is cancelled whenever its builder is still running or pending, whatever the
        // status.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    //
    // Intent handling methods
    //

    @Override
    public int onStartCommand(final Intent iIntent, final int iFlags, final int iStartId)
    {
        // Handled here rather than in onHandleIntent because this runs at once on the main thread,
        // while the worker may still be busy with the job to cancel.
        if (iIntent != null && ACTION_CANCEL.equals(iIntent.getAction()))
        {
            cancelled = true;

            if (playlistFile != null)
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;

            if (playlistBuilder != null)
                playlistBuilder.cancel();

            // The cancel intent is still passed to the superclass below, so it is queued like any
            // other; onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(iIntent, iFlags, iStartId);
    }

    @Override
    protected void onHandleIntent(final Intent iIntent)
    {
        Playlist innerPlaylist = null;

        if (iIntent != null)
        {
            final String action = iIntent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = iIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default limits loading to a file no older than one day.
                final long   maxAge   = iIntent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // one day

                // A null or empty filename skips reading and reports ERROR_LOADING with no
                // filename in the broadcast.
                if (filename != null && !"".equals(filename))
                {
                    innerPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the null result so a cancelled read is
                    // reported as CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || (playlistFile      != null &&        playlistFile.isCancelled())
                                  || (playlistBuilder   != null &&     playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }

                    if (innerPlaylist == null)
                    {
                        final Intent iNotLoadedIntent = new Intent();

                        iNotLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        iNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why nothing was loaded: NOT_FOUND, STALE
                        // or ERROR_LOADING, as set in loadPlaylist.
                        iNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        iNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(iNotLoadedIntent);
                    }
                    else
                    {
                        if (innerPlaylist != null)
                        {
                            final Intent iLoadedIntent = new Intent();

                            iLoadedIntent.setAction(BROADCAST_LOADED);
                            iLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The new playlist becomes current before the broadcast is sent, so
                            // receivers that read getCurrentPlaylist see it.
                            currentPlaylist = innerPlaylist;

                            iLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            iLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, innerPlaylist.id);

                            broadcaster.sendBroadcast(iLoadedIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole expansion works on one playlist even if the
                // static field changes meanwhile.
                final Playlist previousPlaylist = currentPlaylist;

                if (previousPlaylist != null)
                {
                    final String   previousPlaylistId  = previousPlaylist.id;
                    final int      filesResId          = iIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int      titlesResId         = iIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int      descriptionsResId   = iIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int      trackTypesResId     = iIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String   filename            = iIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs the extra set to true; savePlaylist later turns away a
                    // null or empty filename and reports ERROR_SAVING.
                    final boolean  save                = !"".equals(filename) &&
                                                            iIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building starts ends the job here, with no
                    // builder created.
                    if (cancelled)
                    {
                        innerPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);

                        return;
                    }
                    else if (previousPlaylist != null)
                    {
                        final Resources r = getResources();

                        if (r != null)
                        {
                            innerPlaylist = null;
                            // The expanded playlist keeps the previous id and name, so receivers
                            // can treat it as the same playlist grown.
                            playlistBuilder = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.name);

                            if (playlistBuilder != null)
                            {
                                String[]    remoteLocations,
                                            titles,
                                            descriptions,
                                            trackTypes;

                                // The four arrays come from the resource ids in the extras, each
                                // of which defaults to 0 when missing.
                                remoteLocations = r.getStringArray(filesResId);
                                titles = r.getStringArray(titlesResId);
                                descriptions = r.getStringArray(descriptionsResId);
                                trackTypes = r.getStringArray(trackTypesResId);

                                // Playback settings are copied from the previous playlist so
                                // expansion does not reset them.
                                playlistBuilder.autoplay = previousPlaylist.autoplay;
                                playlistBuilder.repeatMode = previousPlaylist.repeatMode;
                                playlistBuilder.repeatStartIndex = previousPlaylist.repeatStartIndex;
                                playlistBuilder.shuffles = previousPlaylist.shuffles;

                                innerPlaylist = playlistBuilder.addTracks(remoteLocations, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder may have been cancelled from onStartCommand or onDestroy while
                    // build ran; that outcome wins over any playlist it returned.
                    if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        innerPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                        
                        return;
                    }
                    else if (innerPlaylist != null)
                    {
                        // EXPANDED is recorded before the save below, which then moves the status
                        // on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(innerPlaylist);

                        if (innerPlaylist != null)
                        {
                            final Intent iExpandedIntent = new Intent();

                            iExpandedIntent.setAction(BROADCAST_EXPANDED);
                            iExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in loading, so receivers find the
                            // expanded playlist current.
                            currentPlaylist = innerPlaylist;
                            iExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, innerPlaylist.id);

                            broadcaster.sendBroadcast(iExpandedIntent);
                        }

                        if (save)
                            savePlaylist(innerPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                }
                else
                {
                    // Expansion needs a current playlist; without one the error carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when the intent reaches the worker; a null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, iIntent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when the file was read and is fresh enough; every other
     * outcome returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(final String iFilename, final long iMaxAge)
    {
        Playlist result = null;

        // Stored in the field before reading so a cancel arriving during read can reach it.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                // Taken before reading, so time spent reading does not count towards the file's
                // age.
                final long now = System.currentTimeMillis();

                playlistFile.read(this, iFilename);

                // A cancelled read leaves the status at LOADING; the caller detects the
                // cancellation and sets CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    result = null;
                    if (playlistFile.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // For example, now 10,000 and timestamp 4,000 give an age of 6,000 ms; with a
                    // limit of 5,000 the file is STALE, with a limit of 0 it loads.
                    final long fileAge = now - playlistFile.timestamp;

                    // A limit of zero or less accepts any age; otherwise a negative age, from a
                    // timestamp later than now, also counts as stale.
                    if (iMaxAge <= 0 || fileAge >= 0 && fileAge <= iMaxAge)
                    {
                        result = playlistFile.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own NOT_FOUND status; this catch must stay before the
                // IOException one, since FileNotFoundException is a subclass.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every path ends in exactly one broadcast: SAVED after a successful write, ERROR otherwise.
     */
    private void savePlaylist(final Playlist iPlaylist, final String iFilename)
    {
        if (iPlaylist != null && iFilename != null && !"".equals(iFilename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any reader left from loading, so a later cancel or onDestroy acts on this
            // writer.
            playlistFile = new Playlist.PlaylistFile(iPlaylist);

            if (playlistFile == null)
                return;

            try
            {
                // Only a write that returns without throwing reaches SAVED; an IOException falls
                // through to the shared error ending below.
                playlistFile.write(this, iFilename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(iFilename);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(iFilename, null);
    }

    //
    // Status persistence methods
    //

    private void setStatus(final PlaylistStatus iStatus)
    {
        // The field and the preference are updated together, so in-process code and getStatus
        // callers see the same value.
        status = iStatus;

        persistStatus(PREF_STATUS, iStatus);
    }

    private void persistStatus(final String iPref, final PlaylistStatus iStatus)
    {
        // Opened with the same name and mode that getStatus uses, so writes here are what those
        // readers see.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(iPref, iStatus.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the job moves on or broadcasts.
                editor.commit();
            }
        }
    }

    //
    // Getter methods
    //

    /**
     * @param iContext        - a Context, usually the caller's, to retrieve shared preferences from.
     * 
     * @return  the PlaylistStatus value if this info has been persisted, or UNKNOWN if not.
     */
    static PlaylistStatus getStatus(final ContextWrapper iContext)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = iContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // The fallback to UNKNOWN passed to getString is never used, since the key is checked
        // first.
        if (prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Reads the stored status each time, so it reflects the latest job even after the service has
     * stopped.
     */
    static boolean isExpanding(final ContextWrapper iContext)
    {
        return (getStatus(iContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a job that will replace the current playlist has started and not yet recorded an
     * outcome.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper iContext)
    {
        PlaylistStatus status = getStatus(iContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a job that may write a file is in progress, since EXPAND can end by saving.
     */
    static boolean isSavingOrExpanding(final ContextWrapper iContext)
    {
        PlaylistStatus status = getStatus(iContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //
    // Intent builders
    //

    static Intent createLoadIntent(final Context context, final String filename)
    {
        // The explicit component means the intent reaches only this service, and the action
        // selects the load branch in onHandleIntent.
        final Intent iIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609959615_6272311d85_PlaylistManager.class);

        iIntent.putExtra(EXTRA_FILENAME, filename);
        iIntent.putExtra(EXTRA_MAX_AGE, 0L); // a maxAge of 0 means "no max"

        return iIntent;
    }

    //
    // Broadcasting methods
    //

    private void broadcastSaved(final String iFilename)
    {
        // Sent after SAVED is recorded, so a receiver that checks getStatus sees the final state.
        final Intent iSavedIntent = new Intent();

        iSavedIntent.setAction(BROADCAST_SAVED);
        iSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        iSavedIntent.putExtra(EXTRA_FILENAME, iFilename);

        broadcaster.sendBroadcast(iSavedIntent);
    }

    private void broadcastError(final String iFilename, final String iPlaylistId)
    {
        final Intent iErrorIntent = new Intent();

        iErrorIntent.setAction(BROADCAST_ERROR);
        iErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is whatever setStatus recorded last, which tells the receiver which step
        // failed or was cancelled.
        iErrorIntent.putExtra(EXTRA_STATUS, status.name());

        if (iFilename != null)
            iErrorIntent.putExtra(EXTRA_FILENAME, iFilename);

        if (iPlaylistId != null)
            iErrorIntent.putExtra(EXTRA_PLAYLIST_ID, iPlaylistId);

        broadcaster.sendBroadcast(iErrorIntent);
    }
    
    /**
     * Lets other classes build or recognise this service's action names.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
