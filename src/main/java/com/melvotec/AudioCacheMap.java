/*
 * Keeps per-track cache records in insertion order, bounded by a capacity, and deletes the file of
 * any record pushed out. Lookups and setters hold the map's own lock, and setters create a record
 * on first use through entry, whose put trims the oldest ones. Status changes reach statusListener
 * and evictions reach deleteCallback while that lock is held. write and read move the whole map
 * through Java serialization, and merge folds one map into another.
 */
package com.melvotec;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key, the track's URI, in the order they were added. Past its
 * capacity the oldest entry goes and its file is deleted, which deleteCallback is told of. Each
 * status change is told to statusListener. The saver, loader and updater keep maps in the app's
 * files with write and read.
 */
public class AudioCacheMap
{
    /** A map that holds nothing: a service whose map is this one makes a new map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Both fields are volatile and are read once into a local before use, so another thread may
     * set or clear them without taking the map's lock.
     */
    volatile CacheController.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * Insertion order: a replaced key keeps its place, so eviction always starts at the
     * earliest-added key.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int capacity, DeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The entry of the key, added when the map has none; past the capacity the oldest goes. */
    private CacheItem entry(String key)
    {
        CacheItem item = entries.get(key);
        if (item == null)
        {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item)
    {
        entries.put(key, item);
        // The iterator is taken after the insertion and starts at the oldest key. With capacity 3
        // holding a, b and c, adding d removes only a; with capacity 0 the new key goes too.
        Iterator<Map.Entry<String, CacheItem>> oldest = entries.entrySet().iterator();
        while (entries.size() > capacity)
        {
            Map.Entry<String, CacheItem> dropped = oldest.next();
            oldest.remove();
            File file = new File(dropped.getValue().path);
            DeleteCallback callback = deleteCallback;
            // Only an existing regular file is deleted and reported; an entry whose path names
            // none just leaves the map.
            if (file.isFile())
            {
                boolean success = file.delete();
                if (callback != null)
                {
                    callback.onDeleted(dropped.getKey(), file.getPath(), success);
                }
            }
        }
    }

    synchronized CacheItem getItem(String key)
    {
        CacheItem item = entries.get(key);
        // A missing key yields CacheItem.empty() and adds nothing, so these read methods never
        // create or evict entries.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasEntry(String key)
    {
        return entries.containsKey(key);
    }

    /** Whether the key's file is downloaded. */
    synchronized boolean isCached(String key)
    {
        return getItem(key).downloaded;
    }

    synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    synchronized String getFilePath(String key)
    {
        return getItem(key).path;
    }

    /** The last part of the key's path, as a person would name the track's file. */
    String getDisplayName(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : key;
    }

    synchronized void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = entry(key);
        // Listeners hear only real changes, and they are called while this map's lock is held.
        if (item.status != status)
        {
            item.status = status;
            CacheController.StatusListener listener = statusListener;
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded)
    {
        entry(key).downloaded = downloaded;
    }

    synchronized void setBytes(String key, int bytes)
    {
        entry(key).bytes = bytes;
    }

    synchronized void setPath(String key, String path)
    {
        entry(key).path = path;
    }

    synchronized void update(String key, int bytes, CacheItem.Status status)
    {
        // Bytes are set first, so a listener told of the status already sees the new count.
        setBytes(key, bytes);
        setStatus(key, status);
    }

    /** The app's cache folder on external storage. */
    String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** A path in the cache folder for the key's file, the same for the same key. */
    String generatePath(String key)
    {
        String name = getDisplayName(key).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /** Folds the other map's entries into this one; where both hold a key, the other's entry wins. */
    void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, which is released before this lock is taken,
        // so merge never holds both at once; the CacheItem objects themselves are shared.
        synchronized (other)
        {
            copy = new LinkedHashMap<String, CacheItem>(other.entries);
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet())
            {
                // A key already here keeps its place but takes the other map's item, and each put
                // may evict and delete files past the capacity.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the entries into the file, replacing it whole. */
    synchronized void write(File file) throws IOException
    {
        // Writing goes to a side file first, so a failed write leaves the old file whole; a failed
        // rename becomes an IOException.
        File part = new File(file.getPath() + ".part");
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(part)));
        try
        {
            out.writeObject(new LinkedHashMap<String, CacheItem>(entries));
        }
        finally
        {
            out.close();
        }
        if (!part.renameTo(file))
        {
            throw new IOException("Unable to replace " + file);
        }
    }

    /** A map of the given capacity with the entries that the file holds. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(File file, int capacity) throws IOException
    {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        try
        {
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            // putAll fills entries directly and bypasses put, so nothing is evicted here even past
            // the capacity; the next new key trims the map down.
            map.entries.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            throw new IOException(file + " holds no audio cache", e);
        }
        finally
        {
            in.close();
        }
    }
}
