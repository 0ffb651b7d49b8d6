package com.VeldeRel;

import android.os.Environment;

/**
 * When the download cache may be used. No Context is at hand for these checks, so the network is
 * taken as present and the system reports a failed connection as a download error.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    public static boolean isAvailable() {
        return true;
    }

    /**
     * True when the shared storage that holds the cached files is mounted writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
