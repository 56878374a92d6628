/*
 * Callback interface through which the tags read from a fetched track are delivered.
 */
package com.melvotec;

/**
 * Told the tags of a fetched track, or null when none could be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
