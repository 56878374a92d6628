/*
 * Any state other than mounted, including mounted read-only, counts as unavailable.
 */
package com.melvotec;

import android.os.Environment;

final class StorageUtils
{
    private StorageUtils()
    {
    }

    /** Whether external storage, where the audio cache keeps its files, can be written. */
    static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
