/*
 * Saves a registered cache map to disk on IntentService's worker thread and reports the outcome by
 * local broadcast. Each start request first puts the service in the foreground with a notification
 * shared with AudioCacheUpdater, then hands the intent to the queue. A name with no registered map
 * yields ERROR without touching the file.
 */
package com.melvotec;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME into the app's file of that name, and broadcasts
 * SAVED, or ERROR, with the filename.
 */
public class AudioCacheSaver extends IntentService
{
    /** The foreground notification of the saver and the updater, apart from the downloads'. */
    private static final int FOREGROUND_NOTIFICATION = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A service that AudioCacheService starts with startForegroundService shows itself on the
     * cache's notification channel for as long as it runs.
     */
    static void startForeground(Service service)
    {
        // Both services use the same id, so a running updater and saver update one notification
        // instead of showing two.
        service.startForeground(FOREGROUND_NOTIFICATION, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on every start request, before the intent is queued, so the service is in the
        // foreground from the first command.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.app.AudioCacheSaver.broadcast." + result)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
