/*
 * Built once by Fetcher.doInBackground and read in onPostExecute, where a nonzero code sends the
 * message to onFetchError before onFetched gets the whole result.
 */
package com.melvotec;

/**
 * What a fetch gave: the file that holds the fetched track, or the error code and message of a
 * fetch that failed. A track with nothing to fetch has neither.
 */
public class FetchResult
{
    /** The fetched track's file, or null when nothing was fetched. */
    final String path;
    /** 0, or one of Fetcher's error codes. */
    final int code;
    final String message;

    FetchResult(String path, int code, String message)
    {
        this.path = path;
        this.code = code;
        this.message = message;
    }
}
