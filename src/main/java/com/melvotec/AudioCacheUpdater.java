/*
 * Marks one key downloaded in a named cache file and writes that file. It uses the registered map
 * when there is one, so the change also reaches whoever holds that map. Without one, the file is
 * read, or a new empty map is made when the file is absent. Like the saver, it runs in the
 * foreground and answers by local broadcast.
 */
package com.melvotec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being the current one: the entry KEY
 * of the cache file AUDIO_CACHE_FILENAME gets the file PATH and is marked downloaded, in the map
 * registered under that name or else the one in the file, and the file is written. SAVED, or
 * ERROR, is broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA_KEY = "com.example.app.extra.KEY";
    private static final String EXTRA_PATH = "com.example.app.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                // A map read here or made new has no status listener, so the setStatus below
                // notifies no one.
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            // Status is set last, so a listener of a registered map already sees the new path and
            // downloaded flag.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        // Every request extra, key and path included, is copied onto the broadcast.
        Intent broadcast = new Intent("com.example.app.AudioCacheUpdater.broadcast." + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
