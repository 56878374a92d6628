/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast and recording progress as a status name in private
 * SharedPreferences. A LOAD reads a stored playlist file, rejects it as stale when its timestamp
 * falls outside the allowed age, and on success hands it to AudioService and makes it the static
 * current playlist. An EXPAND takes the current playlist, rebuilds it from four string-array
 * resources named by id extras, hands the result to AudioService, and may save it. A CANCEL is
 * caught in onStartCommand on the main thread so it can reach the storage and builder objects the
 * worker is still using. Other components query progress through the static readStatus helpers,
 * which read the last persisted status rather than this instance's field.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1605261641_0d94cefcba_PlaylistManager extends IntentService
{   private static volatile Playlist           currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; it is read by onDestroy on the main thread and
     * copied into the STATUS extra of not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus           status    = PlaylistStatus.UNKNOWN;
    private          LocalBroadcastManager    broadcaster;
    /**
     * The file object of the current read or write, kept in a field so onStartCommand and
     * onDestroy, on the main thread, can set its cancel reason while the worker thread is inside
     * read or write.
     */
    private volatile Playlist.PlaylistFile    storage;
    /**
     * Builder of the running expansion, reachable from the main thread for cancellation in the
     * same way as storage.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expansion
     * reads any resources.
     */
    private volatile boolean                  cancelled;

    public Audioplayer_1605261641_0d94cefcba_PlaylistManager()
    {
        super("Audioplayer_1605261641_0d94cefcba_PlaylistManager");
    }

    /**
     * Static, so the playlist is shared across service instances and with other classes; the
     * broadcast methods set it before sending, so receivers find the new playlist already in
     * place.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster     = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, storage is left alone so a write in progress is not marked cancelled; a load
     * still running or pending is marked, and a running or pending builder is cancelled.
     */
    @Override
    public void onDestroy()
    {   if (status != PlaylistStatus.SAVING)
        {   if (storage != null && (storage.isRunning() || storage.isPending()))
            {   storage.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }   }
        if (builder != null && (builder.isRunning() || builder.isPending())) builder.cancel();
        super.onDestroy();
    }
    
    /**
     * CANCEL is handled here because onStartCommand runs on the main thread as soon as the intent
     * arrives, whereas onHandleIntent would only see it after the current LOAD or EXPAND finished.
     * The intent is still passed to super, so it is also queued and later reaches the empty CANCEL
     * branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {   if (intent != null)
        {   final String action = intent.getAction();
            if (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action))
            {   cancelled = true;
                if (storage != null) storage.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                if (builder != null) builder.cancel();
                stopSelf();
        }   }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {   if (intent != null)
        {   final String action = intent.getAction();
            if (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("action.LOAD").equals(action))
            {   Playlist result = null;
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("FILENAME"));
                // Defaults to 86,400,000 ms (24 hours) when the extra is absent; createLoadIntent
                // passes 0 instead, which turns the age check off.
                long   maxAge   = intent.getLongExtra  (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("MAX_AGE_MILLISECS"), 86400000);
                // A null or empty name is reported as ERROR_LOADING without creating any storage
                // object.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {   result = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read; when loadPlaylist returned
                    // null, the not-loaded broadcast carries whichever status it set, such as
                    // STALE or NOT_FOUND.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled()))
                    {   setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (result == null) broadcastNotLoaded(fileName);
                    else if (result != null) broadcastLoaded(fileName, result);
            }   }
            else if (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist last made current by broadcastLoaded,
                // broadcastExpanded or setCurrentPlaylist.
                Playlist       playlist    = getCurrentPlaylist();
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                Playlist       expanded    = null;
                boolean        shouldSave  = false;
                String         playlistId  = playlist.id;
                int            filesId  = intent.getIntExtra (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("FILES_RES_ID"              ), 0);
                int            titlesId = intent.getIntExtra (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("TITLES_RES_ID"             ), 0);
                int            descsId  = intent.getIntExtra (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("DESCRIPTIONS_RES_ID"       ), 0);
                int            typesId  = intent.getIntExtra (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("TRACK_TYPES_RES_ID"         ), 0);
                final String   fileName = intent.getStringExtra   (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("FILENAME"));
                // An empty file name rules out saving; a null name keeps the extra's value, and
                // savePlaylist then reports ERROR_SAVING for it.
                if ("".equals(fileName)) shouldSave = false;
                else shouldSave = intent.getBooleanExtra(Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("SAVE_AFTER_EXPANDING"), false);
                // A cancel that arrived before this point ends the expansion before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {   Resources resources = getResources();
                    if (resources != null)
                    {   builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (builder != null)
                        {
                            String[] filePaths    = resources.getStringArray(filesId);
                            String[] titles       = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descsId);
                            String[] trackTypes   = resources.getStringArray(typesId);
                            // The rebuilt playlist keeps the original id and name from the builder
                            // constructor, and these four fields carry over the rest of its
                            // metadata.
                            builder.description = playlist.description;
                            builder.artwork     = playlist.artwork;
                            builder.author      = playlist.author;
                            builder.notes       = playlist.notes;
                            expanded = builder.addTracks(filePaths, titles, descriptions, trackTypes).build();
                        }
                        else expanded = null;
                    }
                    else expanded = null;
                }
                else expanded = null;
                // A builder cancelled by CANCEL or onDestroy during addTracks or build is reported
                // as CANCELLED_EXPANDING whatever build returned.
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null)
                {   setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    // Order matters: AudioService gets the playlist first, broadcastExpanded then
                    // makes it current, and only after that does the optional save run, so status
                    // goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    broadcastExpanded(expanded);
                    if (shouldSave) savePlaylist(expanded, fileName);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                }
            }
            else if (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("action.SAVE").equals(action))
            {   Playlist playlist = Audioplayer_1605261641_0d94cefcba_PlaylistManager.getCurrentPlaylist();
                // A null current playlist or a missing name is reported by savePlaylist as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("FILENAME")));
            }
            else if (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action))
            {
                // handled in onStartCommand
            }
        }
    }
    /**
     * Returns the playlist only when the file reads fully and is fresh; every other path returns
     * null and leaves the reason in status. A read cancelled without failing sets no status here,
     * leaving LOADING for the caller's cancellation check.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist       = null;
                 // Stored in the field before reading so a CANCEL can reach this read.
                 storage        = new Playlist.PlaylistFile();
        if (storage != null)
        {
            try
            {
                // The time is taken before the read, so time spent reading does not count towards
                // the age.
                long now = System.currentTimeMillis();
                storage.read(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    long age = now - storage.timestamp;
                    // With maxAge 86,400,000, a file stamped 90,000,000 ms ago is STALE, as is one
                    // stamped in the future (negative age); with maxAge 0 any timestamp is
                    // accepted.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED, returning early on success; a null
     * playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and an error
     * broadcast carrying the name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage lets a CANCEL reach this write, though onDestroy leaves it alone
            // while status is SAVING.
            storage = new Playlist.PlaylistFile(playlist);
            if (storage == null) return;
            try
            {
                storage.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
        }   }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    /**
     * Every status change is persisted at once, so readStatus in any component reflects it, even
     * after this service stops.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatusPreference("STATUS", value);
    }
    private void saveStatusPreference(String key, PlaylistStatus value)
    {
        // This preferences name must match the one in readStatus, or the helpers will only ever
        // see UNKNOWN.
        SharedPreferences         sharedPreferences = getSharedPreferences("com.example.Audioplayer_1605261641_0d94cefcba.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {   SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {   editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next step begins.
                editor.commit();
        }   }
    }
    /**
     * Returns UNKNOWN only when no status was ever stored; otherwise the last persisted value,
     * which can outlive the service that wrote it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.Audioplayer_1605261641_0d94cefcba.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Each helper is a snapshot of the persisted status and can change as soon as the worker calls
     * setStatus again.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * MAX_AGE_MILLISECS is set to 0, which makes loadPlaylist accept a file of any age.
     */
    static Intent createLoadIntent(Context packageContext, String filename)
    {   Intent intent = new Intent(Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("action.LOAD"), null, packageContext, Audioplayer_1605261641_0d94cefcba_PlaylistManager.class);
        intent.putExtra(Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("FILENAME"      ), filename);
        intent.putExtra(Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("MAX_AGE_MILLISECS"), 0L);
        return intent;
    }
    /**
     * The playlist becomes current before the broadcast is sent, so a receiver calling
     * getCurrentPlaylist gets it; a null playlist sends nothing.
     */
    private void broadcastLoaded(String fileName, Playlist playlist)
    {   if (playlist != null)
        {   Intent intent = new Intent();
            intent.setAction  (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("broadcast.").concat("PLAYLIST_LOADED"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("FILENAME"   ), fileName);
            intent.putExtra(Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("PLAYLIST_ID"), playlist.id);
            broadcaster.sendBroadcast(intent);
    }   }
    private void broadcastNotLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction  (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("broadcast.").concat("PLAYLIST_NOT_LOADED"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra   (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("STATUS"  ), status.name());
        intent.putExtra   (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("FILENAME"), fileName      );
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction  (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("broadcast.").concat("PLAYLIST_SAVED"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra   (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("FILENAME"   ), fileName);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {   Intent intent = new Intent();
            intent.setAction  (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("broadcast.").concat("PLAYLIST_EXPANDED"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra   (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("PLAYLIST_ID"), playlist.id);
            broadcaster.sendBroadcast(intent);
    }   }
    /**
     * STATUS is always included so receivers can tell which stage failed or was cancelled; file
     * name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction  (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getActionPrefix().concat("broadcast.").concat("ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra   (Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("STATUS"), status.name());
        if (fileName   != null) intent.putExtra(Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("FILENAME"   ), fileName);
        if (playlistId != null) intent.putExtra(Audioplayer_1605261641_0d94cefcba_PlaylistManager.getExtraPrefix().concat("PLAYLIST_ID"), playlistId);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Action names are this prefix plus a suffix such as action.LOAD or broadcast.ERROR; extra
     * keys use the separate prefix below, so the two cannot be swapped.
     */
    static public String getActionPrefix()
    {
        return "com.example.Audioplayer_1605261641_0d94cefcba.PlaylistManager.";
    }
    private static String getExtraPrefix()
    {
        return "com.example.PlaylistManager.extra.";
    }
}
