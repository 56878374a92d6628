/*
 * Runs an Android service that keeps an in-memory map of cached audio items keyed by URI, starts
 * downloads for missing items and saves or restores that map under a named cache file. Commands
 * arrive as start intents or as direct calls through the binder, and the real work is handed to
 * separate downloader, saver, loader and updater services. Their local broadcasts come back to the
 * four inner receivers registered in onCreate. Those receivers update item status in the current
 * map, track pending downloads and a foreground count that keeps the download notification up, and
 * rebroadcast results under this class's own actions. A static registry links each cache filename
 * to its map so other services can find the map they work on, while savingFilename,
 * loadingFilename and the lastChangeTime versus lastSaveTime comparison decide when a save or load
 * may start.
 */
package com.melvotec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

	/**
	 * The ACTION_ strings are matched in onStartCommand; the BROADCAST_ strings are what this
	 * service sends through LocalBroadcastManager for listeners.
	 */
	private static final String ACTION_START = "com.example.app.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "com.example.app.AudioCache.action.DOWNLOAD";
	private static final String ACTION_SAVE_CACHE = "com.example.app.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.example.app.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.example.app.AudioCache.action.SET_ITEM";
	private static final String ACTION_DELETE = "com.example.app.AudioCache.action.DELETE";
	public static final String BROADCAST_DOWNLOADED = "com.example.app.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.example.app.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.example.app.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED = "com.example.app.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.example.app.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.example.app.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "com.example.app.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.example.app.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Extra keys put on the intents sent to the downloader, saver, loader and updater and read
	 * back from their broadcasts, so their values have to agree with what those services use.
	 */
	public static final String EXTRA_FROM_URI = "com.example.app.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.example.app.extra.TO_PATH";
	public static final String EXTRA_TOTAL_BYTES = "com.example.app.extra.TOTAL_BYTES";
	public static final String EXTRA_PROGRESS_BYTES = "com.example.app.extra.PROGRESS_BYTES";
	public static final String EXTRA_ACCEPT_HEADER = "com.example.app.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.app.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUTOPLAY = "com.example.app.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.example.app.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ERROR_MESSAGE = "com.example.app.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILENAME = "com.example.app.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.example.app.extra.STATUS";
	public static final String EXTRA_FILE = "com.example.app.extra.FILE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.example.app.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.app.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_TIMESTAMP = "com.example.app.extra.TIMESTAMP";
	public static final String EXTRA_MERGE_AND_DELETE = "com.example.app.extra.MERGE_AND_DELETE";
	public static final String EXTRA_OVERWRITE = "com.example.app.extra.OVERWRITE";

	/**
	 * Takes the part after the last slash, and looks for a backslash only when there is no slash:
	 * "dir\\song.mp3" gives "song.mp3", while "a/b\\c.mp3" gives "b\\c.mp3". Null gives an empty
	 * string, and a name with no separator comes back unchanged. The result is the text of the
	 * progress notification.
	 */
	private static String getFileName(String file) {
		if (null == file) {
			return "";
		}
		int pathSeparator = file.lastIndexOf('/');
		if (pathSeparator < 0) {
			pathSeparator = file.lastIndexOf('\\');
		}
		if (pathSeparator >= 0) {
			++pathSeparator;
			return file.substring(pathSeparator);
		}
		return file;
	}

	/**
	 * The capacity of each map built here and by the saver, loader and updater.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * currentFilename names the cache file that cacheMap belongs to. pendingFilename holds a name
	 * whose load the saver receiver starts once a save ends, and it is cleared as soon as a loader
	 * for that name starts.
	 */
	private String currentFilename = "";
	private String pendingFilename = "";
	/**
	 * Times in milliseconds: lastChangeTime is stamped on each status change and after each load,
	 * and lastSaveTime when the saver reports success. hasChanges compares the two.
	 */
	private long lastChangeTime, lastSaveTime;

	/**
	 * Each receiver is registered in onCreate only while its field is null, and is unregistered
	 * and nulled in onDestroy, so no receiver is registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private int foregroundCount;

	/**
	 * Name of the save or load in flight, or empty when there is none. startSaver and startLoader
	 * refuse a second job for the same name, and the receivers act only on broadcasts whose
	 * filename matches.
	 */
	private String savingFilename;
	private String loadingFilename;
	/**
	 * Optional outer listener, called after internalStatusListener has sent its broadcast; null is
	 * allowed.
	 */
	private CacheController.StatusListener statusListener;
	/**
	 * Static, so the registry outlives any one service instance and other components can reach it
	 * through getCacheMap. It is created on the first registration and is a ConcurrentHashMap,
	 * which allows access from more than one thread.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * Given to every map this service creates or adopts. A deletion done inside the map is
	 * reported as BROADCAST_DELETED on success, or as BROADCAST_ERROR with a formatted message on
	 * failure.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built when the field is initialized, so calls made before onCreate still find a map.
	 * onCreate replaces it only if it is null or the shared EMPTY instance, and onDestroy sets it
	 * to null.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Installed as the statusListener of each current map. Every change stamps lastChangeTime,
	 * goes out as BROADCAST_STATUS_CHANGE with the status enum name and the key, and is then
	 * passed on to statusListener.
	 */
	private CacheController.StatusListener internalStatusListener = new CacheController.StatusListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.Status status) {
			// This stamp is what makes hasChanges true, which both the ONLY_IF_CHANGED save and
			// flushPendingSave depend on.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, file);
			localBroadcastManager.sendBroadcast(intent);

			if (null != statusListener) {
				statusListener.onStatusChanged(file, status);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Both are needed by the receivers and notifications below, so they are set up first.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. The id "audio_cache" has to match the one
		// given to NotificationCompat.Builder in getNotificationBuilder. The channel has low
		// importance, no badge, lights or vibration, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(channelId,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Makes sure a real map exists before the status listener is attached to it.
		if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cacheMap.statusListener = internalStatusListener;

		// Each block subscribes to one helper service's broadcast actions. The action strings have
		// to match those the helper sends and those its receiver's onReceive compares against.
		if (null == downloaderReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (null == saverReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// The in-flight name is reset together with the registration, so no stale name can
				// block the first save or load.
				savingFilename = "";
			}
		}
		if (null == loaderReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if (null == updaterReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM only get the service started; no further work is done for them here.
		if (action.equals(ACTION_START)) {
			// Nothing to do...
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// A missing or empty FILENAME extra falls back to the current cache file. If that is
			// empty too, the empty-name check in startSaver or startLoader skips the request.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (null == filename || filename.length() <= 0) {
				if (null != currentFilename && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			// With ONLY_IF_CHANGED, the save happens only when a status change or load came after
			// the last successful save.
			if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
				if (hasChanges()) {
					saveCache(filename);
				}
			} else {
				saveCache(filename);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (null == filename || filename.length() <= 0) {
				if (null != currentFilename && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			startLoader(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Nothing to do...
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// A missing FROM_URI reaches requestDownload as null. Traced through: isPending(null)
			// is false, the foreground notification starts, the null key fails the check,
			// decrementForeground drops it again, and false is returned.
			requestDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			delete(fromUri);
		}
		// START_NOT_STICKY means the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Saves under currentFilename only when hasChanges is true. Called when the foreground count
	 * reaches zero and on destroy.
	 */
	private void flushPendingSave() {
		if (hasChanges()) {
			saveCache(currentFilename);
		}
	}

	/**
	 * Each call raises the count. Calling startForeground again with the same notification id
	 * updates the single notification rather than adding a new one.
	 */
	private void startForegroundNotification(Notification notification) {
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Every requestDownload call that gets past the pending check raises this count, and each
	 * finished, cancelled or failed pending download lowers it. At zero the cache is saved if it
	 * changed, and the notification is removed. The count is clamped so an extra decrement cannot
	 * leave it negative. A request that starts no download lowers it again before it returns.
	 */
	private void decrementForeground() {
		--foregroundCount;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			flushPendingSave();
			stopForeground(true);
		}
	}

	/**
	 * Hands a finished download that belongs to another cache file to AudioCacheUpdater, whose
	 * SAVED, CANCELLED or ERROR replies go to AudioCacheUpdaterReceiver. If any argument is null
	 * or empty, the hand-off is skipped without a broadcast.
	 */
	private void startUpdater(String filename, String key, String path, Intent originalIntent) {
		if (null == filename || filename.isEmpty() ||
			null == key || key.isEmpty() ||
			null == path || path.isEmpty()) {
			return;
		}
		Intent serviceIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);
		// Copies the downloader's extras so the autoplay flag and pending intent reach the
		// updater. The three extras put afterwards override any copied extra with the same key.
		if (null != originalIntent) {
			Bundle extras = originalIntent.getExtras();
			serviceIntent.putExtras(extras);
		}
		serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
		serviceIntent.putExtra("com.example.app.extra.KEY", key);
		serviceIntent.putExtra("com.example.app.extra.PATH", path);
		// Started as a foreground service; on API 26 and later the started service has to call
		// startForeground soon after.
		ContextCompat.startForegroundService(this, serviceIntent);
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no broadcast arriving during teardown touches
		// the map after it is dropped below.
		if (null != downloaderReceiver) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (null != loaderReceiver) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (null != updaterReceiver) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before the map is detached. startSaver puts the map into the static registry, where
		// the saver service can still look it up by name.
		flushPendingSave();

		// Clearing both callbacks stops a map still held in the static registry from calling back
		// into this destroyed service.
		if (null != cacheMap) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * The broadcast helpers all add CATEGORY_DEFAULT. Per-item events carry the key under
	 * EXTRA_FROM_URI and the local file path under EXTRA_TO_PATH.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error without a message. EXTRA_FILE is an empty string, so listeners cannot tell which item
	 * failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String msg) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
		intent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * SharedPreferences file and key prefix that record cache files a merge load found missing;
	 * each key is the prefix followed by the filename.
	 */
	private static final String PREFERENCES_TAG = "AudioCacheService";
	private static final String PREF_NOTFOUND = "notfound_";

	/**
	 * The flag is written with apply, which commits in the background. startMergeLoad reads these
	 * flags to skip files already known to be missing; null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (null == filename || filename.length() <= 0) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putBoolean(PREF_NOTFOUND + filename, true);
				editor.apply();
			}
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * The map is registered under the filename before AudioCacheSaver starts, so the saver can
	 * fetch it with getCacheMap. A request for the name already being saved is dropped rather than
	 * queued. A save under a different name replaces savingFilename, so only the newest save's
	 * broadcasts are acted on.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (null != filename && filename.length() > 0 && null != map && !filename.equals(savingFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCacheMap(filename, map);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Skipped when the name is empty or already loading. Clearing a matching pendingFilename stops
	 * the saver receiver from starting the same load a second time.
	 */
	final void startLoader(String filename) {
		if (null != filename && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * A null map removes the entry; a null or empty filename leaves the registry untouched.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap callingMap) {
		if (null != filename && filename.length() > 0) {
			if (null == audioCacheMaps) {
				audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (null != audioCacheMaps) {
				if (null != callingMap) {
					audioCacheMaps.put(filename, callingMap);
				} else {
					audioCacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null when the name is empty, when nothing was ever registered, or when the name is
	 * unknown.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap callingMap = null;
		if (null != filename && filename.length() > 0 && null != audioCacheMaps) {
			callingMap = audioCacheMaps.get(filename);
		}
		return callingMap;
	}

	/**
	 * Handles a finished merge load of another cache file. The map registered under that file
	 * takes over as the current map, absorbs the previous current map's entries through merge, and
	 * is re-registered under currentFilename. The source file is then deleted and flagged as not
	 * found. Returns false when filename is the current one or when no map is registered under it.
	 */
	private boolean mergeAndDelete(String filename) {
		if (null != filename && filename.length() > 0 && !filename.equals(currentFilename)) {
			AudioCacheMap callingMap = getCacheMap(filename);
			if (null != callingMap) {
				if (null != callingMap) {
					callingMap.deleteCallback = deleteCallback;
					callingMap.statusListener = internalStatusListener;
					if (callingMap != cacheMap && null != cacheMap) {
						callingMap.merge(cacheMap);
					}
					cacheMap = callingMap;

					// currentFilename does not change here, so the combined map is saved under the
					// current name. The source file's registry entry is removed further down.
					registerCacheMap(currentFilename, cacheMap);
				}

				// getFileStreamPath resolves the name inside the app's private files directory.
				// The delete runs as a FileDeleteTask with an empty callback, so its outcome is
				// not reported.
				File fileToDelete = getFileStreamPath(filename);
				final String fileDeletePath = fileToDelete.getAbsolutePath();
				if (fileToDelete.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onComplete(boolean success) {
						}
					});
					deleteTask.execute(fileDeletePath);
				}

				// The flag is set whether or not the file existed, so startMergeLoad will not
				// request this name again.
				markNotFound(this, filename);

				if (null != filename && filename.length() > 0 && null != audioCacheMaps) {
					audioCacheMaps.remove(filename);
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Makes filename the current cache file. With no registered map, a fresh empty map becomes
	 * current and a load is started to fill it; otherwise the registered map is adopted, taking in
	 * the previous map's entries when merge is true. Example: switching to "b" with nothing
	 * registered for "b" gives "b" an empty map and starts a loader for "b".
	 */
	private void setCurrent(String filename, boolean merge) {
		AudioCacheMap callingMap = getCacheMap(filename);
		boolean isNew = false;
		if (null == callingMap) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cacheMap.statusListener = internalStatusListener;
			isNew = true;
		} else {
			callingMap.deleteCallback = deleteCallback;
			callingMap.statusListener = internalStatusListener;
			if (merge && null != cacheMap && callingMap != cacheMap) {
				callingMap.merge(cacheMap);
			}
			cacheMap = callingMap;
		}
		currentFilename = filename;
		// The map is registered before the loader starts. When the loader's LOADED arrives for
		// this name, the receiver calls setCurrent again with merge set; that call takes the adopt
		// branch and folds in entries added in the meantime.
		if (isNew) {
			// Register and load file...
			registerCacheMap(currentFilename, cacheMap);
			startLoader(currentFilename);
		}
	}

	/**
	 * Same name: nothing happens. No current name yet: the existing map is carried into the new
	 * file through merge. Otherwise the old map is registered and saved under its own name, then
	 * the switch happens without merge, so the old entries stay with the old file. A null cacheMap
	 * skips the save and switches without merge; an empty filename is ignored.
	 */
	public final void changeCurrent(String filename) {
		if (filename.length() > 0) {
			if (null != cacheMap) {
				if (filename.equals(currentFilename)) {
					return;
				} else if (null == currentFilename || currentFilename.length() <= 0) {
					setCurrent(filename, true);
					return;
				} else {
					registerCacheMap(currentFilename, cacheMap);
					saveCache(currentFilename);
				}
			}
			setCurrent(filename, false);
		}
	}

	/**
	 * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set. Its LOADED reply
	 * goes to mergeAndDelete, and FILE_NOT_FOUND sets the flag checked here. loadingFilename is
	 * neither checked nor set, so this can run alongside a normal load.
	 */
	public final void startMergeLoad(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
				if (null != preferences) {
					notFound = preferences.getBoolean(PREF_NOTFOUND + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	/**
	 * Both times start at 0, so a new instance reports no changes until a status change or load
	 * stamps lastChangeTime.
	 */
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Keys whose download result this service is waiting for. The set is created on the first add
	 * and set back to null when it empties, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;

	private void addPending(String key) {
		if (null == pendingDownloads) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	private void removePending(String key) {
		if (null != pendingDownloads) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * A null key never counts as pending.
	 */
	final boolean isPending(String key) {
		return null != pendingDownloads && null != key && pendingDownloads.contains(key);
	}

	public final boolean download(String key) {
		return requestDownload(key, false, false, null);
	}

	/**
	 * Built once and reused, so progress updates change one notification. setOnlyAlertOnce keeps
	 * the repeated updates quiet.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (null == notificationBuilder) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the key is already pending, already on disk, or a download was started.
	 * Returns false when there is no map, the key is empty, or storage is unavailable. The
	 * foreground count rises before any check and drops again on both early exits, so only a
	 * started download keeps it raised until a downloader or updater broadcast ends it.
	 */
	public final boolean requestDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key)) {
			return true;
		}

		Notification notification = getNotificationBuilder().setContentText("").build();
		startForegroundNotification(notification);

		if (null != cacheMap && null != key && key.length() > 0) {
			// An entry marked cached whose file no longer exists falls through and is downloaded
			// again.
			if (!overwrite && cacheMap.isCached(key)) {
				String filePath = cacheMap.getFilePath(key);
				File file = new File(filePath);
				if (file.exists()) {
					// Early successful download if in cache...
					cacheMap.setStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, filePath);
					decrementForeground();
					return true;
				}
			}
			// The status is set to QUEUED before the path is generated, so listeners see the item
			// queued at once. mkdirs makes sure the target directory exists.
			if (StorageUtils.isStorageAvailable()) {
				// NOTE: No overwriting here...
				cacheMap.setStatus(key, CacheItem.Status.QUEUED);
				File cacheDirectory = new File(cacheMap.getCacheDirectory());
				cacheDirectory.mkdirs();
				String path = cacheMap.generatePath(key);
				cacheMap.setPath(key, path);
				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The current filename travels with the request and comes back on each downloader
				// broadcast. The receiver compares it with currentFilename to decide whether the
				// result belongs to the current map or goes through the updater.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (null != autoplayIntent) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);
				// The downloader rejects these types, so an HTML error page is not stored as audio.
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
				startService(intent);

				// Added after the downloader is started; the DOWNLOADING broadcast adds the key
				// again.
				addPending(key);
				return true;
			}
		}
		decrementForeground();
		return false;
	}

	/**
	 * Sends CANCEL only for items that are QUEUED or DOWNLOADING. Status and the foreground count
	 * change only when the downloader's CANCELLED broadcast is handled.
	 */
	public final void cancelDownload(String key) {
		if (null != cacheMap && null != key && key.length() > 0) {
			CacheItem.Status status = cacheMap.getStatus(key);
			if (status == CacheItem.Status.QUEUED ||
				status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the key is cached and storage is available, before the file is
	 * removed; the outcome arrives later as BROADCAST_DELETED or BROADCAST_ERROR. A file that is
	 * already missing only has its flags reset, with no broadcast. An empty path returns true and
	 * changes nothing.
	 */
	public final boolean delete(String key) {
		if (null != cacheMap && null != key && key.length() > 0 && StorageUtils.isStorageAvailable() && cacheMap.isCached(key)) {
			final String path = cacheMap.getFilePath(key);
			if (null != path && path.length() > 0) {
				final String fromUri = key;
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onComplete(boolean success) {
							if (success) {
								// The entry stays in the map with status READY, but is no longer
								// marked downloaded.
								cacheMap.setDownloaded(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleteTask.execute(path);
				} else {
					cacheMap.setDownloaded(key, false);
					cacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * These accessors forward to the current map and return empty or false defaults while cacheMap
	 * is null, as it is after onDestroy.
	 */
	public final String getCacheDirectory() {
		return (null != cacheMap ? cacheMap.getCacheDirectory() : "");
	}

	public final CacheItem getItem(String key) {
		return (null != cacheMap ? cacheMap.getItem(key) : CacheItem.empty());
	}

	public final boolean hasEntry(String key) {
		return (null != cacheMap ? cacheMap.hasEntry(key) : false);
	}

	public final boolean isCached(String key) {
		return (null != cacheMap ? cacheMap.isCached(key) : false);
	}

	/**
	 * Pinning is stored as the map's downloaded flag, the same flag that delete clears and the
	 * DOWNLOADED handler sets.
	 */
	public final void setPinned(String key, boolean pinned) {
		if (null != cacheMap) {
			cacheMap.setDownloaded(key, pinned);
		}
	}

	public final void setBytes(String key, int bytes) {
		if (null != cacheMap) {
			cacheMap.setBytes(key, bytes);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (null != cacheMap) {
			cacheMap.setStatus(key, status);
		}
	}

	public final void updateItem(String key, int bytes, CacheItem.Status status) {
		if (null != cacheMap) {
			cacheMap.update(key, bytes, status);
		}
	}

	public final String getFilePath(String key) {
		return (null != cacheMap ? cacheMap.getFilePath(key) : "");
	}

	public final String getDisplayName(String key) {
		return (null != cacheMap ? cacheMap.getDisplayName(key) : "");
	}

	/**
	 * Handles FileDownloader broadcasts. A result changes the current map only when its echoed
	 * filename is currentFilename or the map already has the key. A DOWNLOADED result for any
	 * other filename is also passed to the updater, so the cache file that asked for it records
	 * it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			boolean isCurrent = (null != filename && filename.equals(currentFilename));
			if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (null != fromUri && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Puts the key into the pending set, so the later DOWNLOADED, CANCELLED or
						// ERROR handling treats it as pending.
						addPending(fromUri);

						broadcastDownloading(fromUri, filePath);
					}
				}
			}
			if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (null != fromUri && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoPlay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (null != autoplayIntent) {
								try {
									// Fires the autoplay target; a CanceledException from a
									// cancelled pending intent is ignored.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}

						// Read before removePending clears the key. A result for the current file
						// counts as pending even if the key was never added.
						boolean wasPending = (isCurrent || isPending(fromUri));
						removePending(fromUri);

						broadcastDownloaded(fromUri, filePath);

						if (wasPending) {
							decrementForeground();
						}
					}
					// Runs whether or not the current map was updated above. Example: a key
					// finished for "b" while "a" is current and a's map has the key; a's map is
					// marked downloaded and the updater is also started for "b". A null filename
					// stops in startUpdater's empty check.
					if (!isCurrent) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						startUpdater(filename, fromUri, filePath, intent);
					}
				}
			}
			else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (null != fromUri && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						String shortName = (null != filePath ? getFileName(filePath) : "");

						// The byte counts are narrowed to int for setProgress. For example, 750000
						// of 3000000 bytes shows the bar a quarter full. The notification uses the
						// foreground id, so it replaces the one shown by startForeground.
						Notification notification = getNotificationBuilder()
								.setContentText(shortName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (null != fromUri && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						// The status becomes CANCELLED. The foreground count drops only when the
						// key was pending or the result is for the current file.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

						if (isCurrent || isPending(fromUri)) {
							removePending(fromUri);
							decrementForeground();
						}
					}
				}
			}
			else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (null != fromUri && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasEntry(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

						// The downloader's message is forwarded with the key; when there is none,
						// the generic error without a file is sent instead.
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (null != message && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
							errorIntent.putExtra(EXTRA_FILE, fromUri);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}

						if (isCurrent || isPending(fromUri)) {
							removePending(fromUri);
							decrementForeground();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results and acts only on the save named in savingFilename. Each
	 * outcome clears savingFilename and starts any load waiting in pendingFilename. Only SAVED
	 * moves lastSaveTime, so after a cancel or error hasChanges stays true and the next check
	 * saves again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();

					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(savedIntent);

					savingFilename = "";
					if (null != pendingFilename && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (null != pendingFilename && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (null != pendingFilename && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A merge load's LOADED goes to mergeAndDelete. A normal
	 * LOADED is applied only while its name is still current, through setCurrent with merge, so
	 * entries added during the load are kept.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (merge) {
						if (mergeAndDelete(filename)) {
							// Notify that the load has finished...
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						setCurrent(filename, true);

						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}

						// Notify that the load has finished...
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (null != filename && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// For a merge load, FILE_NOT_FOUND only sets the not-found flag. For a normal
				// load, it is reported as an error when it matches the load in flight.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else if (null != filename && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Merge-load errors are dropped without setting the not-found flag, so
				// startMergeLoad may ask for that file again.
				if (!merge) {
					if (null != filename && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads that were handed to another cache file.
	 * SAVED fires autoplay and reports DOWNLOADED. Each outcome for a key still pending removes it
	 * and lowers the foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.app.extra.KEY");
				if (null != key && key.length() > 0) {
					String filePath = intent.getStringExtra("com.example.app.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoPlay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (null != autoplayIntent) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Both paths send exactly one BROADCAST_DOWNLOADED; the pending path also
					// releases the key and the foreground count.
					if (isPending(key)) {
						removePending(key);

						broadcastDownloaded(key, filePath);
						decrementForeground();
						return;
					}
					broadcastDownloaded(key, filePath);
				}
			} else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.app.extra.KEY");
				if (null != key && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						decrementForeground();
					}
				}
			} else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.app.extra.KEY");
				if (null != key && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						decrementForeground();
					}
				}
			}
		}
	}

}
