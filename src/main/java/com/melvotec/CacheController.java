/*
 * Declares no methods itself, only the callback that receives an entry's file and new status.
 */
package com.melvotec;

/**
 * What the audio cache offers, with the listener that its map tells of each entry's status
 * change.
 */
public interface CacheController
{
    interface StatusListener
    {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
