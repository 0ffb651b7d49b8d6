package com.VeldeRel;

/**
 * The cache operations that the station screens ask of the download cache.
 */
public interface ActiveTask {

    /**
     * Told of every state change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String itemName, CacheItem.CacheState state);
    }

    boolean download(String uriString);

    void setItemOverwrite(String uriString, boolean newValue);

    void setItemProgress(String uriString, int progress);

    void setItemStatus(String uriString, CacheItem.CacheState state);
}
