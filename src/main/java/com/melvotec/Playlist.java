/*
 * Holds a playlist's id, name, tracks and metadata. PlaylistBuilder is itself a Playlist, so
 * metadata is set on the builder and addTracks fills its list from parallel resource arrays; build
 * then copies everything into a fresh Playlist through the private copy constructor. PlaylistFile
 * saves and loads a Playlist in the app's private files, writing the tracks after the object
 * because the list is transient. Both helpers report pending, running and cancelled states through
 * volatile flags that other threads can poll.
 */
package com.melvotec;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the metadata that the playlist managers carry from one playlist to
 * the next. Each metadata field is kept once here; a builder carries it into the playlist it
 * builds, and a playlist file keeps it.
 */
public class Playlist implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * id and name are fixed at construction; every other metadata field is copied one by one in
     * the copy constructor, so a new field must be added there too.
     */
    final String id;
    final String name;
    /** Written and read one track at a time by PlaylistFile, so that a cancel can stop it. */
    transient List<AudioItem> tracks = new ArrayList<AudioItem>();

    String author;
    String artwork;
    String genre;
    String attributes;
    String description;
    String imageUrl;
    String category;
    String creator;
    String info;
    String annotation;
    String image;
    String albumArt;
    int imageId;
    int imageIdOnError;
    String textUrlPrefix;
    String notes;
    boolean autoplay;
    int repeatMode;
    int repeatStartIndex;
    boolean shuffles;
    String subtitle;

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    private Playlist(Playlist source)
    {
        this(source.id, source.name);
        // The new playlist gets its own list holding the same track objects, so later changes to
        // the source list do not reach it.
        tracks.addAll(source.tracks);
        author = source.author;
        artwork = source.artwork;
        genre = source.genre;
        attributes = source.attributes;
        description = source.description;
        imageUrl = source.imageUrl;
        category = source.category;
        creator = source.creator;
        info = source.info;
        annotation = source.annotation;
        image = source.image;
        albumArt = source.albumArt;
        imageId = source.imageId;
        imageIdOnError = source.imageIdOnError;
        textUrlPrefix = source.textUrlPrefix;
        notes = source.notes;
        autoplay = source.autoplay;
        repeatMode = source.repeatMode;
        repeatStartIndex = source.repeatStartIndex;
        shuffles = source.shuffles;
        subtitle = source.subtitle;
    }

    /**
     * Stores a playlist, with the time it was written, in the app's private files and reads it
     * back. A cancel reason set from another thread stops a running read or write between tracks:
     * a stopped read gives no playlist, and a stopped write leaves the file as it was.
     */
    static class PlaylistFile
    {
        enum CancelReason
        {
            CANCELLED
        }

        volatile CancelReason cancelReason;
        /** When the playlist was written, in milliseconds since the epoch. */
        long timestamp;

        private Playlist playlist;
        /**
         * pending is true until read or write starts, running is true only while one is in
         * progress, and failed marks a read or write that threw or found no playlist.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean failed;

        PlaylistFile()
        {
        }

        PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that holds no playlist fails
         * without throwing.
         */
        void read(Context context, String filename) throws IOException
        {
            start();
            try
            {
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
                try
                {
                    timestamp = in.readLong();
                    Playlist stored = (Playlist) in.readObject();
                    // The track list is transient, so deserialization leaves it null, and it must
                    // be replaced before tracks are added.
                    stored.tracks = new ArrayList<AudioItem>();
                    // Reads the saved count, then that many tracks; a cancel leaves the rest
                    // unread, and the stored playlist is discarded.
                    for (int count = in.readInt(); count > 0 && !isCancelled(); count--)
                    {
                        stored.tracks.add((AudioItem) in.readObject());
                    }
                    if (!isCancelled())
                    {
                        playlist = stored;
                    }
                }
                finally
                {
                    in.close();
                }
            }
            catch (ClassNotFoundException | ClassCastException e)
            {
                failed = true;
            }
            catch (IOException e)
            {
                failed = true;
                throw e;
            }
            finally
            {
                running = false;
            }
        }

        void write(Context context, String filename) throws IOException
        {
            start();
            File file = new File(context.getFilesDir(), filename);
            // Writing goes to a .part file that replaces the real file only after a full,
            // uncancelled write, so the real file holds either the old playlist or the complete
            // new one.
            File part = new File(file.getPath() + ".part");
            try
            {
                ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(part)));
                try
                {
                    // The timestamp is taken as the write starts, so after a write it holds the
                    // stored time, and after a read it holds the time read from the file.
                    timestamp = System.currentTimeMillis();
                    out.writeLong(timestamp);
                    out.writeObject(playlist);
                    // The count is the full size even if a cancel cuts the loop short, but the
                    // part file is then deleted, so no file with a wrong count is kept.
                    out.writeInt(playlist.tracks.size());
                    for (AudioItem track : playlist.tracks)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        out.writeObject(track);
                    }
                }
                finally
                {
                    out.close();
                }
                if (isCancelled())
                {
                    part.delete();
                }
                else if (!part.renameTo(file))
                {
                    throw new IOException("Unable to replace " + file);
                }
            }
            catch (IOException e)
            {
                failed = true;
                throw e;
            }
            finally
            {
                running = false;
            }
        }

        /**
         * Gives the constructor's playlist or the one read last, which is null when a no-argument
         * file has not been read successfully; the context is unused.
         */
        Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        boolean isCancelled()
        {
            return cancelReason != null;
        }

        boolean hasFailed()
        {
            return failed;
        }

        boolean isRunning()
        {
            return running;
        }

        boolean isPending()
        {
            return pending;
        }

        private void start()
        {
            running = true;
            pending = false;
        }
    }

    /**
     * Makes a playlist with the given id and name from the four arrays of a playlist resource and
     * the metadata copied into it. A cancel stops it adding tracks, and a cancelled builder builds
     * nothing.
     */
    static class PlaylistBuilder extends Playlist
    {
        private static final long serialVersionUID = 1L;

        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String name)
        {
            super(id, name);
        }

        /**
         * Makes one track a row: the file is the track's URL.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            pending = false;
            running = true;
            // titles, descriptions and trackTypes must be at least as long as files, since the
            // index runs over files; a cancel stops adding rows and keeps the tracks added so far.
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        Playlist build()
        {
            // A cancel at any time, even after addTracks finished, makes build return null.
            return cancelled ? null : new Playlist(this);
        }

        void cancel()
        {
            cancelled = true;
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        boolean isRunning()
        {
            return running;
        }

        boolean isPending()
        {
            return pending;
        }
    }
}
