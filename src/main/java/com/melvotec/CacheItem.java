/*
 * A new entry, and so every empty() result, has an empty path, zero bytes and status READY, and is
 * not downloaded; each call gives a separate object.
 */
package com.melvotec;

import java.io.Serializable;

/**
 * One entry of the audio cache: its file's path, its size in bytes, its status, and whether its
 * file is downloaded.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    int bytes;
    Status status = Status.READY;
    boolean downloaded;

    /** An entry that the cache does not hold. */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
