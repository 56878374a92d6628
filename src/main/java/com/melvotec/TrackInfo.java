/*
 * read opens a file path with a MediaMetadataRetriever, copies five tags into final fields, and
 * releases the retriever whether or not the file could be read. ItemTrackInfoCallback uses artist,
 * album, year and genre, and takes the description from the item instead.
 */
package com.melvotec;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags read from a fetched track with Android's MediaMetadataRetriever. A tag that the track
 * lacks is empty. The description is the track's own title tag.
 */
public class TrackInfo
{
    final String artist;
    final String album;
    final String year;
    final String genre;
    final String description;

    private TrackInfo(MediaMetadataRetriever retriever)
    {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        description = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // So no field is ever null, even for a tag the retriever returns as null, and callers can
        // show fields without checks.
        return value == null ? "" : value;
    }

    /**
     * The tags of the track in the file, or null when the file holds nothing that the retriever
     * can read.
     */
    static TrackInfo read(String path)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An unreadable or missing file makes setDataSource throw a RuntimeException, which
            // turns into a null result.
            retriever.setDataSource(path);
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                // release runs after the constructor has copied the tags, so the fields stay
                // valid.
                retriever.release();
            }
            catch (IOException e)
            {
                // Nothing is held open once the tags are read.
            }
        }
    }
}
