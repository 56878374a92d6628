/*
 * Runs as an IntentService, so onHandleIntent handles queued requests one by one on a single
 * worker thread, while onStartCommand sees each intent on the main thread as it arrives. The two
 * meet in the cancelled set of URIs. A cancel is added there at once, and the worker removes it
 * either before connecting, reporting CANCELLED with no network use, or between reads, deleting
 * the partial file. Every broadcast carries all of the request's extras, so receivers can tell
 * downloads apart by FROM_URI.
 */
package com.melvotec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, asking for ACCEPT_HEADER and
 * refusing an answer whose type is in UNACCEPTABLE_MIME_TYPES. Each step is broadcast with the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, or
 * CANCELLED, or ERROR with ERROR_MESSAGE. The CANCEL action stops the download of its FROM_URI,
 * running or queued; a download that does not end in DOWNLOADED keeps no file.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.app.FileDownloader.broadcast.";
    /** Progress is broadcast each time this many more bytes have come. */
    private static final int PROGRESS_STEP = 65536;

    /**
     * Concurrent because the main thread adds and removes keys while the worker thread removes
     * them; removing a key consumes the cancel, so it stops one download only.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel acts here, on the main thread, because a queued intent reaches onHandleIntent only
     * after the running download; a new request for the same URI clears an old cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or one without FROM_URI, leaves the set alone.
        if (intent != null && intent.hasExtra(AudioCacheService.EXTRA_FROM_URI))
        {
            String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled.add(key);
            }
            else
            {
                cancelled.remove(key);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents are queued like downloads but already took effect in onStartCommand, so
        // here they are dropped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A cancel that came while this request waited in the queue ends it before any connection
        // is made.
        if (cancelled.remove(key))
        {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
            try
            {
                String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null)
                {
                    connection.setRequestProperty("Accept", accept);
                }
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException(status + " " + connection.getResponseMessage());
                }
                // A missing content type becomes the text "null", and matching is by lowercase
                // prefix, so a refused "text/html" also catches "text/html; charset=utf-8".
                String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
                List<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                for (String refusedType : refused != null ? refused : Collections.<String>emptyList())
                {
                    if (type.startsWith(refusedType.toLowerCase(Locale.ROOT)))
                    {
                        throw new IOException("Refused a download of type " + type);
                    }
                }
                // Only a copy that ran to the end broadcasts DOWNLOADED; a cancel mid-copy deletes
                // the partial file and reports CANCELLED.
                if (copy(connection, target, intent))
                {
                    broadcast("DOWNLOADED", intent);
                }
                else
                {
                    target.delete();
                    broadcast("CANCELLED", intent);
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // Any failure, including a bad status or a refused type, removes whatever was written
            // and sends ERROR with the message, using the exception text when there is no message.
            target.delete();
            Intent error = new Intent(BROADCAST_PREFIX + "ERROR").putExtras(intent)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            error.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.sendBroadcast(error);
        }
    }

    /** Copies the answer into the target with progress broadcasts; false when cancelled. */
    private boolean copy(HttpURLConnection connection, File target, Intent request) throws IOException
    {
        String key = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // getContentLength gives -1 when the size is unknown, so done never equals total and
        // progress comes only every PROGRESS_STEP bytes.
        long total = connection.getContentLength();
        long done = 0;
        long reported = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(target);
        try
        {
            byte[] buffer = new byte[PROGRESS_STEP];
            for (int count; (count = in.read(buffer)) != -1; )
            {
                // The cancel is checked after each read and before the bytes are written, so a
                // cancelled download writes nothing more.
                if (cancelled.remove(key))
                {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                // For a 100000-byte answer read in 16384-byte chunks, progress is sent at 65536
                // and again at 100000, where done equals total; reads of 60000 and 40000 would
                // report only at 100000.
                if (done - reported >= PROGRESS_STEP || done == total)
                {
                    reported = done;
                    Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS").putExtras(request)
                            .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                            .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                    progress.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            return true;
        }
        finally
        {
            out.close();
            in.close();
        }
    }

    private void broadcast(String name, Intent request)
    {
        // Because the intent carries the default category, a receiver's filter must list that
        // category too, or the broadcast will not match it.
        Intent intent = new Intent(BROADCAST_PREFIX + name).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
