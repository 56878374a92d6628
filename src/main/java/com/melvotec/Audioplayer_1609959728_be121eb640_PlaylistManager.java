/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load reads a
 * playlist file and rejects it when it is older than the requested age; on success it publishes
 * the playlist as the shared static current playlist. An expand takes that current playlist,
 * builds a fuller one from four string-array resources, makes it current and can then save it.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static readers can check progress from any component. Cancel requests are caught in
 * onStartCommand on the main thread, which sets flags and cancel markers that the worker checks
 * after the blocking read or build returns.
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

public class Audioplayer_1609959728_be121eb640_PlaylistManager extends IntentService
{
  /**
   * Prefix shared by every action and broadcast name. The extras use a different, shorter prefix,
   * so receivers must match the exact constants rather than this prefix.
   */
  private static final String ACTION_PREFIX = "com.exampledev.Audioplayer_1609959728_be121eb640.PlaylistManager.";

  public static final String ACTION_LOAD  = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE  = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";

  public static final String BROADCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR  = ACTION_PREFIX + "broadcast.ERROR";

  public static final String EXTRA_STATUS = "com.exampledev.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "com.exampledev.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.exampledev.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.exampledev.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.exampledev.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  public static final String TAG = "Audioplayer_1609959728_be121eb640_PlaylistManager";
  private static final String APP_PREFERENCES_FILE_NAME = "com.exampledev.Audioplayer_1609959728_be121eb640.PlaylistManager";
  private static final String PREFERENCE_KEY_STATUS = "STATUS";

  /**
   * Last status set by setStatus, and read when error and not-loaded broadcasts are built. The
   * same value is also written to SharedPreferences, which is what the static readers see.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Reader or writer for the current operation. It is replaced on each load and save, and
   * onStartCommand or onDestroy can mark it cancelled.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * Builder of the current expand, kept in a field so onStartCommand and onDestroy can call
   * cancel() on it while the worker is using it.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel request. A load checks it after reading, and an expand checks it before
   * building.
   */
  private volatile boolean cancelled;

  /**
   * Process-wide playlist shared through the package-private accessors. A successful load or
   * expand replaces it, and save and expand read it.
   */
  private static volatile Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  public Audioplayer_1609959728_be121eb640_PlaylistManager()
  {
    super(TAG);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // On teardown, a pending or running file operation is marked cancelled unless the status is
    // SAVING, in which case the file object is left untouched.
    if (this.status != PlaylistStatus.SAVING && this.playlistFile != null)
    {
      if (this.playlistFile.isRunning() || this.playlistFile.isPending()) this.playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
    }

    if (this.playlistExpander != null)
    {
      if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) this.playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // here at once instead of waiting behind the load or expand on the worker thread.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      this.cancelled = true;

      if (this.playlistFile != null) this.playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;

      if (this.playlistExpander != null) this.playlistExpander.cancel();

      this.stopSelf(); // this will kill the service as soon as the current intent is processed
    }

    // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it
    // when its turn comes.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
        this.setStatus(PlaylistStatus.LOADING);

        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // Without this extra the age limit is 86400000 ms, which is one day.
        final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty name skips reading and ends in ERROR_LOADING with an error broadcast.
        if (playlistFileName != null && !"".equals(playlistFileName))
        {
          Playlist playlist = this.loadPlaylist(playlistFileName, maxAgeInMillisecs);

          // Cancellation is checked after the blocking read. A cancel flag, a cancelled file
          // reader or a cancelled expander turns any result, even a loaded playlist, into
          // CANCELLED_LOADING.
          if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled()))
          {
            if (playlist == null)
            {
              // send PL not loaded broadcast

              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
              // ERROR_LOADING, as set by loadPlaylist.
              notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
              this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else
            {
              // send playlist loaded broadcast and set the current static playlist to the loaded (into memory) playlist

              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast goes out, so a receiver
                // that calls getCurrentPlaylist sees the new one.
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
            }
          }
          else
          {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.sendErrorBroadcast(playlistFileName, null);
          }
        }
        else
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.sendErrorBroadcast(playlistFileName, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        this.setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on whatever the last load or expand made current. If there is none, it
        // ends in ERROR_EXPANDING with neither a filename nor an id.
        final Playlist sourcePlaylist = getCurrentPlaylist();
        if (sourcePlaylist != null)
        {
          final String playlistId = sourcePlaylist.id;

          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypeNamesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save needs both a true flag and a filename that is not the empty string. A missing
          // filename still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // expand
          Playlist playlist = null;
          // A cancel that arrived before expansion starts ends the request here, before any
          // resources are read.
          if (this.cancelled)
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.sendErrorBroadcast(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = this.getResources();
            if (resources != null)
            {
              // The builder is stored in the field before it is used, so a cancel on the main
              // thread can reach it during addTracks and build.
              this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null)
              {
                // The four resource ids come from the intent extras, and the arrays are passed to
                // addTracks together in the order files, titles, descriptions, track types.
                String[] playlistFiles = resources.getStringArray(filesResId);
                String[] playlistTitles = resources.getStringArray(titlesResId);
                String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                String[] playlistTrackTypeNames = resources.getStringArray(trackTypeNamesResId);

                Playlist.PlaylistBuilder builder = this.playlistExpander;
                builder.description = sourcePlaylist.description;
                builder.author = sourcePlaylist.author;
                builder.subtitle = sourcePlaylist.subtitle;
                builder.artwork = sourcePlaylist.artwork;
                playlist = builder
                  .addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypeNames)
                  .build();
              }
            }
          }

          // A cancel during building wins over a built playlist: the result is dropped and
          // CANCELLED_EXPANDING is reported.
          if ((this.playlistExpander != null && this.playlistExpander.isCancelled()))
          {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.sendErrorBroadcast(null, playlistId);
          }
          else if (playlist != null)
          {
            // EXPANDED is stored and AudioService is told before the broadcast and the optional
            // save.
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist, not the source one.
            AudioService.onPlaylistExpanded(playlist);

            // send expanded broadcast and set the current static playlist to the expanded (into memory) playlist

            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }

            // A save moves the status on to SAVING and then to SAVED or ERROR_SAVING, so EXPANDED
            // remains the final status only when no save is requested.
            if (saveAfterExpanding) this.savePlaylist(playlist, filename);
          }
          else
          {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.sendErrorBroadcast(null, playlistId);
          }
        }
        else
        {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.sendErrorBroadcast(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        this.setStatus(PlaylistStatus.SAVING);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current. If no load or expand has set one, savePlaylist
        // reports ERROR_SAVING.
        this.savePlaylist(getCurrentPlaylist(), playlistFileName);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist(String fileName, long maxStaleMillisecs)
  {
    Playlist playlist = null;

    // A new reader is made for each load and stored in the field, so onStartCommand and onDestroy
    // can mark it cancelled while read is blocking.
    this.playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null)
    {
      try
      {
        // The clock is read before the file is read, so the time spent reading does not count
        // toward the file's age.
        final long utcNowMillisecs = System.currentTimeMillis();

        this.playlistFile.read(this, fileName);
        if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed())
        {
          // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the age
          // exceeds the limit and the file is STALE. A timestamp in the future gives a negative
          // age and is also STALE.
          long playlistAgeInMillisecs = utcNowMillisecs - this.playlistFile.timestamp;
          // A limit of 0 or below skips the age test, so any successfully read file is accepted.
          if (maxStaleMillisecs > 0 && (playlistAgeInMillisecs < 0 || playlistAgeInMillisecs > maxStaleMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Only a fresh, uncancelled, successful read is converted. A cancelled read leaves the
            // status at LOADING and returns null, and the caller then reports it as cancelled.
            playlist = this.playlistFile.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.playlistFile.hasFailed())
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        // FileNotFoundException is caught before IOException because it is a subclass, so a
        // missing file gives NOT_FOUND rather than ERROR_LOADING.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      this.setStatus(PlaylistStatus.SAVING);

      // Replacing the field with a writer for this playlist also drops any reader left over from
      // an earlier load.
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null) return;

      try
      {
        // On success the status becomes SAVED, and only then does the saved broadcast go out with
        // the filename. An IOException gives ERROR_SAVING and an error broadcast instead.
        this.playlistFile.write(this, fileName);
        this.setStatus(PlaylistStatus.SAVED);
        this.sendSavedBroadcast(fileName);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(fileName, null);
      }
    }
    else
    {
      // either playlist was null, or filename was null or empty
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.sendErrorBroadcast(fileName, null);
    }
  }

  /**
   * Keeps the field and the stored preference in step, so broadcasts from this service and the
   * static readers report the same status.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    this.persistStatus(PREFERENCE_KEY_STATUS, status);
  }

  private void persistStatus(String name, PlaylistStatus value)
  {
    SharedPreferences preferences = this.getSharedPreferences(APP_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(name, value.name());
        // commit writes synchronously, so the new status is stored before the next step of the
        // request runs.
        editor.commit();
      }
    }
  }

  /**
   * Lets any component check the service's progress without binding to it. With no stored status
   * yet, the answer is UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus value = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context.getSharedPreferences(APP_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      if (preferences.contains(PREFERENCE_KEY_STATUS))
      {
        // The stored string is an enum name written by persistStatus, which valueOf turns back
        // into the constant.
        String name = preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        value = PlaylistStatus.valueOf(name);
      }
    }

    return value;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Builds the explicit intent that asks this service to load the given file.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(
      ACTION_LOAD,
      null,
      context,
      Audioplayer_1609959728_be121eb640_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private void sendSavedBroadcast(String fileName)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(savedIntent);
  }

  /**
   * Error broadcasts always carry the current status. Filename and playlist id are added only when
   * known, so receivers must allow for either being absent.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) errorIntent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }
}
