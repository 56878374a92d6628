/*
 * Runs playlist work as a queued background service: a load request reads a playlist file and
 * accepts it only if it is fresh enough, an expand request rebuilds the shared current playlist
 * from string-array resources, and a save request writes the current playlist to a file. Each step
 * records its progress through setStatus, which keeps the status both in a field and in private
 * shared preferences, so the static helpers can query it from any context. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A cancel request is handled in
 * onStartCommand, and it marks the file or builder that the worker is using so the worker reports
 * a cancelled status.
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

public class Audioplayer_1599384668_7ae1717b10_PlaylistManager extends IntentService {
// constants
// actions
private static final String ACTION_PREFIX 				= "com.exampledev.Audioplayer_1599384668_7ae1717b10.PlaylistManager.";
	
/**
 * onHandleIntent dispatches on these action strings, except ACTION_CANCEL, which takes effect in
 * onStartCommand.
 */
public static final String ACTION_LOAD				 	= ACTION_PREFIX + "action.LOAD";
public static final String ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
public static final String ACTION_EXPAND 				= ACTION_PREFIX + "action.EXPAND";
public static final String ACTION_CANCEL 				= ACTION_PREFIX + "action.CANCEL";

// broadcasts
public static final String BROADCAST_PREFIX				= ACTION_PREFIX + "broadcast.";

/**
 * These are sent through LocalBroadcastManager, so only receivers registered in this process get
 * them, and each carries CATEGORY_DEFAULT.
 */
public static final String BROADCAST_PLAYLIST_LOADED 	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_EXPANDED 	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_SAVED 	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
public static final String BROADCAST_ERROR 			 	= BROADCAST_PREFIX + "ERROR";

// extras
private static final String EXTRA_PREFIX				= "com.exampledev.PlaylistManager.extra.";

public static final String EXTRA_FILENAME 				= EXTRA_PREFIX + "FILENAME";
/**
 * The value is in milliseconds, and onHandleIntent uses one day (24*60*60*1000 = 86,400,000) when
 * it is absent.
 */
public static final String EXTRA_MAX_AGE_MILLISECS 		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
public static final String EXTRA_PLAYLIST_ID 			= EXTRA_PREFIX + "PLAYLIST_ID";
public static final String EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";
	
/**
 * These are resource ids of four string arrays read during expansion. A missing extra yields id 0,
 * for which Resources throws NotFoundException.
 */
public static final String EXTRA_FILES_RES_ID 			= EXTRA_PREFIX + "FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID 			= EXTRA_PREFIX + "TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING 	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

// preferences
private static final String PREF_NAME				= "com.exampledev.Audioplayer_1599384668_7ae1717b10.PlaylistManager";

/**
 * This key in the PREF_NAME preferences holds the name of a PlaylistStatus constant.
 */
private static final String PREF_STATUS				= "STATUS";

public static String getActionPrefix(){
	return ACTION_PREFIX;
}


/**
 * The file and builder are kept in fields so that onStartCommand and onDestroy, which run on the
 * main thread, can flag work running on the worker thread; volatile makes those writes visible
 * across threads.
 */
private volatile Playlist.PlaylistBuilder expander;
private volatile Playlist.PlaylistFile playlistFile;

private LocalBroadcastManager 	broadcaster;

/**
 * Being static, the current playlist outlives any service instance and is shared through the
 * accessors; LOAD and EXPAND replace it, and SAVE writes it out.
 */
private static volatile Playlist 	currentPlaylist;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * This class never resets the flag, so later LOAD or EXPAND intents handled by the same instance
 * also report cancellation.
 */
private volatile boolean cancelled;

public Audioplayer_1599384668_7ae1717b10_PlaylistManager() {
	super("Audioplayer_1599384668_7ae1717b10_PlaylistManager");
}

static void setCurrentPlaylist(Playlist playlist){
	currentPlaylist = playlist;
}

static Playlist getCurrentPlaylist(){
	return currentPlaylist;
}


@Override
public void onCreate(){
	super.onCreate();
	
	broadcaster 		= LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy(){
	if(status != PlaylistStatus.SAVING){
		// stop a pending load or save unless a save was requested
		if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())){
			playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
	}
	// The builder is cancelled whatever the status, including during a save.
	if (expander != null && (expander.isPending() || expander.isRunning())){
		expander.cancel();
	}			
	super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId){ // service restarted so null intent
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)){
			// This runs on the main thread before the intent is queued, so the flag and cancel
			// reasons reach a LOAD or EXPAND already running on the worker; the queued CANCEL
			// intent then does nothing in onHandleIntent.
			cancelled = true;
			if (playlistFile != null){
				playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;// cancel loading
			}
			if (expander != null){
				expander.cancel();
			}
			// stopSelf() without an id stops the whole service, and onDestroy then cancels any
			// pending builder.
			stopSelf();
		}
	}
	return super.onStartCommand(intent, flags, startId);
}

