package com.melvotec;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs playlist load, expand and save requests one at a time on a worker thread. It records each
 * step's status in shared preferences and reports results through local broadcasts.
 */
public class Audioplayer_Core_PlaylistManager extends IntentService 
{
	// Action prefix string is used to identify/match this-application-specific actions in intents
	private static final String ACTION_PREFIX = "com.exampleapp.Audioplayer_1604600197_85089217a4.PlaylistManager.";
	// PlaylistManager broadcasts actions
	private static final String ACTION_PREFIX__BROADCAST = ACTION_PREFIX+"broadcast.";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX__BROADCAST+"ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX__BROADCAST+"PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX__BROADCAST+"PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX__BROADCAST+"PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX__BROADCAST+"PLAYLIST_NOT_LOADED";
	// Actions for this service
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	// Preferences file name and KEY names
	private static final String PREFERENCE_FILE = "com.exampleapp.Audioplayer_1604600197_85089217a4.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	// Intent Extras KEY names
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.exampleapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_FILENAME = "com.exampleapp.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_FILES_RES_ID = "com.exampleapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = "com.exampleapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.exampleapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.exampleapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.exampleapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_STATUS = "com.exampleapp.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.exampleapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Per-instance references to model objects
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	// Per-instance status/state flags that are not necessarily persisted
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the active playlist outlives each service instance and can be read through the
	 * static accessors.
	 */
	private static volatile Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audioplayer_Core_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audioplayer_1604600197_85089217a4_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Reads, and writes outside SAVING, are cancelled
		// through the store's cancel reason.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
		}
		
		if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running on the worker thread. The intent can be null.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Nothing shown resets this flag, so it stays set for the rest of this instance.
			cancelled = true;
			
			if (playlistStore != null) {
				playlistStore.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
			
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			
			stopSelf();
		}
		
		// A cancel intent is still queued here and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to
	 *               {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		long maxAgeMilliSecs;
		String loadFilename;
		String saveFilename;
		Playlist freshPlaylist;
		Playlist expandedPlaylist = null;
		
		Resources resources;
		String[] filenames;
		String[] songTitles;
		String[] descriptions;
		String[] trackTypes;
		Intent resultIntent;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Load the playlist from file and replace the one currently being executed
				loadFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Maximum age of a playlist before it is considered stale
				maxAgeMilliSecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((loadFilename == null) || ("".equals(loadFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
					
				} else {
					freshPlaylist = loadPlaylist(loadFilename, maxAgeMilliSecs);

					// Any of the three cancel sources wins, even if the read succeeded. The loaded
					// playlist is then dropped.
					if ((cancelled) || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
						
					} else {
						// The freshPlaylist is not null when a playlist is successfully loaded from file
						if (freshPlaylist != null) {
							if (freshPlaylist != null) {
								resultIntent = new Intent();

								resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The active playlist is replaced only after a load that succeeded
								// and was not cancelled.
								currentPlaylist = freshPlaylist;
								
								resultIntent.putExtra(INTENT_EXTRA_FILENAME, loadFilename);
								resultIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, freshPlaylist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
							
						} else {
							resultIntent = new Intent();

							resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
							// receivers why nothing was loaded.
							resultIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
							resultIntent.putExtra(INTENT_EXTRA_FILENAME, loadFilename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Creates a new playlist with updated values and replaces the currently playing one
				Playlist existingPlaylist = currentPlaylist;
				
				// Expanding needs a playlist that is already loaded. Without one it reports an
				// error and ends.
				if (existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Kept so that error broadcasts can name the playlist even if expanding fails.
				String existingPlaylistId = existingPlaylist.id;
				// A missing extra gives 0. Each id must name a string array resource.
				int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				saveFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				if (!"".equals(saveFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylistId);
					return;
					
				} else if (existingPlaylist != null) {
					resources = getResources();
				
					if (resources != null) {
						// The same id and name let the expanded playlist replace the existing one.
						playlistBuilder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);

						if (playlistBuilder != null) {
							filenames = resources.getStringArray(filesResId);
							songTitles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							playlistBuilder.author = existingPlaylist.author;
							playlistBuilder.artwork = existingPlaylist.artwork;
							playlistBuilder.genre = existingPlaylist.genre;
							playlistBuilder.attributes = existingPlaylist.attributes;
							// The four arrays are passed in this fixed order: files, titles,
							// descriptions, track types.
							expandedPlaylist = playlistBuilder.addTracks(filenames, songTitles, descriptions, trackTypes).build();
						}
					}
				}
				
				// This is checked after the build, because a cancel from onStartCommand can arrive
				// while it is building.
				if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylistId);
					
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist before currentPlaylist is swapped below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						resultIntent = new Intent();

						resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						
						resultIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					
					// Saving starts only after the expanded broadcast. savePlaylist sets its own
					// SAVING, SAVED or ERROR_SAVING status.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever playlist is active when the request is handled. If none is
				// active, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null unless the file was read without cancel or failure and is not stale. The status
	 * records the outcome.
	 */
	private Playlist loadPlaylist(String loadFilename, long maxAgeMilliSecs) {
		Playlist freshPlaylist = null;
		long now;
		long expiration;
		
		// Kept in a field so that onDestroy and a cancel intent can reach the running read.
		playlistStore = new Playlist.PlaylistFile();
		
		if (playlistStore != null) {
			try {
				// The time is taken before reading, so the read time does not count toward the
				// playlist's age.
				now = System.currentTimeMillis();
				playlistStore.read(this, loadFilename);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					expiration = now - playlistStore.timestamp;
					
					// A max age of 0 or less turns this check off. A negative age means the
					// timestamp is in the future, and that counts as stale. Example: now=10000,
					// timestamp=4000 gives age 6000, which is STALE with max 5000 and FRESH with
					// max 0.
					if ((maxAgeMilliSecs > 0l) && ((expiration < 0) || (expiration > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						freshPlaylist = playlistStore.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(freshPlaylist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return freshPlaylist;
	}
	
	/**
	 * Rejects a null playlist and a null or empty filename before creating a store.
	 */
	private void savePlaylist(Playlist existingPlaylist, String saveFilename) {
		if ((existingPlaylist == null) || (saveFilename == null) || ("".equals(saveFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in a field so that onStartCommand can set its cancel reason.
			playlistStore = new Playlist.PlaylistFile(existingPlaylist);

			if (playlistStore != null) {
				try {
					playlistStore.write(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(saveFilename);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFilename, null);
				}
			}
		}
	}
	
	/**
	 * Every change is persisted, so other components can read it through readStatus without this
	 * instance.
	 */
	private void setStatus(PlaylistStatus val) {
		status = val;
		persistStatus(PREFERENCE_KEY_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;
		
		prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(key, val.name());
				// commit writes synchronously. That is acceptable here because callers run on the
				// worker thread.
				prefsEditor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		
		prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains(PREFERENCE_KEY_STATUS))) {
			// The stored text must be a PlaylistStatus constant name, or valueOf throws.
			retVal = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		
		status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		
		status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @param activity
	 * @param filename to load playlist from
	 * @return explicit intent that starts loading the playlist
	 */
	static Intent createLoadIntent(Context activity, String filename) {
		Intent loadIntent;
		
		loadIntent = new Intent();

		// Set the action on the intent so the PlaylistManager IntentService can identify it.
		loadIntent.setAction(ACTION_LOAD);
		
		// Since the PlaylistManager class is in the same package as the current application,
		// the class shortcut of Explicit Intent notation is used.
		loadIntent.setComponent(new ComponentName(activity, Audioplayer_Core_PlaylistManager.class));
		
		loadIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		// Maximum age in milliseconds for the playlist to be considered still valid
		loadIntent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return loadIntent;
	}

	/**
	 * Broadcasts that the playlist was saved.
	 * 
	 * @param saveFilename file the playlist was saved to
	 */
	private void broadcastSaved(String saveFilename) {
		Intent broadcastIntent;

		broadcastIntent = new Intent();
		
		// The ACTION_BROADCAST_PLAYLIST_SAVED action is used to identify/match the broadcast
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		
		// Putting DEFAULT category allows anything using implicit intents to match and receive the broadcast
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, saveFilename);
		
        // Broadcasts the Intent to receivers in this application
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts the current status as an error.
	 * 
	 * @param filename or null if not applicable
	 * @param playlistId PlaylistId or null if not applicable
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;

		broadcastIntent = new Intent();
		
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		
		// Putting DEFAULT category allows anything using implicit intents to match and receive the broadcast
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because it is the only thing telling receivers which step
		// failed.
		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		
		if (null != filename) {
			broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		
		if (null != playlistId) {
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		
        // Broadcasts the Intent to receivers in this application
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @return string prefix to uniquely identify PlaylistManager Intent messages
	 * for this application.
	 */
	static public String getActionPrefix() {
		// Lets receivers build matching action strings for this service's broadcasts.
		return ACTION_PREFIX;
	}
}
