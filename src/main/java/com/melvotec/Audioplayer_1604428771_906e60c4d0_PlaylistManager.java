/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist from string-array resources, and SAVE
 * writes the current playlist to a file. Each job records its progress through updateStatus, which
 * stores a PlaylistStatus in a field and in shared preferences, so other components can poll it
 * with readStatus and the is-helpers. Results go out as local broadcasts carrying a filename, a
 * playlist id or a status name. The static currentPlaylist links the jobs: LOAD and EXPAND replace
 * it on success, and EXPAND and SAVE read it, so these two need an earlier LOAD or
 * setCurrentPlaylist.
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

public class Audioplayer_1604428771_906e60c4d0_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is kept between jobs. Volatile, so a write
     * on the worker thread is visible to callers of getCurrentPlaylist on other threads.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * These hold the file and builder of the latest job. They are volatile because onStartCommand
     * and onDestroy set their cancel state on the main thread while onHandleIntent uses them on
     * the worker thread. Each new job replaces them, and nothing clears them when a job ends.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by CANCEL and never reset in this instance. Any LOAD or EXPAND that later runs in the
     * same instance therefore ends as cancelled. SAVE does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Starts at UNKNOWN. Every error and PLAYLIST_NOT_LOADED broadcast sends its name, so it must
     * be updated before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate. Every broadcast goes through it, so results are delivered only within this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1604428771_906e60c4d0_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1604428771_906e60c4d0_PlaylistManager");
    }

    /**
     * Lets other code install a playlist that EXPAND and SAVE will then use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any job runs, because the broadcast helpers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the playlist file is not marked cancelled, so a write in progress is not
        // asked to stop. Otherwise a running or pending read is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                // cancel loading or expanding
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, including during an EXPAND that is
        // followed by a save.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            // cancel expanding
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread at once. If it
            // were handled only in onHandleIntent, it would wait in the queue behind the running
            // job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // IntentService's onDestroy quits its worker looper. Intents still queued behind
                // the running job are then not handled.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent bcast;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A value
                // of 0 or less turns off the age check in loadPlaylist.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename fails without reading. When the filename is null, the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked only after the read returns, and it overrides any
                    // result. A playlist read just before a cancel is dropped, and currentPlaylist
                    // keeps its old value.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist == null) {
                        // loaded playlist is null - broadcast not_loaded
                        bcast = new Intent();
                        // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                    }
                    else {
                        // loaded successfully - broadcast loaded
                        if (loadedPlaylist != null) {
                            bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Read once into a local variable, so a concurrent setCurrentPlaylist cannot swap
                // the playlist during this job.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String currentPlaylistId = playlist.id;

                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;
                    String filename = null;

                    // Each missing resource id defaults to 0. All four ids are passed to
                    // getStringArray, so each must name a string array.
                    final int prmFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int prmTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int prmDescResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int prmTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        Resources res = null;
                        if (playlist != null) {
                            res = getResources();
                            if (res != null) {
                                // The builder is stored in the field so that onStartCommand and
                                // onDestroy can cancel it while addTracks and build run.
                                playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (playlistBuilder != null) {
                                    String[] files = res.getStringArray(prmFilesResId);
                                    String[] titles = res.getStringArray(prmTitlesResId);
                                    String[] descriptions = res.getStringArray(prmDescResId);
                                    String[] trackTypes = res.getStringArray(prmTypesResId);

                                    // The new builder keeps the current playlist's id and name and
                                    // copies its album art, image ids and text URL prefix. The
                                    // tracks come from the four resource arrays.
                                    Playlist.PlaylistBuilder builder = playlistBuilder;
                                    builder.albumArt = playlist.albumArt;
                                    builder.imageId = playlist.imageId;
                                    builder.imageIdOnError = playlist.imageIdOnError;
                                    builder.textUrlPrefix = playlist.textUrlPrefix;
                                    expandedPlaylist = builder
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // The builder's cancel flag is checked before the result. An expansion
                    // cancelled during the build is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else {
                        // expanded successfully - broadcast
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist
                        // changes and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }

                        // The save runs in the same job, after the EXPANDED broadcast. It moves
                        // the status to SAVING and then to SAVED or ERROR_SAVING, each with its
                        // own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // This saves whatever currentPlaylist holds when the job runs, which may be a
                // playlist set by an earlier queued LOAD or EXPAND.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Returns a playlist only if the read was neither cancelled nor failed and the file is fresh.
     * Otherwise null, with status left at STALE, NOT_FOUND or ERROR_LOADING, or at LOADING when
     * the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long ageInMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the read starts, and the file's stored timestamp is
                // compared against that time.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long diffInMillisecs = now - playlistFile.timestamp;

                    // Example with a one-day limit of 86,400,000 ms: a file stamped 3,600,000 ms
                    // ago passes. One stamped 90,000,000 ms ago is STALE, and so is one with a
                    // timestamp later than now, because the difference is negative. With a limit
                    // of 0, as createLoadIntent sets, any age passes.
                    if (ageInMillisecs <= 0 || (diffInMillisecs >= 0 && diffInMillisecs <= ageInMillisecs)) {
                        playlist = playlistFile.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // This replaces the playlistFile field. While the status is SAVING, onDestroy leaves
            // this file's cancel reason unset.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error reporting below, which every failed path reaches,
                // including an IOException from write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes to the field, which the broadcasts use, and to preferences, which
     * readStatus reads.
     */
    private void updateStatus(PlaylistStatus code) {
        status = code;
        putPreference(PREF_STATUS_CODE, code);
    }

    private void putPreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus code = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_CODE)) {
            code = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_CODE, PlaylistStatus.UNKNOWN.name()));
        }
        return code;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, so a file loaded through this
     * intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604428771_906e60c4d0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String fname) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fname);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null argument is left out of the intent rather than sent as a null extra. The status extra
     * is always present.
     */
    private void broadcastError(String fname, String plistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (fname != null) {
            intent.putExtra(EXTRA_FILENAME, fname);
        }
        if (plistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, plistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast string below begins with this prefix.
     */
    public static String getActionPrefix() {
        return PKG_ACTION_PREFIX;
    }


    // Messages and keys

    private static final String PKG_ACTION_PREFIX = "com.example." + "Audioplayer_1604428771_906e60c4d0" + ".PlaylistManager.";

    /**
     * The action names are private, and only the LOAD intent has a builder here. Other callers
     * must join getActionPrefix with the action suffix.
     */
    private static final String ACTION_LOAD = PKG_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PKG_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PKG_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PKG_ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own fixed prefix, not PKG_ACTION_PREFIX.
     */
    static final String EXTRA_FILENAME = "com.example.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID = "com.example.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.PlaylistManager.extra.STATUS";

    /**
     * In the shown code, the only key in this preference file is STATUS, written by updateStatus
     * and read by readStatus.
     */
    private static final String PREF_FILE_NAME = "com.example.Audioplayer_1604428771_906e60c4d0.PlaylistManager";
    private static final String PREF_STATUS_CODE = "STATUS";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT. BCAST_ERROR carries the status name and, when
     * known, the filename or the playlist id.
     */
    private static final String BCAST_PLAYLIST_LOADED = PKG_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = PKG_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = PKG_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = PKG_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BCAST_ERROR = PKG_ACTION_PREFIX + "broadcast.ERROR";

}
