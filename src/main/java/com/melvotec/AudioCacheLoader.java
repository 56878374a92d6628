/*
 * Turns a load request into a registered cache map and a local broadcast. The named file is read
 * from the app's private files and registered with AudioCacheService on success, and the outcome
 * is broadcast whatever it was. A missing file is its own result, not an error, so receivers can
 * tell an absent file from a damaged one.
 */
package com.melvotec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a map, registers it under that name with
 * AudioCacheService, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename and the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists())
        {
            try
            {
                // The map is registered only after the whole file was read, so a failed read
                // leaves any map already registered under the name in place.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file, AudioCacheService.defaultCacheSize()));
                result = "LOADED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.app.AudioCacheLoader.broadcast." + result)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
