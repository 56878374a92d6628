/*
 * An immutable record of one track; the fixed serialVersionUID keeps serialized copies readable as
 * long as the fields stay the same.
 */
package com.melvotec;

import java.io.Serializable;

/**
 * One track of a playlist: the title and description that the screens show, the URL that the
 * track is fetched from, and its type as the playlist gives it.
 */
public class AudioItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    final String title;
    final String description;
    final String url;
    final String trackType;

    AudioItem(String title, String description, String url, String trackType)
    {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }
}
