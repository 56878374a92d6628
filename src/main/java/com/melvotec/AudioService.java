/*
 * Holds the latest playlist from either callback in a volatile static field, so every thread reads
 * the newest one; both callbacks simply replace it.
 */
package com.melvotec;

/**
 * Stand-in for the app's playback service, which this program does not hold: a plain class that
 * keeps the playlist that a playlist manager last told it of. Nothing here plays audio.
 */
public final class AudioService
{
    static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
