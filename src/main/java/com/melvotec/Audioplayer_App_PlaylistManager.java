/*
 * A background service that loads, expands and saves a playlist on Android's IntentService worker
 * thread and reports each outcome through local broadcasts. Load, expand and save requests are
 * handled one at a time in onHandleIntent. Cancel requests are also caught earlier in
 * onStartCommand, so they can reach a read or expansion that is already running. The loaded or
 * expanded playlist is kept in a static field that later expand and save requests read. Each
 * status change is also written to shared preferences, so other components can check progress
 * through readStatus and its helpers without binding to the service.
 */
package com.melvotec;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class Audioplayer_App_PlaylistManager extends IntentService {

  /**
   * Request actions and broadcast actions share this prefix; senders and receivers must use these
   * constants for the intents to match.
   */
  private static final String ACTION_PREFIX = "com.example.Audioplayer_1609953439_ebb9a3d9d6.PlaylistManager.";

  private static final String PREFS_NAME = "com.example.Audioplayer_1609953439_ebb9a3d9d6.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  private static final String EXTRA_PREFIX = "com.example.PlaylistManager.extra.";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" ;
  public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Static so that the playlist from one request is still there for later EXPAND or SAVE requests,
   * even after the service instance has been destroyed and recreated.
   */
  private static volatile Playlist currentPlaylist = null;

  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields rather than locals so that onStartCommand and onDestroy, running on the main
   * thread, can cancel a read, write or expansion while onHandleIntent is still busy with it.
   */
  private volatile Playlist.PlaylistFile playlistStore;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set only by a CANCEL intent; it is checked after a load returns and before an expansion
   * starts.
   */
  private volatile boolean cancelled;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist aPlaylist) {
    currentPlaylist = aPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audioplayer_App_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1609953439_ebb9a3d9d6_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Needs the service's context, which is attached by the time onCreate runs.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(Audioplayer_App_PlaylistManager.this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; otherwise a pending or running read is flagged through
    // its cancelReason field.
    if (status != PlaylistStatus.SAVING && playlistStore != null
        && (playlistStore.isRunning() || playlistStore.isPending())) {
      playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistStore != null) {
          playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // Stopping the service leads to onDestroy, which flags whatever is still pending or
        // running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86400000 ms is one day (24 × 60 × 60 × 1000). loadIntent passes 0, which
        // turns the age check off.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after the load returns, so a cancelled read is reported as
          // CANCELLED_LOADING whatever status loadPlaylist set.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                 || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            broadcastLoaded(filename, playlist);
          }
          else {
            // A null result without cancellation means NOT_FOUND, STALE or ERROR_LOADING. The
            // status name travels with the broadcast so receivers can tell these apart.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(broadcast);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion starts from the playlist already held in the static field. With none, it ends
        // in ERROR_EXPANDING and an error broadcast with neither filename nor id.
        Playlist plistOriginal = getCurrentPlaylist();
        String playlistID = null;
        Playlist plistExpanded = null;
        if (plistOriginal != null) {
          playlistID = plistOriginal.id;
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Needs the flag plus a filename that is not empty. A null filename passes this test,
          // and savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename))
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
            return;
          }
          else if (plistOriginal != null) {
            Resources resources = getResources();
            if (resources != null) {

              // Assigned to the field before the tracks are added, so a CANCEL arriving meanwhile
              // can call cancel on this builder.
              playlistExpander = new Playlist.PlaylistBuilder(plistOriginal.id, plistOriginal.name);
              if (playlistExpander != null) {
                String[] filePaths = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descs = resources.getStringArray(descsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);

                // Only the playlist's metadata is copied from the original; the tracks come from
                // the four resource arrays.
                playlistExpander.description = plistOriginal.description;
                playlistExpander.author = plistOriginal.author;
                playlistExpander.imageUrl = plistOriginal.imageUrl;
                playlistExpander.category = plistOriginal.category;

                plistExpanded = playlistExpander.addTracks(filePaths, titles, descs, trackTypes).build();
              }
            }
          }

          // A cancelled builder takes precedence over any playlist it built.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if (plistExpanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first; broadcastExpansion then replaces the current playlist,
            // sends the broadcast and may save.
            AudioService.onPlaylistExpanded(plistExpanded);
            broadcastExpansion(plistExpanded, saveAfterExpanding, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Whatever playlist is current gets saved; savePlaylist turns a null playlist or filename
        // into ERROR_SAVING.
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        setStatus(PlaylistStatus.SAVING);

        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // do nothing
      }
    }
  }

  /**
   * Returns a playlist only when the read succeeds and the file is fresh; every other outcome
   * returns null with the status recording why. After a cancelled read, the status stays LOADING
   * here, and the caller replaces it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist plist = null;
    Date now;
    long fileAge;

    playlistStore = new Playlist.PlaylistFile();
    if (playlistStore != null) {
      try {
        // Taken before the read, so the time spent reading does not add to the file's age.
        now = new Date();
        playlistStore.read(this, filename);
        if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
          plist = null;
          if (playlistStore.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else {
          // Example: maxAgeMillis 86400000 with a timestamp 90000000 ms before now gives fileAge
          // 90000000, which is over the limit, so the file is STALE. A timestamp in the future
          // gives a negative age and is also STALE.
          fileAge = now.getTime() - playlistStore.timestamp;
          // A non-positive max age accepts a file of any age
          if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            plist = null;
          }
          else {
            plist = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(plist);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return plist;
  }

  /**
   * Success returns early after the SAVED broadcast. Null or empty inputs, or a write that throws,
   * fall through to ERROR_SAVING and an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistFile(playlist);
      if (playlistStore != null) {
        try {
          playlistStore.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
      else {
        return;
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Each change goes to both the field and shared preferences, so readStatus in other components
   * sees it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREFS_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = null;
    if (sp != null) {
      editor = sp.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is in place before the broadcast that
        // usually follows.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN if no status has ever been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains(PREFS_STATUS)) {
        status = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Used by callers that need to know whether a load or an expansion is under way, judged from the
   * stored status rather than from the service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Builds an explicit intent to this service. A max age of 0 makes the loader accept a stored
   * file of any age.
   */
  static Intent loadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_App_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  private void broadcastLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is set before sending, so receivers that call getCurrentPlaylist on
      // receipt see the new one.
      setCurrentPlaylist(playlist);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcaster.sendBroadcast(broadcast);
    }
  }

  private void broadcastExpansion(Playlist plist, boolean saveAfterExpansion, String filename) {
    if (plist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(plist);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);
      broadcaster.sendBroadcast(broadcast);
    }

    // The save runs on the same worker thread after the broadcast, moving the status to SAVING and
    // then to SAVED or ERROR_SAVING.
    if (saveAfterExpansion) {
      savePlaylist(plist, filename);
    }
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcast);
  }

  private void broadcastError(String filename, String playlistID) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name tells receivers which kind of failure or cancellation happened;
    // filename and playlist id are added only when known.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcaster.sendBroadcast(broadcast);
  }

}
