/*
 * Runs doInBackground on a worker thread with the URL as the first argument to build a
 * FetchResult, and onPostExecute on the main thread turns that result into listener calls. Every
 * fetch writes the same cache file, so each one overwrites the file of the fetch before it.
 */
package com.melvotec;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's URL off the main thread into the app's cache and hands the result back on
 * the main thread: a failed fetch first tells onFetchError why, then every fetch ends in
 * onFetched. A track with no URL has nothing to fetch and gives a result without a file.
 */
public class Fetcher extends AsyncTask<String, Void, FetchResult>
{
    /** The server answered with an error status, such as 404. */
    static final int ERROR_STATUS = -1;
    /** No answer came: the connection was refused, or broke off. */
    static final int ERROR_CONNECTION = -3;

    public interface FetchListener
    {
        void onFetched(FetchResult result);

        void onFetchError(String message, int code);
    }

    private final File target;
    private final FetchListener listener;

    Fetcher(Context context, FetchListener listener)
    {
        this.target = new File(context.getCacheDir(), "fetched_track");
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... urls)
    {
        String url = urls[0];
        // A null or empty URL skips the network: code 0 means onFetchError is not called, and
        // onFetched gets a null path.
        if (url == null || url.isEmpty())
        {
            return new FetchResult(null, 0, null);
        }
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                {
                    // Any status other than 200 fails, with a message such as "404 Not Found".
                    return new FetchResult(null, ERROR_STATUS, status + " " + connection.getResponseMessage());
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(target);
                try
                {
                    byte[] buffer = new byte[16384];
                    // The copy stops early on cancel; AsyncTask then calls onCancelled instead of
                    // onPostExecute, so the listener hears nothing.
                    for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); )
                    {
                        out.write(buffer, 0, count);
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }
                return new FetchResult(target.getPath(), 0, null);
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // A malformed URL, a refused connection and a broken read all land here as
            // ERROR_CONNECTION, with the exception text as the message.
            return new FetchResult(null, ERROR_CONNECTION, e.toString());
        }
    }

    @Override
    protected void onPostExecute(FetchResult result)
    {
        if (result.code != 0)
        {
            // Errors reach onFetchError first, and onFetched runs afterwards for success and
            // failure alike.
            listener.onFetchError(result.message, result.code);
        }
        listener.onFetched(result);
    }
}