@Override
protected void onHandleIntent(Intent intent){
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)){
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			
			// A missing or empty filename fails at once; the error broadcast includes the filename
			// only when it is non-null.
			if( filename == null || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				final Playlist playlist = loadPlaylist(filename, maxage);
				// Cancellation is checked before the result, so a playlist that was read
				// successfully is still dropped if a cancel arrived meanwhile.
				if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null){
					if(playlist != null){
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else {
					// This not-loaded case covers STALE, NOT_FOUND and ERROR_LOADING, and the
					// status name tells receivers which one applies.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
		} 
		else if(ACTION_EXPAND.equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			
			// The static playlist is copied into a local so that the rest of this branch works on
			// one object even if setCurrentPlaylist runs concurrently.
			Playlist currentPlaylist = this.currentPlaylist;
		
			String currentPlaylistId = null;
		   	if (currentPlaylist != null){
				currentPlaylistId = currentPlaylist.id;
			
				final int filesResId =				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =	 		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = 			intent.getStringExtra(EXTRA_FILENAME);		// where the expanded playlist is saved
				// An empty filename turns saving off, while a null filename passes here and is
				// rejected by savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 	"".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if(currentPlaylist != null){
					final Resources resources = this.getResources();
					if (resources != null){
						// The builder takes the old id and name, and the metadata is copied by
						// hand, so the rebuilt playlist keeps its identity while its tracks come
						// from the resource arrays.
						this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);	
						if (expander != null){
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId); 
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
					
							// copy the playlist metadata to the builder
							expander.creator = currentPlaylist.creator;
							expander.info = currentPlaylist.info;
							expander.annotation = currentPlaylist.annotation;
							expander.image = currentPlaylist.image;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}	
				// A cancel arriving during addTracks or build shows up here through the builder,
				// even when a playlist was returned.
				if(this.expander != null && this.expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if(playlist != null){
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is notified before the broadcast is sent and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
				
					if(playlist != null){
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						this.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding){
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if(ACTION_SAVE.equals(action)){
			// SAVING is set first so that onDestroy leaves the file write running if the service
			// stops.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action)){
			// handled in onStartCommand
		}
	}
}

private Playlist loadPlaylist(String filename, long maxage){
	Playlist playlist = null;
	
	playlistFile = new Playlist.PlaylistFile();		// kept in a field so that it can be cancelled
	if (playlistFile != null){
		try {
			// The time is taken before reading so that the duration of the read does not count
			// toward the file's age.
			final long currentTimeMs = System.currentTimeMillis();
		
			playlistFile.read(this, filename);

			if(!playlistFile.isCancelled() && !playlistFile.hasFailed()){
				final long age = currentTimeMs - playlistFile.timestamp;
						
				// a max age of zero or less accepts a file of any age
				if(maxage > 0 && ( age < 0 || age > maxage)){
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if(playlistFile.hasFailed()){
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fnfe){
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ie ){
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return playlist;
}

private void savePlaylist(Playlist playlist, String filename){
	// A null playlist or a null or empty filename skips the write and falls through to
	// ERROR_SAVING with an error broadcast.
	if (playlist != null && filename != null && !"".equals(filename)){
		setStatus(PlaylistStatus.SAVING);
	
		// Replacing the field lets onDestroy and a cancel see this write as the current file
		// operation.
		playlistFile = new Playlist.PlaylistFile(playlist);
	
		if (playlistFile == null){
			return;
		}
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			// Returning here skips the error path below, which is reached only when the guard
			// fails or the write throws IOException.
			return;
		}
		catch (IOException ie){
			ie.printStackTrace();
		}
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename,  null);
}


/**
 * Every transition is written through to preferences, and commit() blocks until the value is
 * stored, so getStatus from another component sees it at once.
 */
private void setStatus(PlaylistStatus status){
	this.status = status;
	putStatusPref(PREF_STATUS, status);
}	


private void putStatusPref(String prefName, PlaylistStatus status){
	final SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	if (sharedPreferences != null){
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    if (editor != null){
	    	editor.putString(prefName, status.name());
	    	editor.commit();
	    }
	}
}	

/**
 * This reads the stored value rather than the field, so it works without a service instance. It
 * returns UNKNOWN when the key was never written, and valueOf throws IllegalArgumentException if
 * the stored name matches no constant. The value outlasts the service, so a status left at LOADING
 * stays until the next transition.
 */
static PlaylistStatus getStatus(ContextWrapper contextWrapper){
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	
	if (sharedPreferences != null){
		if(sharedPreferences.contains(PREF_STATUS)){
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    }
	return result;
}


static boolean isExpanding(ContextWrapper contextWrapper){
	return  (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

/**
 * Each of these helpers rereads preferences on every call instead of caching.
 */
static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
	final PlaylistStatus status = getStatus(contextWrapper);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
	final PlaylistStatus status = getStatus(contextWrapper);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

/**
 * This builds an explicit LOAD intent for this service with max age 0, so the file is accepted
 * whatever its timestamp.
 */
static Intent createLoadIntent(Context context, String filename){
	final Intent intent = new Intent(ACTION_LOAD, 
												null,
												context, 
												Audioplayer_1599384668_7ae1717b10_PlaylistManager.class);
	
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	
	return intent;
}

private void broadcastSaved(String filename){
	final Intent broadcast = new Intent();
	
	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
	broadcast.putExtra(EXTRA_FILENAME, filename);
	broadcaster.sendBroadcast(broadcast);
}

/**
 * The status extra is read from the field, so setStatus must be called before this method.
 */
private void broadcastError(String filename, String playlistId){
	final Intent broadcast = new Intent();

	broadcast.setAction(BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	broadcast.putExtra(EXTRA_STATUS, status.name());
	
	if (filename != null){
		broadcast.putExtra(EXTRA_FILENAME, filename);		
	}
	if (playlistId != null){
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
	}
	broadcaster.sendBroadcast(broadcast);
}



}
